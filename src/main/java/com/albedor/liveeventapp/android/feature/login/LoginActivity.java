/*
 * Account login screen: sets the login layout and the account settings title, then shows a
 * LoginFragment built with the Parcelable found under EXTRA_CALLBACK_AFTER_LOGIN in the starting
 * intent.
 */
package com.albedor.liveeventapp.android.feature.login;

import android.os.Bundle;
import android.os.Parcelable;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;

public class LoginActivity extends FragmentHandlingActivity {
	/**
	 * Callback to be executed after a successful login.
	 * 
	 * Must be a {@link Parcelable}.
	 */
	public static final String EXTRA_CALLBACK_AFTER_LOGIN = "callbackAfterLogin";

    public LoginActivity() {
	}

    @Override
    protected void setupContentView() {
        setContentView(R.layout.login_activity);
    }

    @Override
	public void onCreateExceptionSafe(Bundle savedInstanceState) {
		super.onCreateExceptionSafe(savedInstanceState);

		CharSequence title = getText(R.string.settings_account_title);
		setTitle(title);

		// If the intent has no such extra, getParcelableExtra returns null and the fragment is
		// created with null.
		Parcelable callbackAfterLogin = getIntent().getParcelableExtra(EXTRA_CALLBACK_AFTER_LOGIN);

		LoginFragment loginFragment = LoginFragment.newInstance(callbackAfterLogin);
        setFragment(loginFragment);
	}
}
