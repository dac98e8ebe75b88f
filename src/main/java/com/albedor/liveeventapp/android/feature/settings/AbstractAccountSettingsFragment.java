/*
 * Drives the account section of the settings screen. prepareView must run first, because it binds
 * the widgets that every listener and onResumeExceptionSafe use. Each resume shows either the
 * login button or the logged-in layout, filled from the stored user info. A profile update keeps
 * the values it sent in fields and stores exactly those only when the backend answers with status
 * "success". Logout resets the view in place without waiting for a resume.
 */
package com.albedor.liveeventapp.android.feature.settings;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerFragment;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.account.AccountUtils;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.login.lea.LeaChangePasswordActivity;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.albedor.liveeventapp.android.feature.login.lea.LoginStatus;

/**
 * Settings fragment for the account
 */
public abstract class AbstractAccountSettingsFragment extends NavigationDrawerFragment {

    /**
     * User ids that start with this prefix, compared in lower case, mark a separate account type.
     * For that type the change-password button is hidden and its own title is used.
     */
    public static final String TIC_ACCOUNT_PREFIX = "tid-";

    private Button login;
    private TextView accountTitleTextView;
    private TextView emailTextView;
    private Button changePassword;
    private LinearLayout loggedInLayout;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private Spinner genderSpinner;
    private View rootView;
    // The profile values sent by the running update request
    private String sentFirstName;
    private String sentLastName;
    private String sentGender;

    protected void prepareView(View rootView) {
        this.rootView = rootView;
        // Connectivity is read once here. The four action buttons keep this enabled state, since
        // nothing else in this class changes it.
        boolean connectionExists = LoginUtils.hasInternetConnection(getActivity(), false);

        emailTextView = (TextView) rootView.findViewById(R.id.emailTextView);
        loggedInLayout = (LinearLayout) rootView.findViewById(R.id.loggedInLayout);

        login = (Button) rootView.findViewById(R.id.login);
        login.setOnClickListener(loginListener);
        login.setEnabled(connectionExists);

        Button logout = (Button) rootView.findViewById(R.id.logout);
        logout.setOnClickListener(logoutListener);
        logout.setEnabled(connectionExists);

        Button updateAccount = (Button) rootView.findViewById(R.id.update_account);
        updateAccount.setOnClickListener(updateUserData);
        updateAccount.setEnabled(connectionExists);

        changePassword = (Button) rootView.findViewById(R.id.changePassword);
        changePassword.setOnClickListener(changePasswordListener);
        changePassword.setEnabled(connectionExists);

        accountTitleTextView = (TextView) rootView.findViewById(R.id.accountTitleTextView);

        firstNameEditText = (EditText) rootView.findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) rootView.findViewById(R.id.lastNameEditText);

        genderSpinner = (Spinner) rootView.findViewById(R.id.genderSpinner);
        // The positions of this adapter are the ones AccountUtils converts to response values on
        // update and back from the stored gender on resume.
        genderSpinner.setAdapter(AccountUtils.getGenderSpinnerAdapter(getActivity()));
    }

    /**
     * Opens the login screen. This fragment's view reflects the new login state only when
     * onResumeExceptionSafe runs again.
     */
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        }
    };

    private View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountManager accountManager = LeaApp.getInstance().getAccountManager();
            // The view is switched to the same logged-out state as the else branch of
            // onResumeExceptionSafe after the logout call, and the token update runs last.
            accountManager.performLogout();
            login.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
            accountTitleTextView.setText(R.string.settings_account_title);
            LoginUtils.updateTokenAfterSuccessfulLoginOrLogout();
        }
    };

    private View.OnClickListener changePasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            Intent intent = new Intent(activity, LeaChangePasswordActivity.class);
            activity.startActivity(intent);
        }
    };

    /**
     * Copies the form into the sent fields before the request, so the callback saves what was sent
     * rather than what the widgets hold when the reply arrives.
     */
    private View.OnClickListener updateUserData = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountManager accountManager = LeaApp.getInstance().getAccountManager();
            sentFirstName = firstNameEditText.getText().toString();
            sentLastName = lastNameEditText.getText().toString();
            sentGender = AccountUtils.getSelectedGenderResponseValue(genderSpinner.getSelectedItemPosition());

            UiUtils.hideKeyboard(rootView);

            // Both callback branches hide this progress bar again.
            showProgressBar(true);

            accountManager.performLeaUpdateUserInfo(sentFirstName, sentLastName, sentGender, updateUserDataCallback);
        }

    };

    /**
     * Receives the reply to the profile update started by updateUserData and reads the sent fields
     * that listener filled.
     */
    private FutureCallback<BaseResponse> updateUserDataCallback = new FutureCallback<BaseResponse>() {
        @Override
        public void onSuccess(BaseResponse response) {
            // Only a status equal to "success" stores the data, as it was sent.
            if (LoginStatus.SUCCESS.name().toLowerCase().equals(response.getStatus())) {
                AccountManager accountManager = LeaApp.getInstance().getAccountManager();
                accountManager.saveUpdatedData(sentFirstName, sentLastName, sentGender);
            }

            // Message and error are shown as separate toasts, so a response carrying both shows
            // two. The app's context still shows them once the user has left the screen.
            if (!TextUtils.isEmpty(response.getMessage())) {
                Toast.makeText(LeaApp.getInstance(), response.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (!TextUtils.isEmpty(response.getError())) {
                Toast.makeText(LeaApp.getInstance(), response.getError(), Toast.LENGTH_SHORT).show();
            }

            // Runs after the toasts whatever the status was.
            showProgressBar(false);
        }

        @Override
        public void onFailure(Throwable t) {
            // A failed request only hides the progress bar. No toast is shown and nothing is
            // saved.
            showProgressBar(false);
        }
    };

    @Override
    public void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();
        // The views are refreshed on every resume, which also picks up a login completed in
        // LoginActivity.
        if (accountManager.isUserLoggedIn()) {
            login.setVisibility(View.GONE);
            loggedInLayout.setVisibility(View.VISIBLE);

            LoginResponse loggedUserInfo = accountManager.getInfoForLoggedUser();

            String emailText = getString(R.string.settings_account_email);
            String username = loggedUserInfo.getUsername();

            String userId = loggedUserInfo.getEndUserId();
            // The email line is the localized label, a space, then the username.
            emailTextView.setText(String.format("%s %s", emailText, username));

            // Example: an end user id "TID-123" lowercases to "tid-123", which starts with the
            // prefix. The change-password button is then hidden and the alternate title is shown.
            boolean isMelreNiaAccount = userId.toLowerCase().startsWith(TIC_ACCOUNT_PREFIX);

            changePassword.setVisibility(isMelreNiaAccount ? View.GONE : View.VISIBLE);
            accountTitleTextView.setText(isMelreNiaAccount ? R.string.settings_melrenia_account_title : R.string.settings_account_title);

            firstNameEditText.setText(loggedUserInfo.getFirstName());
            lastNameEditText.setText(loggedUserInfo.getLastName());

            // With no stored gender the spinner keeps its current selection.
            if (!TextUtils.isEmpty(loggedUserInfo.getGender())) {
                genderSpinner.setSelection(AccountUtils.getSelectedGenderPosition(loggedUserInfo.getGender()));
            }
        } else {
            login.setVisibility(View.VISIBLE);
            loggedInLayout.setVisibility(View.GONE);
            accountTitleTextView.setText(R.string.settings_account_title);
        }
    }
}
