/*
 * Contract for selecting a drawer menu item by its string identifier.
 */
package com.albedor.liveeventapp.android.base.navigation;

public interface NavigationDrawer
{
	
	void selectItemFromDrawer(String itemId);
	
}
