/*
 * Concrete settings screen. On view creation it asks RateAppHelper to open the rate-app prompt if
 * its preconditions are met, initializes the Facebook SDK and creates a callback manager, then
 * inflates the settings layout and hands it to prepareView.
 */
package com.albedor.liveeventapp.android.feature.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;

public class SettingsFragment extends AbstractNotificationSettingsFragment {

    private CallbackManager facebookCallbackManager;

    public SettingsFragment() {
    }

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container,
                                          Bundle savedInstanceState) {
        RateAppHelper rateAppHelper;
        // Passes the drawer's selected item name when the host is a NavigationDrawerActivity;
        // otherwise it uses the one-argument helper.
        if (getActivity() instanceof NavigationDrawerActivity) {
            // we know for sure that this page has been navigated to from the drawer layout
            NavigationDrawerActivity navigationDrawerActivity = (NavigationDrawerActivity) getActivity();
            String pageNavigatedTo = navigationDrawerActivity.getSelectedItemName();
            rateAppHelper = new RateAppHelper(navigationDrawerActivity, pageNavigatedTo);
        } else {

            // try the regular constructor, if the navigating to this page has not been tracked.
            rateAppHelper = new RateAppHelper(getActivity());
        }
        rateAppHelper.openRateAppIfPreconditionsAreMet();

        FacebookSdk.sdkInitialize(getActivity().getApplication());
        // Created before prepareView because initFacebookLinking registers its login callback with
        // the manager returned by getFacebookCallbackManager; otherwise it would get null.
        facebookCallbackManager = CallbackManager.Factory.create();

        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        prepareView(rootView);

        return rootView;
    }

    @Override
    protected CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }
}
