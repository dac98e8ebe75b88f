package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.os.Bundle;

import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;

/**
 * Every fragment launched from the menu, which needs to contain some data,
 * should extend this class. It provides the hook to prepare additional data,
 * which is not easy to serialize.
 */
public abstract class NavigationDrawerFragment extends FontHandlingFragment
{

	/**
	 * This is the place where one can prepare any additional data when creating
	 * a fragment.
	 * 
	 * @param menuItemDataModel
	 *            The menu item for which the fragment is being created.
	 * @param activity
	 *            The activity within which the fragment will be created.
	 * @return the bundle to be set as the fragment's arguments.
	 */
	public Bundle prepareBundles(MenuItemDataModel menuItemDataModel, Activity activity)
	{
		return new Bundle();
	}

}
