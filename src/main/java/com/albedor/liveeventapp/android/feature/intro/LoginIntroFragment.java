/*
 * Intro step that offers login by username and password, by TIC and by Facebook, and switches
 * between a logged-out and a logged-in panel. The Facebook SDK and a callback manager are set up
 * when the view is created, the buttons are wired once the activity exists, and the login state is
 * read again on each resume. A Facebook login goes from the button, through the LoginManager
 * callback and a Graph request for the user's profile, to a Facebook registration with the account
 * manager.
 */
package com.albedor.liveeventapp.android.feature.intro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.account.AccountUtils;
import com.albedor.liveeventapp.android.feature.login.tic.TicLoginFragment;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginIntroFragment extends AbstractIntroFragment {

    private String LOG_TAG = LoginIntroFragment.class.getName();

    /**
     * Gets the Facebook activity results forwarded by onActivityResult. A new one is made with
     * each view, and initFacebookIntegration registers the LoginManager callback on it.
     */
    private CallbackManager facebookCallbackManager;
    private Button facebookLoginButton;

    /**
     * After a logout and on each resume, one of these panels is shown and the other is gone,
     * following AccountManager.isUserLoggedIn.
     */
    private ScrollView loggedOutScrollView;
    private ScrollView loggedInScrollView;

    /**
     * Set from outside through setCreateAccountClickListener and attached to the create-account
     * button in onActivityCreatedExceptionSafe, so it must be set before then or the button gets a
     * null listener.
     */
    private View.OnClickListener createAccountClickListener;

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FacebookSdk.sdkInitialize(getActivity().getApplication());
        facebookCallbackManager = CallbackManager.Factory.create();

        return super.onCreateViewExceptionSafe(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
        super.onActivityCreatedExceptionSafe(savedInstanceState);

        // Runs after super so that the base class has set up the view. The scroll views kept here
        // are also used by the logout listener and by onResumeExceptionSafe, so both depend on
        // this method having run.
        loggedOutScrollView = (ScrollView) getView().findViewById(R.id.loggedOutScrollView);
        loggedInScrollView = (ScrollView) getView().findViewById(R.id.loggedInScrollView);

        getView().findViewById(R.id.leaLoginButton).setOnClickListener(getLeaLoginClickListener());
        getView().findViewById(R.id.ticLoginButton).setOnClickListener(getTicLoginClickListener());
        getView().findViewById(R.id.logout).setOnClickListener(logoutClickListener);

        getView().findViewById(R.id.createAccount).setOnClickListener(createAccountClickListener);
        getView().findViewById(R.id.forgotPassword).setOnClickListener(getForgotPasswordClickListener());

        initFacebookIntegration();
    }

    private void initFacebookIntegration() {
        facebookLoginButton = (Button) getView().findViewById(R.id.facebook_login_button);
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks only for the public profile and email read permissions. The outcome reaches
                // the registered callback once onActivityResult passes the result to
                // facebookCallbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LoginIntroFragment.this, Arrays.asList("public_profile", "email"));
            }
        });

        // On success the user's profile is fetched next. A cancel shows a fixed toast, and an
        // error is logged and shown with the facebook_error string.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        retrieveLoggedFbUserData(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(), "fb login canceled", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(LOG_TAG, getString(R.string.facebook_error), exception);
                        Toast.makeText(getActivity(), getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void retrieveLoggedFbUserData(final LoginResult loginResult) {
        // The me request runs asynchronously with the login's access token. Its callback passes
        // the returned profile and the raw token string to performFacebookRegistration.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject fbUserData, GraphResponse response) {
                        performFacebookRegistration(fbUserData, loginResult.getAccessToken().getToken());
                    }
                });
        Bundle parameters = new Bundle();
        // Asks only for these fields, and performFacebookRegistration reads all of them except
        // birthday.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void performFacebookRegistration(JSONObject fbUserData, String accessToken) {
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();

        String email = null;
        String firstName = null;
        String lastName = null;
        String gender = null;
        String fbId = null;

        // Fields are read in order, and a missing one throws JSONException, so that field and
        // every later one stay null. For example, with no email all five values stay null, and
        // registration is still requested with them.
        try {
            email = fbUserData.getString("email");
            firstName = fbUserData.getString("first_name");
            lastName = fbUserData.getString("last_name");
            gender = AccountUtils.retrieveMappedGenderValue(getActivity(), fbUserData.getString("gender"));
            fbId = fbUserData.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accountManager.performFacebookRegistrationAndLogin(
                email, fbId, firstName, lastName,
                gender, fbId, accessToken, getLoginCallback());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forward, the callback registered in initFacebookIntegration would never
        // fire.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Logs out, then reads the state back instead of assuming the user is logged out, and shows
     * the panel that matches it.
     */
    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountManager accountManager = LeaApp.getInstance().getAccountManager();

            accountManager.performLogout();
            boolean loggedIn = accountManager.isUserLoggedIn();

            loggedOutScrollView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
            loggedInScrollView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void onResumeExceptionSafe() {
        super.onResumeExceptionSafe();

        // Runs on each resume, so the panels reflect a login or logout finished while another
        // screen was in front.
        AccountManager accountManager = LeaApp.getInstance().getAccountManager();
        boolean loggedIn = accountManager.isUserLoggedIn();
        // Both panels follow the login state, as after a logout.
        loggedOutScrollView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        loggedInScrollView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected int getButtonIdForMovingToNextFragment() {
        return R.id.skip;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.login_intro_fragment;
    }

    public void setCreateAccountClickListener(View.OnClickListener createAccountClickListener) {
        this.createAccountClickListener = createAccountClickListener;
    }

    /**
     * Registered just before the TIC page is pushed. On login it removes the current fragment,
     * then advances the intro by calling the next-fragment listener with a null view, and then
     * unregisters itself so that it acts for that one login only.
     */
    private AccountManager.OnLoggedInListener ticLoginListener = new AccountManager.OnLoggedInListener() {
        @Override
        public void onUserLoggedIn() {
            FragmentHandlingActivity activity = (FragmentHandlingActivity) getActivity();

            activity.removeCurrentFragment();
            getNextIntroFragmentClickListener().onClick(null);

            AccountManager accountManager = LeaApp.getInstance().getAccountManager();
            accountManager.unregisterLogInListener();
        }
    };

    @Override
    public View.OnClickListener getTicLoginClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaApp.getInstance().getAccountManager().registerLogInListener(ticLoginListener);

                FragmentHandlingActivity activity = (FragmentHandlingActivity) getActivity();
                TicLoginFragment ticLoginFragment = new TicLoginFragment();
                activity.setFragmentAndAddToBackStack(ticLoginFragment);
            }
        };
    }
}
