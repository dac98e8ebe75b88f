package com.albedor.liveeventapp.android.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.exception_handling.ExceptionSafeActivity;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.intro.IntroActivity;

/**
 * Shows the terms-of-use page; Agree/Decline buttons appear only until the terms have been
 * accepted, after which the screen is read-only.
 */
public class TermsOfUseActivity extends ExceptionSafeActivity {
    private static final String SHOULD_SHOW_INTRO = "SHOULD_SHOW_INTRO";

    public static final String TERMS_ACCEPTED = "terms-of-use-accepted";
    public static final String TERMS_URL = "terms-of-use-url";

    private static final String LOG_TAG = TermsOfUseActivity.class.getSimpleName();

    private WebView webView;
    private Button declineButton;
    private Button agreeButton;
    private Toolbar toolbar;

    private View.OnClickListener declineClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Declining only closes the screen and records nothing, so the terms will be shown
            // again next time.
            finish();
        }
    };

    private View.OnClickListener agreeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(TermsOfUseActivity.this);

            // check if the default config value was overridden and should be used on first launch (but only show the intro once)
            boolean shouldShowIntro = sharedPref.getBoolean(SHOULD_SHOW_INTRO, LeaApp.getInstance().getConfig().getBoolean("showIntroOnStart"));

            // Stored before navigating so the next activity already sees the terms as accepted.
            LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean(TERMS_ACCEPTED, true);

            // bring user to either the introduction screen or the homescreen depending on the config value
            Intent intent;
            if (shouldShowIntro) {
                // lets update the value in shared preferences so that the intro will only be shown once
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(SHOULD_SHOW_INTRO, false);
                // apply() writes asynchronously, which is enough here because the in-memory value
                // is updated at once for the next read.
                editor.apply();

                intent = new Intent(TermsOfUseActivity.this, IntroActivity.class);
                startActivity(intent);
            } else {
                intent = new Intent(TermsOfUseActivity.this, HomeActivity.class);
                startActivity(intent);
            }
            // Finishing removes this screen from the back stack, so Back from intro or home does
            // not return to the terms.
            finish();
        }
    };

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        setContentView(R.layout.terms_of_use);

        // get all references to the ui elements
        webView = (WebView) findViewById(R.id.terms_web_view);
        declineButton = (Button) findViewById(R.id.decline_terms_button);
        agreeButton = (Button) findViewById(R.id.accept_terms_button);

        // setup the toolbar, so that we get a back button in the app-bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.navigationDrawer_terms_elementName));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar() is non-null here only because setSupportActionBar was called with
        // the toolbar just before.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // load the terms of use web-page and configure the view
        webView.loadUrl(LeaApp.getInstance().getTermsAndConditionsUrl());

        // Once accepted, the buttons are hidden and no listeners are attached, so acceptance
        // cannot be repeated.
        if (LeaApp.getInstance().getSharedPreferencesStorage().readBoolean(TERMS_ACCEPTED, false)) {
            agreeButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
        } else {
            declineButton.setOnClickListener(declineClickListener);
            agreeButton.setOnClickListener(agreeClickListener);
        }
    }

    @Override
    public boolean onOptionsItemSelectedExceptionSafe(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // "up"-button was clicked, therefore lets just finish this activity
                finish();
                break;
            default:
                result = super.onOptionsItemSelectedExceptionSafe(item);
        }

        return result;
    }
}
