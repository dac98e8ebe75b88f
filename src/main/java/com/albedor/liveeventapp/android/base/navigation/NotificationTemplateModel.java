/*
 * Holds a starting URL and a menu item string, both set in the constructor and read only through
 * getters.
 */
package com.albedor.liveeventapp.android.base.navigation;

public class NotificationTemplateModel
{
	
	private String	startingUrl;
	
	private String	menuItem;
	
	public NotificationTemplateModel(String startingUrl, String menuItem)
	{
		this.startingUrl = startingUrl;
		this.menuItem = menuItem;	
	}
	
	public String getStartingUrl()
	{
		return startingUrl;
	}
	
	public String getMenuItem()
	{
		return this.menuItem;
	}

}
