// Stand-in for the Facebook Android SDK 4.x: Facebook login. There is no Facebook app or login
// page; the stand-in plays the user. logInWithReadPermissions hands the fragment, on the main
// thread, the activity result of a login with the request code of the real SDK, and the
// CallbackManager that the fragment forwards it to delivers it to the callback registered on it:
// - onSuccess with the LoginResult a test gave to setNextLoginResult (its token becomes current),
// - onError with the exception a test gave to setNextLoginError,
// - onCancel otherwise: nobody signs in unless a test says so.
// Each of these is used by one login only.
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginResult nextLoginResult;
    private FacebookException nextLoginError;

    // What the login in progress ends with; set when it starts, read when its result arrives.
    private LoginResult pendingResult;
    private FacebookException pendingError;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the next login succeeds with this result. */
    public synchronized void setNextLoginResult(LoginResult result) {
        nextLoginResult = result;
        nextLoginError = null;
    }

    /** Stand-in only: the next login fails with this error. */
    public synchronized void setNextLoginError(FacebookException error) {
        nextLoginError = error;
        nextLoginResult = null;
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final int resultCode;
        synchronized (this) {
            pendingResult = nextLoginResult;
            pendingError = nextLoginError;
            nextLoginResult = null;
            nextLoginError = null;
            resultCode = pendingResult != null || pendingError != null
                    ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The result goes straight to the fragment with an empty Intent; no login activity
                // starts, unlike the SDK.
                fragment.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, resultCode, new Intent());
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return deliverLoginResult(resultCode, callback);
                    }
                });
    }

    public void logOut() {
        // The SDK also clears the current Profile; this only clears the token.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean deliverLoginResult(int resultCode, FacebookCallback<LoginResult> callback) {
        LoginResult result;
        FacebookException error;
        synchronized (this) {
            result = pendingResult;
            error = pendingError;
            pendingResult = null;
            pendingError = null;
        }
        if (resultCode == Activity.RESULT_CANCELED || (result == null && error == null)) {
            callback.onCancel();
        } else if (error != null) {
            callback.onError(error);
        } else {
            AccessToken.setCurrentAccessToken(result.getAccessToken());
            callback.onSuccess(result);
        }
        return true;
    }
}
