/*
 * Callback that is run after the menu item list has been refreshed.
 */
package com.albedor.liveeventapp.android.base.navigation;

public interface MenuRefresher
{
	public void onMenuItemsRefreshed();
}
