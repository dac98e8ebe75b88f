/*
 * Hosts the intro flow: it sets the intro title, uses the intro_activity layout and shows an
 * IntroPlaceholderFragment. It opts out of update enforcement, shows no up button and reports the
 * options menu as handled without adding items.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.Menu;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;

public class IntroActivity extends FragmentHandlingActivity {
    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);

        final CharSequence title = this.getText(R.string.intro_pages_title);
        this.setTitle(title);

        final IntroPlaceholderFragment introPlaceholderFragment = new IntroPlaceholderFragment();

        this.setFragment(introPlaceholderFragment);
    }

    @Override
    public boolean shouldRunUpdateEnforcement() {
        return false;
    }

    @Override
    protected void setupContentView() {
        setContentView(R.layout.intro_activity);
    }

    @Override
    protected boolean onCreateOptionsMenuExceptionSafe(Menu menu) {
        return true;
    }

    @Override
    protected boolean shouldEnableUpButton() {
        return false;
    }
}
