/*
 * Intro page that offers three ways on: a gotIt button to advance, a control to jump to the login
 * page, and a button that leaves the intro for the home screen.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.typesafe.config.ConfigException;

public class FavoriteIntroFragment extends AbstractIntroFragment {

    private View.OnClickListener skipToLoginFragmentClickListener;

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.favorite_intro_fragment;
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.gotIt;
    }

    @Override
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        super.onActivityCreatedExceptionSafe(savedInstanceState);
        // The skip-to-login control is hidden when the user is already logged in or login is
        // disabled in config; either condition alone hides it.
        View skipToLoginView = getView().findViewById(R.id.skipToLoginFragment);

        if (LeaApp.getInstance().getAccountManager().isUserLoggedIn()) {
            skipToLoginView.setVisibility(View.GONE);
        }

        if (!LeaApp.getInstance().getConfig().getBoolean("loginEnabled")) {
            skipToLoginView.setVisibility(View.GONE);
        }

        // The listener is attached even when the control is hidden, and it stays null if the
        // setter was never called.
        skipToLoginView.setOnClickListener(skipToLoginFragmentClickListener);
        Button skipToArtist = (Button) getView().findViewById(R.id.skipToArtist);
        skipToArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                String redirectFromIntro;
                try {
                    // The target drawer item comes from config key "redirectFromIntro"; if that
                    // key is absent, the name of the first menu item is used instead.
                    redirectFromIntro = LeaApp.getInstance().getConfig().getString("redirectFromIntro");
                } catch (ConfigException e) {
                    redirectFromIntro = LeaApp.getInstance().getMenuItems().get(0).getName();
                }
                intent.putExtra("DRAWER_ELEMENT_ID", redirectFromIntro);
                // Finishing first removes the intro from the back stack, and the same activity
                // still launches HomeActivity.
                getActivity().finish();
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * Must be called before onActivityCreatedExceptionSafe runs, because the value is read only
     * once there.
     */
    public void setSkipToLoginFragmentClickListener(View.OnClickListener listener) {
        this.skipToLoginFragmentClickListener = listener;
    }
}
