package com.albedor.liveeventapp.android.base.navigation;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import android.support.v7.app.ActionBarDrawerToggle;
import com.albedor.liveeventapp.android.base.wifi.WifiHandler;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base class for activity which can have a navigation drawer. This is the
 * central point of the application, where the menu items can be selected,
 * upon which the appropriate view are instantiated.
 */
public abstract class NavigationDrawerActivity extends FragmentHandlingActivity implements NavigationDrawer, MenuRefresher
{
	
	// this string is used as a token, by which the footer is identified in the
	// LinkedList of menu titles
	public static final String						DRAWER_FOOTER_MARKER	= "FOOTER_MARKER";
	public static final String						DRAWER_ELEMENT_ID		= "DRAWER_ELEMENT_ID";
	
	private static final String						LOG_TAG					= NavigationDrawerActivity.class.toString();
	
	private ActionBarDrawerToggle					drawerToggle;
	private DrawerLayout							drawerLayout;
	private RelativeLayout							drawerLinearLayout;
	private ListView								drawerList;
	
	private NavigationHelper						navigationHelper;
	
	private int										selectedItemIndex		= 0;
	
	// index into getMenuItems of each drawer row
	private List<Integer>							drawerMenuIndexes		= new ArrayList<Integer>();
	
	private NavigationDrawerArrayAdapter			navigationDrawerArrayAdapter;
	
	private String									elementId;
	
	/**
	 * Receiver for connectivity changes, used to decide whether the wifi
	 * feature is displayed or not.
	 */
	private BroadcastReceiver						wifiStateChangeBroadcastReceiver	= new BroadcastReceiver()
																						{
																							
																							@Override
																							public void onReceive(Context context, Intent intent)
																							{
																								setupNavigationDrawer();
																							}
																						};
	
	@Override
	public void onCreateExceptionSafe(Bundle savedInstanceState)
	{
		// Registers this activity to receive menu refresh callbacks before the super call and
		// before the drawer exists.
		LeaApp.getInstance().setMenuRefresher(this);
		super.onCreateExceptionSafe(savedInstanceState);
		navigationHelper = new NavigationHelper();
		// Must run before the toggle is created, because the toggle constructor needs
		// drawerLayout, which is only assigned inside setupNavigationDrawer.
		setupNavigationDrawer();
		TextView appVersionTextView = (TextView) findViewById(R.id.appVersion);
		setupVersionNumber(this, appVersionTextView);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		int drawerOpenText = R.string.navigationDrawer_open;
		int drawerCloseText = R.string.navigationDrawer_close;
		
		// On this first call setupNavigationDrawer saw a null drawerToggle and skipped the
		// listener wiring; later rebuilds from the receiver or onMenuItemsRefreshed do attach it.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, getToolbar(), drawerOpenText, drawerCloseText);
		
		elementId = getIntent().getStringExtra(DRAWER_ELEMENT_ID);
		// A drawer element id passed in the launching intent takes precedence over the default
		// first item; it is cleared after use so it is applied only once.
		if (elementId != null)
		{
			selectItemFromDrawer(elementId);
			elementId = null;
		}
		else
		{
			selectItem(0, 0);
		}
	}
	
	@Override
	protected void onResumeExceptionSafe()
	{
		// Registered on resume and unregistered on pause, so the drawer is rebuilt on connectivity
		// changes only while the activity is in the foreground.
		registerReceiver(wifiStateChangeBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		super.onResumeExceptionSafe();
		syncStateForDrawerToggle();
	}
	
	@Override
	protected void onPauseExceptionSafe()
	{
		unregisterReceiver(wifiStateChangeBroadcastReceiver);
		super.onPauseExceptionSafe();
	}
	
	@Override
	public void onMenuItemsRefreshed()
	{
		setupNavigationDrawer();
	}
	
	private boolean shouldShowWifiFeature()
	{
		String desiredSSID = LeaApp.getInstance().getConfig().getConfig("wifi").getString("ssid");
		WifiHandler wifiHandler = new WifiHandler(this);
		return wifiHandler.isConnectedToDesiredSSID(desiredSSID);
	}
	
	public static void setupVersionNumber(Context context, TextView appVersionTextView)
	{
		if (appVersionTextView != null)
		{
			try
			{
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String version = pInfo.versionName;
				boolean isProduction = LeaApp.getInstance().isProduction();
				// Builds that are not production get " (Test)" appended, e.g. "2.1 (Test)".
				appVersionTextView.setText(version + (isProduction ? "" : " (Test)"));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(LOG_TAG, "There was a problem setting the appVersionTextView number", e);
			}
		}
	}
	
	/**
	 * Set up UI elements for navigation drawer.
	 */
	@SuppressWarnings("deprecation")
	private void setupNavigationDrawer()
	{
		Log.d("LeaApp", "Navigation drawer initialization finished");
		
		// Falls back to the locally stored menu when none has been loaded yet; the loop below
		// assumes the list is non-null after this.
		if (LeaApp.getInstance().getMenuItems() == null)
		{
			loadMenuFromLocalStorage();
		}
		
		List<MenuItemDataModel> items = LeaApp.getInstance().getMenuItems();
		
		LinkedList<String> drawerTitles = new LinkedList<String>();
		drawerMenuIndexes.clear();
		
		for (MenuItemDataModel item : items)
		{
			// The wifi item is left out unless the device is connected to the configured SSID.
			if (item.getName().equals("wifi") && !shouldShowWifiFeature())
			{
				continue;
			}
			
			drawerTitles.add(item.getLabel());
			drawerMenuIndexes.add(items.indexOf(item));
		}
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLinearLayout = (RelativeLayout) findViewById(R.id.drawerWrapper);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		
		// Set the drawer shadow
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		// add a footer to the drawer if enabled, and pass the drawerTitles to
		// the ArrayAdapter
		boolean shouldShowFooter = LeaApp.getInstance().getConfig().getBoolean("navigationWithFooter");
		// The footer marker is appended last, so it is always the final row and never matches a
		// real menu label by position.
		if (shouldShowFooter)
		{
			drawerTitles.add(DRAWER_FOOTER_MARKER);
		}
		
		boolean menuItemsAllCaps = LeaApp.getInstance().getConfig().getBoolean("menuItemsAllCaps");
		int navigationDrawerListIdentifier = menuItemsAllCaps ? R.layout.drawer_list_item_allcaps : R.layout.drawer_list_item;
		
		// Set the adapter for the list view
		navigationDrawerArrayAdapter = new NavigationDrawerArrayAdapter(this, navigationDrawerListIdentifier, drawerTitles);
		drawerList.setAdapter(navigationDrawerArrayAdapter);
		
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		/*
		 * ActionBarDrawerToggle ties together the the proper interactions
		 * between the navigation drawer and the action bar app icon.
		 */
		if (drawerToggle != null)
		{
			drawerLayout.setDrawerListener(drawerToggle);
			
			drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (!drawerToggle.isDrawerIndicatorEnabled())
					{
						onBackPressed();
					}
				}
			});
		}
		
	}
	
	/** Swaps fragments in the main content view */
	private void selectItem(int position, int previousPosition)
	{
		selectItemFromDrawer(position, previousPosition);
		
		// Closing the drawer happens only on the click path; selections made by name or from a
		// login result leave the drawer as it is.
		drawerLayout.closeDrawer(drawerLinearLayout);
	}
	
	@Override
	public void selectItemFromDrawer(String itemId)
	{
		List<MenuItemDataModel> items = LeaApp.getInstance().getMenuItems();
		for (int i = 0; i < items.size(); i++)
		{
			// Compares against the item name, not the displayed label. An unknown id selects
			// nothing, and a null id throws here.
			if (itemId.equals(items.get(i).getName()))
			{
				// The same index is passed as the previous position, so a failed or redirected
				// selection keeps this item checked.
				selectItemFromDrawer(i, i);
				break;
			}
		}
	}
	
	public void selectItemFromDrawer(int position, int previousPosition)
	{
		MenuItemDataModel itemDataModel = LeaApp.getInstance().getMenuItems().get(position);
		
		// The feedback item bypasses the login check when overrideLoginRequiredFeedback is set.
		if (itemDataModel.getName().equals("feedback") && LeaApp.getInstance().getConfig().getBoolean("overrideLoginRequiredFeedback"))
		{
			showFragmentOrStartIntent(position, previousPosition, itemDataModel);
			return;
		}
		else if (itemDataModel.isLoginRequired() && !LeaApp.getInstance().getAccountManager().isUserLoggedIn())
		{
			// The highlight is reverted to the previous item while the login flow runs; the target
			// is restored from the activity result.
			setSelectedItemIndex(previousPosition);
			LoginUtils.performRequiredLogin(this, position, previousPosition);
			return;
		}
		
		showFragmentOrStartIntent(position, previousPosition, itemDataModel);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LoginUtils.LOGIN_REQUEST_CODE && resultCode == RESULT_OK)
		{
			int nPosition = data.getIntExtra("nPosition", -1);
			// A missing extra (-1) is ignored; any other position, the first item's 0 included, is
			// re-selected.
			if (nPosition >= 0)
			{
				int pPosition = data.getIntExtra("pPosition", 0);
				selectItemFromDrawer(nPosition, pPosition);
			}
		}
	}
	
	private void showFragmentOrStartIntent(int position, int previousPosition, MenuItemDataModel menuItemDataModel)
	{
		Fragment fragment = navigationHelper.createFragment(menuItemDataModel, this);
		
		if (fragment != null)
		{
			pushEventOnTagManager(menuItemDataModel.getLabel());
			String title = menuItemDataModel.getLabel();
			if (LeaApp.getInstance().getConfig().getBoolean("navigationAllCaps"))
			{
				title = title.toUpperCase();
			}
			setTitle(title);
			setFragment(fragment);
			setSelectedItemIndex(position);
		}
		else
		{
			// Starting a separate activity keeps the previous item checked, because the content
			// shown here does not change.
			setSelectedItemIndex(previousPosition);
			Intent intent = navigationHelper.createIntent(this, menuItemDataModel);
			if (intent != null)
			{
				startActivity(intent);
				// The drawer indicator stays enabled only when the started activity is Evmerel;
				// otherwise it is disabled.
				drawerToggle.setDrawerIndicatorEnabled(intent.hasExtra(NavigationHelper.EVMEREL_STARTED));
			}
			else
			{
				// Every menu item must resolve to a fragment or an activity; otherwise selecting
				// it crashes.
				throw new RuntimeException("No intent or fragment configured for navigation item");
			}
		}
	}
	
	/**
	 * Sets the item index which is currently selected item, and updates the
	 * ListView which contains the menu.
	 * 
	 * @param itemIndex
	 *            The index of the item which is currently selected.
	 */
	private void setSelectedItemIndex(int itemIndex)
	{
		selectedItemIndex = itemIndex;
		drawerList.setItemChecked(drawerMenuIndexes.indexOf(itemIndex), true);
	}
	
	/**
	 * Logs a Firebase Analytics event, with the correct parameter for the menu
	 * item.
	 * 
	 * @param menuItemLabel
	 *            The label of the menu item.
	 */
	private void pushEventOnTagManager(final String menuItemLabel)
	{
		// The name of the event logged when a menu item is opened.
		final String googleTagManagerTriggerEventTypeName = "menuOpen";
		FirebaseAnalytics mFirebaseAnalytics;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		Bundle bundle = new Bundle();
		bundle.putString("menuTitle", menuItemLabel);
		mFirebaseAnalytics.logEvent(googleTagManagerTriggerEventTypeName, bundle);
		Log.i(LOG_TAG,"Logged Firebase Analytics event: " + googleTagManagerTriggerEventTypeName + ", " + bundle);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		syncStateForDrawerToggle();
	}
	
	public void syncStateForDrawerToggle()
	{
		if (drawerToggle != null)
		{
			drawerToggle.syncState();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Pass any configuration change to the drawer toggls
		drawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void setDrawerIndicatorEnabled(boolean enabled)
	{
		if (!enabled)
		{
			// When the indicator is disabled, a back arrow tinted with searchTextColor is shown in
			// its place.
			Drawable backDrawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
			backDrawable.setColorFilter(getResources().getColor(R.color.searchTextColor), PorterDuff.Mode.SRC_IN);
			drawerToggle.setHomeAsUpIndicator(backDrawable);
		}
		drawerToggle.setDrawerIndicatorEnabled(enabled);
		drawerToggle.syncState();
	}
	
	@SuppressLint("UseValueOf")
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@SuppressLint("UseValueOf")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Read before selectItem changes selectedItemIndex, so that a rejected selection can
			// fall back to it.
			int previousPosition = selectedItemIndex;
			boolean fontConfigurable = LeaApp.getInstance().getConfig().getBoolean("boldSelectedDrawerItem");
			if (fontConfigurable)
			{
				// Only when bold selection is configured does the adapter track the clicked row;
				// notifyDataSetChanged redraws every row with the new typefaces.
				navigationDrawerArrayAdapter.setPositionSelected(position);
			}
			navigationDrawerArrayAdapter.notifyDataSetChanged();
			selectItem(drawerMenuIndexes.get(position), previousPosition);
		}
	}
	
	public String getSelectedItemName()
	{
		return LeaApp.getInstance().getMenuItems().get(selectedItemIndex).getName();
	}
	
}
