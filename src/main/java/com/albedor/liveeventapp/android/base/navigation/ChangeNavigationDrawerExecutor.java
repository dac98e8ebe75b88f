/*
 * Runs a web-app command that selects a navigation drawer item. It reads the item's id from the
 * command URI's itemId query parameter and hands it to the current activity's
 * selectItemFromDrawer. If the activity does not implement NavigationDrawer, the command only logs
 * a warning.
 */
package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class ChangeNavigationDrawerExecutor implements CommandExecutor
{
	
	private static final String	LOG_TAG	= ChangeNavigationDrawerExecutor.class.toString();
	public static final String	NAME	= "changeNavigationDrawerSelectedItem";
	
	private final Activity		currentActivity;
	
	public ChangeNavigationDrawerExecutor(Activity currentActivity)
	{
		this.currentActivity = currentActivity;
	}
	
	@Override
	public void executeCommand(Uri commandUri)
	{
		Log.d(LOG_TAG, String.format("Parsing Uri [%s]", commandUri));
		if (!(currentActivity instanceof NavigationDrawer))
		{
			Log.w(LOG_TAG, String.format("The currentActivity is of class [%s]", currentActivity.getClass().toString()));
		}
		else
		{
			// If the URI has no itemId parameter, this is null and is passed on as is.
			String itemId = commandUri.getQueryParameter("itemId");
			NavigationDrawer navigationDrawer = (NavigationDrawer) currentActivity;
			navigationDrawer.selectItemFromDrawer(itemId);
		}
	}
	
}
