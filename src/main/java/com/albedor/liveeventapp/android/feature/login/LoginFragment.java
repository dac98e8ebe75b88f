/*
 * Shows the login screen, wires its buttons, and runs a Facebook login through to registration
 * with the account manager. The Facebook SDK is initialized and a callback manager is created in
 * onCreateViewExceptionSafe. The button listener and result callback are registered on that
 * manager in onActivityCreatedExceptionSafe, and onActivityResult feeds results back into it, so
 * these steps must keep this order. A successful Facebook login starts an asynchronous Graph "me"
 * request, and the JSON it returns goes to performFacebookRegistration. afterLogin hands the
 * Parcelable from the arguments back as the activity result and closes the activity.
 */
package com.albedor.liveeventapp.android.feature.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.albedor.liveeventapp.android.feature.login.lea.LeaRegistrationFragment;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment displaying the login options - facebook, tic and lea login.
 */
public class LoginFragment extends AbstractAccountFragment {
  private static final String LOG_TAG = "LoginFragment";
  /** Put here callback Parcelable in extras {@link #newInstance(Parcelable)} */
  public static final String EXTRA_CALLBACK_AFTER_LOGIN = "callbackAfterLogin";
  private View loginView;
  private View alreadyLoggedInTextView;
  /**
   * Read from the fragment arguments in onCreateExceptionSafe; it stays null when newInstance got
   * null, because no arguments are attached then.
   */
  private Parcelable callbackAfterLogin;
  /** facebook related variables */
  private CallbackManager facebookCallbackManager;
  /**
   * Assigned in onActivityCreatedExceptionSafe just before initFacebookControls attaches its click
   * listener.
   */
  private Button loginWithFacebook;

  @Override
  public void onCreateExceptionSafe(Bundle savedInstanceState) {
    super.onCreateExceptionSafe(savedInstanceState);
    // Arguments are absent when the fragment was built with a null callback, because newInstance
    // only sets them in that case.
    if (getArguments() != null) {
      callbackAfterLogin = getArguments().getParcelable(EXTRA_CALLBACK_AFTER_LOGIN);
    }
  }

  @Override
  public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The SDK is initialized before the callback manager is created. The manager must exist before
    // initFacebookControls registers the login callback on it.
    FacebookSdk.sdkInitialize(getActivity().getApplication());
    facebookCallbackManager = CallbackManager.Factory.create();
    return inflater.inflate(R.layout.login_fragment, container, false);
  }

  @Override
  public void onActivityCreatedExceptionSafe(Bundle savedInstanceState) {
    super.onActivityCreatedExceptionSafe(savedInstanceState);
    getView().findViewById(R.id.leaLoginButton)
        .setOnClickListener(getLeaLoginClickListener());
    getView().findViewById(R.id.ticLoginButton)
        .setOnClickListener(getTicLoginClickListener());
    getView().findViewById(R.id.createAccount).setOnClickListener(createAccountClickListener);
    getView().findViewById(R.id.forgotPassword).setOnClickListener(getForgotPasswordClickListener());
    // The skip control from the layout is hidden on this screen.
    getView().findViewById(R.id.skip).setVisibility(View.GONE);
    loginView = getView().findViewById(R.id.loginView);
    alreadyLoggedInTextView = getView().findViewById(R.id.alreadyLoggedInTextView);
    loginWithFacebook = (Button) getView().findViewById(R.id.facebook_login_button);
    // Must run after loginWithFacebook is assigned, since it sets that button's listener.
    initFacebookControls();
  }

  /**
   * Opens the registration screen on the hosting activity's back stack. The host is cast to
   * FragmentHandlingActivity, so this fragment must live in one.
   */
  private View.OnClickListener createAccountClickListener = new View.OnClickListener() {
    @Override
    public void onClick(final View v) {
      FragmentHandlingActivity activity = (FragmentHandlingActivity) getActivity();
      LeaRegistrationFragment fragment = new LeaRegistrationFragment();
      activity.setFragmentAndAddToBackStack(fragment);
    }
  };

  private void initFacebookControls() {
    loginWithFacebook.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Starts a Facebook login asking for the public profile and email permissions. The outcome
        // arrives through onActivityResult and the callback registered below.
        LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this,
            Arrays.asList("public_profile", "email"));
      }
    });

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
          public void onError(final FacebookException error) {
            Log.e(LOG_TAG, getString(R.string.facebook_error), error);
            Toast.makeText(getActivity(), getString(R.string.facebook_error), Toast.LENGTH_SHORT)
                .show();
          }
        });
  }

  /**
   * Asynchronously requests the user's id, names, email, gender and birthday with the access token
   * from the login. The callback forwards the returned JSON along with the raw token string.
   */
  private void retrieveLoggedFbUserData(final LoginResult loginResult) {
    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
        new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject object, GraphResponse response) {
            performFacebookRegistration(object, loginResult.getAccessToken().getToken());
          }
        });

    Bundle parameters = new Bundle();
    parameters.putString("fields", "id,first_name,last_name,email,gender,birthday");
    request.setParameters(parameters);
    request.executeAsync();
  }

  private void performFacebookRegistration(final JSONObject object, final String accessToken) {
    AccountManager accountManager = LeaApp.getInstance().getAccountManager();
    String email = null;
    String firstName = null;
    String lastName = null;
    String gender = null;
    String id = null;
    try {
      // A field that the user did not share stays null (gender "ns"); the others are still read.
      email = object.optString("email", null);
      firstName = object.optString("first_name", null);
      lastName = object.optString("last_name", null);
      gender = AccountUtils.retrieveMappedGenderValue(getActivity(), object.optString("gender", null));
      // getString throws when "id" is missing, and the catch only prints the trace, so
      // registration still runs with id left null.
      id = object.getString("id");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    accountManager.performFacebookRegistrationAndLogin(email, id, firstName, lastName, gender, id,
        accessToken, getLoginCallback());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Facebook's LoginManager only reaches the registered FacebookCallback when the activity
    // result is forwarded to its callback manager here.
    facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void afterLogin() {
    // Only an Intent is returned as the result, for example the one
    // LoginUtils.performRequiredLogin builds with the selected and previous menu positions. Any
    // other Parcelable is ignored, and the activity is finished in every case.
    if (callbackAfterLogin != null) {
      if (callbackAfterLogin instanceof Intent) {
        Intent callbackAfterLogin = (Intent) this.callbackAfterLogin;
        getActivity().setResult(Activity.RESULT_OK, callbackAfterLogin);
      }
    }
    getActivity().finish();
  }

  @Override
  public void onResumeExceptionSafe() {
    super.onResumeExceptionSafe();
    AccountManager accountManager = LeaApp.getInstance().getAccountManager();
    boolean loggedIn = accountManager.isUserLoggedIn();
    // Rechecked on every resume, so a user who is already logged in sees the already-logged-in
    // text instead of the login controls.
    loginView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
    alreadyLoggedInTextView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
  }

  public static LoginFragment newInstance(Parcelable callbackAfterLogin) {
    LoginFragment loginFragment = new LoginFragment();
    Bundle args = new Bundle();
    // A null callback leaves the fragment without arguments, which onCreateExceptionSafe
    // tolerates.
    if (callbackAfterLogin != null) {
      args.putParcelable(LoginFragment.EXTRA_CALLBACK_AFTER_LOGIN, callbackAfterLogin);
      loginFragment.setArguments(args);
    }
    return loginFragment;
  }
}
