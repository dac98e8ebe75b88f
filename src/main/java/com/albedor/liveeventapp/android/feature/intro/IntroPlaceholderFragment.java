/*
 * Shows the intro screen in a fragment: each time its view is created, it first asks a new
 * RateAppHelper to open the rate-app prompt if its preconditions hold, then returns the view built
 * by a new IntroComponent for the host activity.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.rate_app.RateAppHelper;

public class IntroPlaceholderFragment extends FontHandlingFragment {

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        RateAppHelper rateAppHelper;
        // Inside the navigation drawer activity, the helper also gets the name of the selected
        // drawer item; in any other activity it gets only the activity.
        if(getActivity() instanceof NavigationDrawerActivity) {
            NavigationDrawerActivity navigationDrawerActivity = (NavigationDrawerActivity)getActivity();
            rateAppHelper = new RateAppHelper(
                    navigationDrawerActivity,
                    navigationDrawerActivity.getSelectedItemName()
            );
        } else {
            rateAppHelper = new RateAppHelper(getActivity());
        }
        rateAppHelper.openRateAppIfPreconditionsAreMet();

        IntroComponent introComponent = new IntroComponent(getActivity());
        return introComponent.getView();
    }
}
