package com.albedor.liveeventapp.android.base.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.evmerel.EvmerelActivityLauncher;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

/**
 * Helper class to manage the creation of fragments or activity intents for a
 * given menu item.
 */
public class NavigationHelper
{
	
	/**
	 * Intent extra that marks a launch of Evmerel; the activity uses its presence to decide how
	 * the drawer indicator is set.
	 */
	public static final String	EVMEREL_STARTED	= "EVMEREL_STARTED";
	private static final String	DEFAULT_FRAGMENT_CLASS	= "com.albedor.liveeventapp.android.feature.web_app.WebViewFragment";

	/**
	 * @return the intent for the given menu item, set to be launched from the
	 *         navigation drawer. If no intent is configured for the menu item,
	 *         <code>null</code> is returned.
	 */

	public Intent createIntent(Activity currentActivity, MenuItemDataModel menuItemDataModel)
	{
		Intent result = null;
		String itemName = menuItemDataModel.getName();

		Class<?> intentActivityClass = resolveIntentActivityClass(itemName);

		if (intentActivityClass != null)
		{
			result = new Intent(currentActivity, intentActivityClass);

			// when we start Evmerel, we also have to indicate this in the
			// Intent, so that when we return
			// from this activity we know we should set the menu indicator to
			// "back"
			if (intentActivityClass.equals(EvmerelActivityLauncher.class))
			{
				result.putExtra(EVMEREL_STARTED, true);
			}
		}

		return result;
	}

	/**
	 * @return the fragment for the given menu item, set to be launched from the
	 *         navigation drawer. If no fragment is configured for the menu
	 *         item, <code>null</code> is returned.
	 */
	public Fragment createFragment(MenuItemDataModel menuItemDataModel, Activity activity)
	{
		Fragment result;
		String itemName = menuItemDataModel.getName();
		result = resolveFragment(itemName);

		if (result != null)
		{
			setupBundleForFragment(result, menuItemDataModel, activity);
		}

		return result;
	}

	/**
	 * If the given fragment is an instance of {@link NavigationDrawerFragment},
	 * will prepare a {@link Bundle} with all the necessary data for that
	 * fragment, and set the bundle as its arguments. If it is not a
	 * {@link NavigationDrawerFragment}, nothing will happen.
	 * 
	 * @param fragment
	 *            The fragment which is being prepared.
	 * @param menuItemDataModel
	 *            The data model for that fragment.
	 * @param activity
	 *            The activity in which this fragment is being started.
	 */
	protected void setupBundleForFragment(Fragment fragment, MenuItemDataModel menuItemDataModel, Activity activity)
	{
		// Fragments that are not NavigationDrawerFragment keep whatever arguments they had; none
		// are set here.
		if (fragment instanceof NavigationDrawerFragment)
		{
			// if we have a specialized fragment which has to be called to setup
			// the bundle
			NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) fragment;
			Bundle extras = navigationDrawerFragment.prepareBundles(menuItemDataModel, activity);

			fragment.setArguments(extras);
		}
	}

	// a fragment is returned only when the item configures a fragment class,
	// or when it configures no activity class. Otherwise an activity is
	// started through the intent
	private Fragment resolveFragment(String itemName)
	{
		Fragment result;
		String fragmentClassName = null;
		try
		{
			Config itemConfiguration = LeaApp.getInstance().getConfig()
					.getConfig(itemName);
			if (itemConfiguration.hasPath("fragmentClass"))
			{
				fragmentClassName = itemConfiguration.getString("fragmentClass");
			}

			if (fragmentClassName == null)
			{
				// if there is no activity, we will use by default the WebView
				// wrapped in a fragment
				if (!itemConfiguration.hasPath("activityClass")) {
					fragmentClassName = DEFAULT_FRAGMENT_CLASS;
				}
			}
		} catch (ConfigException e)
		{
			// if there is no configuration for the given itemName, a
			// ConfigException is thrown and the default fragment is used
			fragmentClassName = DEFAULT_FRAGMENT_CLASS;
		}

		result = null;

		if (fragmentClassName != null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) Class
						.forName(fragmentClassName);
				// Needs a public no-argument constructor; any reflection failure is rethrown
				// unchecked and crashes the navigation.
				result = fragmentClass.newInstance();
			} catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			} catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			} catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}
		return result;
	}

	// resolves the activity class configured for the given menu item
	private Class<?> resolveIntentActivityClass(String itemName)
	{
		String activityClassName = null;
		Config config = LeaApp.getInstance().getConfig();
		// Typesafe Config throws instead of returning null on a missing path, so an item without
		// configuration or without an activity class is checked for first and gives null.
		if (config.hasPath(itemName) && config.getConfig(itemName).hasPath("activityClass"))
		{
			activityClassName = config.getConfig(itemName)
					.getString("activityClass");
		}

		Class<?> activityClass = null;
		if (activityClassName != null)
		{
			try
			{
				activityClass = Class.forName(activityClassName);
			} catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
		}
		return activityClass;
	}
}
