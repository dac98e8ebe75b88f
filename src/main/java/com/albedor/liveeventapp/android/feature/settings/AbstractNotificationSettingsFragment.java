/*
 * Builds the shared part of a settings screen: two notification checkboxes, a terms button and a
 * Facebook link button, all wired up in prepareView. Each checkbox change is saved to the default
 * shared preferences and reported to the server through the app services. On resume the stored
 * values are shown first. The server's user settings are then fetched and may replace the email
 * value. Listeners are detached around each programmatic setChecked so that no change is echoed
 * back. Facebook linking runs a login, then a Graph "me" request for the user id, then an account
 * link call; the subclass supplies the callback manager.
 */
package com.albedor.liveeventapp.android.feature.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.TermsOfUseActivity;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * prepareView expects a root view that holds the checkbox, button and container ids used below.
 * Facebook login results are registered with whatever getFacebookCallbackManager returns at the
 * moment prepareView runs.
 */
public abstract class AbstractNotificationSettingsFragment extends AbstractAccountSettingsFragment {

    private static final String LOG_TAG = AbstractNotificationSettingsFragment.class.toString();

    /**
     * Keys into the default shared preferences; onResumeExceptionSafe reads a missing key as true.
     */
    public static final String SETTINGS_PUSH_NOTIFICATION = "settings_pushNotification";
    public static final String SETTINGS_EMAIL_NOTIFICATION = "settings_emailNotification";

    private CheckBox phoneNotificationsCheckbox;

    /**
     * Writes the preference before notifying the server, so the stored value already holds the new
     * state even if the notify call throws.
     */
    private CompoundButton.OnCheckedChangeListener phoneNotificationsListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.d(LOG_TAG,
                    String.format("Phone notifications checkbox checked changed with value [%s]",
                            Boolean.valueOf(isChecked)));

            saveSharedPreferences(SETTINGS_PUSH_NOTIFICATION, isChecked);

            LeaApp.getInstance().getServices().notifyServerAboutPushNotificationSettingsChange(
                    isChecked);
        }
    };

    private CheckBox emailNotificationsCheckbox;

    private CompoundButton.OnCheckedChangeListener emailNotificationsListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The server is notified first, so a RuntimeException from that call skips both the
            // log and the preference write and shows the technical error dialog instead. The
            // checkbox still keeps its new checked state.
            try {
                LeaApp.getInstance().getServices().notifyServerAboutMailNotificationSettingsChange(
                        isChecked);

                Log.d(LOG_TAG,
                        String.format("Email notifications checkbox checked changed with value [%s]",
                                Boolean.valueOf(isChecked)));

                saveSharedPreferences(SETTINGS_EMAIL_NOTIFICATION, isChecked);
            } catch (RuntimeException e) {
                DialogHelper dialogHelper = new DialogHelper();
                dialogHelper.showTechnicalErrorDialog(getActivity());
            }

        }
    };

    private Button termsButton;
    private Button linkWithFacebook;

    /**
     * Opens TermsOfUseActivity; prepareView hides this button when no terms URL is configured.
     */
    private View.OnClickListener viewTermsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Receives the getUserSettings result requested in onResumeExceptionSafe. Every path (success,
     * parse error or failure) hides the progress bar shown there.
     */
    private FutureCallback<Response> userSettingsCallback = new FutureCallback<Response>() {

        @Override
        public void onSuccess(Response result) {

            try {
                UserSettingsResponse userSettingsResponse = getUserSettingsResponse(result);
                boolean mailNotificationSettings = userSettingsResponse
                        .getMailNotificationSettings();

                // The listener is detached meanwhile, so the server's own value is not sent back.
                emailNotificationsCheckbox.setOnCheckedChangeListener(null);
                emailNotificationsCheckbox.setChecked(mailNotificationSettings);
                emailNotificationsCheckbox.setOnCheckedChangeListener(emailNotificationsListener);

                // Saved here because the listener is detached while the checkbox is set.
                saveSharedPreferences(SETTINGS_EMAIL_NOTIFICATION, mailNotificationSettings);

                showProgressBar(false);

            } catch (RuntimeException exception) {
                // Covers, for example, a result that is not a ResponseWithId, which makes the cast
                // in getUserSettingsResponse fail.
                Log.e(LOG_TAG, "There was a problem while loading the user settings", exception);
                showProgressBar(false);
            } catch (JSONException exception) {
                Log.e(LOG_TAG, "There was a problem while loading the user settings", exception);
                showProgressBar(false);
            }

        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(LOG_TAG, "There was a problem while loading the user settings", t);
            showProgressBar(false);
        }
    };

    /**
     * apply makes the value visible to later reads in this process at once and writes it to disk
     * in the background.
     */
    protected void saveSharedPreferences(String id, boolean isChecked) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(id, isChecked);
        editor.apply();
    }

    @Override
    protected void prepareView(View rootView) {
        super.prepareView(rootView);

        // phone notification listener
        phoneNotificationsCheckbox = (CheckBox) rootView
                .findViewById(R.id.phoneNotificationsCheckbox);
        phoneNotificationsCheckbox.setOnCheckedChangeListener(phoneNotificationsListener);

        // email notification listener
        emailNotificationsCheckbox = (CheckBox) rootView
                .findViewById(R.id.emailNotificationsCheckbox);
        emailNotificationsCheckbox.setOnCheckedChangeListener(emailNotificationsListener);

        // Looked up before initFacebookLinking runs, because that method attaches its click
        // listener to this button.
        linkWithFacebook = (Button) rootView.findViewById(R.id.facebook_login_button);
        // view terms and conditions listener
        termsButton = (Button) rootView.findViewById(R.id.view_terms_button);
        termsButton.setOnClickListener(viewTermsListener);
        // The terms button shows only when the app has a terms URL; a null URL removes it from the
        // layout with GONE.
        termsButton.setVisibility(
                LeaApp.getInstance().getTermsAndConditionsUrl() == null ? View.GONE :
                        View.VISIBLE);

        // Runs after the views are bound and after the subclass has had a chance to create its
        // callback manager.
        initFacebookLinking();

        // When the config flag loginEnabled is false, the whole account container is hidden, but
        // the views above are still wired.
        if (!LeaApp.getInstance().getConfig().getBoolean("loginEnabled")) {
            rootView.findViewById(R.id.account_container).setVisibility(View.GONE);
        }
    }

    private void initFacebookLinking() {
        linkWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts Facebook login with only the public_profile permission. The result
                // returns through onActivityResult to the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(AbstractNotificationSettingsFragment.this, Arrays.asList("public_profile"));
            }
        });

        // Callback registration
        LoginManager.getInstance().registerCallback(getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Begins the chain of a Graph request for the id, then the account link call, then
                // a refresh of the button.
                updateAccountWithFacebookData(loginResult);
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "Facebook login canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(LOG_TAG, getString(R.string.facebook_error), exception);
                Toast.makeText(getActivity(), getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the Graph API for the current user, limited to the id field. When the async request
     * completes, it passes that JSON and the login's access token string on to
     * performFacebookUserDataUpdate.
     */
    private void updateAccountWithFacebookData(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        performFacebookUserDataUpdate(object, loginResult.getAccessToken().getToken());
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void performFacebookUserDataUpdate(JSONObject object, String token) {
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();

        // If the response has no readable id, the stack trace is printed and the link request is
        // still sent with a null user id.
        String userId = null;
        try {
            userId = object.getString("id");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        showProgressBar(true);
        // Links the account with type "fb". On success the button is refreshed from the logged
        // user's stored info; on failure only the progress bar is hidden.
        accountManager.performLinkWithSocialMedia("fb", token, userId, new FutureCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse result) {
                showProgressBar(false);
                updateFacebookLinkUI();
            }

            @Override
            public void onFailure(Throwable t) {
                showProgressBar(false);
            }
        });
    }

    /**
     * The base class returns null; SettingsFragment returns the manager it creates. Both
     * initFacebookLinking and onActivityResult use this value.
     */
    protected CallbackManager getFacebookCallbackManager() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result so that the Facebook login started from the link button
        // reaches the callback registered in initFacebookLinking.
        getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean phonePushNotifications = sharedPref.getBoolean(SETTINGS_PUSH_NOTIFICATION, true);
        // The listeners are detached meanwhile, so showing the stored values (a missing one counts
        // as true) sends nothing to the server.
        phoneNotificationsCheckbox.setOnCheckedChangeListener(null);
        phoneNotificationsCheckbox.setChecked(phonePushNotifications);
        phoneNotificationsCheckbox.setOnCheckedChangeListener(phoneNotificationsListener);

        // Missing keys default to true, as for the phone setting above.
        boolean emailNotifications = sharedPref.getBoolean(SETTINGS_EMAIL_NOTIFICATION, true);
        emailNotificationsCheckbox.setOnCheckedChangeListener(null);
        emailNotificationsCheckbox.setChecked(emailNotifications);
        emailNotificationsCheckbox.setOnCheckedChangeListener(emailNotificationsListener);

        // The server request starts only after the local values are shown, so the email checkbox
        // first shows the stored value and may later switch to the server's.
        showProgressBar(true);
        FutureCallbackWrapper<Response> userSettings = LeaApp.getInstance().getServices()
                .getUserSettings();
        userSettings.addCallback(userSettingsCallback);

        // Refreshes the link button on every resume, so a link made elsewhere also shows here.
        updateFacebookLinkUI();
    }

    private void updateFacebookLinkUI() {
        LoginResponse loggedUserInfo = LeaApp.getInstance().getAccountManager().getInfoForLoggedUser();

        // The account counts as linked only if the social media token, type and user id are all
        // non-empty. For example, a token with an empty user id counts as not linked.
        boolean isFacebookLinked = !TextUtils.isEmpty(loggedUserInfo.getSocialMediaToken());
        isFacebookLinked &= !TextUtils.isEmpty(loggedUserInfo.getSocialMediaType());
        isFacebookLinked &= !TextUtils.isEmpty(loggedUserInfo.getSocialMediaUserId());

        // The text is changed only when the account is linked and is not set back otherwise; the
        // button stays disabled once linked.
        linkWithFacebook.setEnabled(!isFacebookLinked);
        if (isFacebookLinked) {
            linkWithFacebook.setText(R.string.linked_to_facebook);
        }
    }

    /**
     * Unwraps the ResponseWithId to its JSONObject. status is required, so a missing status throws
     * JSONException; error and message are optional.
     */
    private UserSettingsResponse getUserSettingsResponse(Response result) throws JSONException {
        ResponseWithId responseWithId = (ResponseWithId) result;
        Response wrappedResponse = responseWithId.getWrappedResponse();
        JSONObject jsonObject = (JSONObject) wrappedResponse.getResponseObject();

        Log.d(LOG_TAG, String.format("The getUserSettings response is: [%s]", jsonObject.toString()));

        UserSettingsResponse deserializedResponse = new UserSettingsResponse();
        deserializedResponse.setStatus(jsonObject.getString("status"));
        if (jsonObject.has("error")) {
            deserializedResponse.setError(jsonObject.getString("error"));
        }
        if (jsonObject.has("message")) {
            deserializedResponse.setMessage(jsonObject.getString("message"));
        }
        // If the field is absent, the checkbox keeps the value that it shows.
        deserializedResponse.setMailNotificationSettings(emailNotificationsCheckbox.isChecked());
        // A present field overrides the fallback set just above; a non-boolean value throws
        // JSONException.
        if (jsonObject.has("mailNotificationSettings")) {
            deserializedResponse.setMailNotificationSettings(jsonObject
                    .getBoolean("mailNotificationSettings"));
        }

        return deserializedResponse;
    }

}
