/*
 * Stores the logged-in user's profile under eight keys in the default shared preferences and wraps
 * the account requests from Services. Each request method gets a FutureCallbackWrapper<Response>
 * from Services, adds a callback that parses the wrapped JSON through getLoginResponse, and hands
 * the parsed result or the failure to the caller's callback. Login and registration go through
 * AccountFutureCallback, which saves the whole profile only when the parsed status equals
 * "success". isUserLoggedIn and getUserId read back what saveLogin wrote, and performLogout
 * overwrites it with an empty LoginResponse. At most one OnLoggedInListener is held, and it is
 * called after every saveLogin.
 */
package com.albedor.liveeventapp.android.feature.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;
import com.albedor.liveeventapp.android.base.backend_service.Services;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.albedor.liveeventapp.android.feature.login.lea.LoginStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for account/user related independent tasks.
 */
public class AccountManager {
    /**
     * Class.toString yields "class " followed by the fully qualified name, so log lines carry that
     * whole string as their tag.
     */
    private static final String LOG_TAG = AccountManager.class.toString();

    /**
     * saveLogin writes all eight keys and getInfoForLoggedUser reads all eight, while
     * saveUpdatedData and saveSocialMediaData each overwrite only their own three.
     */
    private static final String LOGGED_IN_USERNAME = "LOGGED_IN_USERNAME";
    private static final String LOGGED_IN_USER_ID = "LOGGED_IN_USER_ID";
    private static final String LOGGED_IN_FIRST_NAME = "LOGGED_IN_FIRST_NAME";
    private static final String LOGGED_IN_LAST_NAME = "LOGGED_IN_LAST_NAME";
    private static final String LOGGED_IN_GENDER = "LOGGED_IN_GENDER";
    private static final String LOGGED_IN_SOCIAL_MEDIA_TYPE = "LOGGED_IN_SOCIAL_MEDIA_TYPE";
    private static final String LOGGED_IN_SOCIAL_MEDIA_USER_ID = "LOGGED_IN_SOCIAL_MEDIA_USER_ID";
    private static final String LOGGED_IN_SOCIAL_MEDIA_TOKEN = "LOGGED_IN_SOCIAL_MEDIA_TOKEN";

    private Services services;
    private Context context;
    /**
     * A single slot: registerLogInListener replaces any earlier listener, and saveLogin calls
     * whichever listener is set at that moment.
     */
    private OnLoggedInListener loggedInListener;

    public AccountManager(Services services, Context context) {
        this.services = services;
        this.context = context;
    }

    /**
     * Gets the user id, or a device based id if no user is logged in.
     *
     * @return the user id
     */
    public String getUserId() {
        // getInfoForLoggedUser never returns null, so the choice rests on the stored end user id
        // alone; a null or empty id falls back to the device id.
        LoginResponse loggedUser = getInfoForLoggedUser();
        String id;
        if( loggedUser != null && loggedUser.getEndUserId() != null && !loggedUser.getEndUserId().isEmpty()){
            id = loggedUser.getEndUserId();
        } else {
            id = getDeviceId();
        }
        
        return id; 
    }
    
    private String getDeviceId(){
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, an ANDROID_ID of "abc123" becomes "did-abc123"; a null ANDROID_ID would be
        // formatted as "did-null".
        device_id = String.format("did-%s", device_id);
        
        return device_id;
    }
    
    /**
     * Performs the login request.
     * 
     * @param username the username
     * @param password the password
     * @param futureCallback the callback
     */
    public void performLeaLogin(String username, String password, FutureCallback<LoginResponse> futureCallback) {
        // The parsed response is saved by AccountFutureCallback when its status is successful,
        // before the caller's callback runs.
        FutureCallbackWrapper<Response> callBack = services.performLeaLogin(username, password);
        callBack.addCallback(new AccountFutureCallback(futureCallback));
    }

    /**
     * Performs the registration and login request.
     * 
     * @param username
     *            the username
     * @param password
     *            the password
     * @param futureCallback
     *            the callback
     */
    public void performLeaRegistrationAndLogin(String username, String password, String firstName, String lastName,
            String gender, FutureCallback<LoginResponse> futureCallback) {
        // Registration sends the same "did-" prefixed id that getUserId falls back to when nobody
        // is logged in.
        String device_id = getDeviceId();
        
        FutureCallbackWrapper<Response> callBack = services.performLeaRegistration(username, password,
                firstName, lastName, gender, device_id);
        callBack.addCallback(new AccountFutureCallback(futureCallback));
    }
    
    /**
     * Performs the Facebook registration and login request.
     * 
     * @param username
     *            the username
     * @param password
     *            the password
     * @param futureCallback
     *            the callback
     */
    public void performFacebookRegistrationAndLogin(String username, String password, String firstName, String lastName,
            String gender, String endUserId, String endUserIdToken, FutureCallback<LoginResponse> futureCallback) {
        String device_id = getDeviceId();
        
        FutureCallbackWrapper<Response> callBack = services.performFacebookRegistration(username, password,
                firstName, lastName, gender, device_id, endUserId, endUserIdToken);
        callBack.addCallback(new AccountFutureCallback(futureCallback));
    }

    /**
     * Links a social media account to the current user; unlike login, a successful result updates
     * only the three social media keys and does not call the logged-in listener.
     */
    public void performLinkWithSocialMedia(String socialMediaType, String socialMediaToken, String socialMediaId, final FutureCallback<LoginResponse> callback) {
        FutureCallbackWrapper<Response> requestFuture = services.performLinkWithSocialMedia(socialMediaType, socialMediaToken, socialMediaId);
        requestFuture.addCallback(new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                // Stays null only if parsing throws, and in that case the return in the catch
                // block means onSuccess is never reached with it.
                LoginResponse loginResponse = null;
                
                try {
                    // If parsing fails the caller gets onFailure, and the social media data is not
                    // saved.
                    loginResponse = getLoginResponse(result);
                    // Only the social media fields of a successful link are stored; the rest of
                    // the saved login stays as it was.
                    if (LoginStatus.SUCCESS.name().toLowerCase().equals(loginResponse.getStatus())) {
                        saveSocialMediaData(loginResponse.getSocialMediaType(), loginResponse.getSocialMediaToken(), loginResponse.getSocialMediaUserId());
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "There was a problem while handling the response", e);
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(loginResponse);
                
            }
            
            @Override
            public void onFailure(Throwable t) {
               callback.onFailure(t);
            }
        });        
    }

    /**
     * Perform user info update.
     * 
     * @param firstName
     *            the first name
     * @param lastName
     *            the last name
     * @param gender
     *            the gender
     * @param callback
     *            the callback
     */
    public void performLeaUpdateUserInfo(String firstName, String lastName, String gender, final FutureCallback<BaseResponse> callback) {
        // Goes through the LeaApp singleton rather than this instance, and when no user id is
        // stored this is the device id from getUserId.
        String endUserId =  LeaApp.getInstance().getAccountManager().getUserId();
        FutureCallbackWrapper<Response> requestFuture = services.performLeaUpdateUserInfo(endUserId, firstName, lastName, gender);
        
        requestFuture.addCallback(new FutureCallback<Response>() {
            
            @Override
            public void onSuccess(Response result) {
                // If parsing fails, the caller still gets onSuccess, with this empty BaseResponse
                // instead of an error.
                BaseResponse loginResponse = new BaseResponse();
                
                try {
                    loginResponse = getLoginResponse(result);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "There was a problem while handling the response", e);
                }
                callback.onSuccess(loginResponse);
                
            }
            
            @Override
            public void onFailure(Throwable t) {
               callback.onFailure(t);
            }
        });
    }
    
    /**
     * Perform forgot password request.
     * 
     * @param username
     *            the registered username
     * @param callback
     *            the callback
     */
    public void performLeaForgotPassword(String username, final FutureCallback<BaseResponse> callback) {
        FutureCallbackWrapper<Response> requestFuture = services.performLeaForgotPassword(username);
        
        requestFuture.addCallback(new FutureCallback<Response>() {
            
            @Override
            public void onSuccess(Response result) {
                // Same pattern as the update call: a parse error is only logged and the caller
                // receives an empty BaseResponse.
                BaseResponse loginResponse = new BaseResponse();
                
                try {
                    loginResponse = getLoginResponse(result);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "There was a problem while handling the response", e);
                }
                callback.onSuccess(loginResponse);
                
            }
            
            @Override
            public void onFailure(Throwable t) {
               callback.onFailure(t);
            }
        });
    }

    /**
     * Perform change password request.
     * 
     * @param username
     *            the registered username
     * @param oldPassword
     *            the registered password
     * @param newPassword
     *            the new password
     * @param callback
     *            the callback
     */
    public void performLeaChangePassword(String username, String oldPassword, String newPassword,
            final FutureCallback<BaseResponse> callback) {
        FutureCallbackWrapper<Response> requestFuture = services.performLeaChangePassword(username, oldPassword,
                newPassword);

        requestFuture.addCallback(new FutureCallback<Response>() {

            @Override
            public void onSuccess(Response result) {
                // A parse error is only logged here too, so callers have to read the status of the
                // result to tell success from failure.
                BaseResponse loginResponse = new BaseResponse();

                try {
                    loginResponse = getLoginResponse(result);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "There was a problem while handling the response", e);
                }
                callback.onSuccess(loginResponse);

            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Return the logged user from the default shared preferences.
     * 
     * @return the logged user
     */
    public LoginResponse getInfoForLoggedUser() {

        // Every key defaults to null, so keys never written, or written as null, come back as null
        // fields.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Always returns a new, non-null object, even when nobody is logged in; callers must
        // inspect its fields.
        LoginResponse response = new LoginResponse();
        response.setUsername(sharedPref.getString(LOGGED_IN_USERNAME, null));
        response.setEndUserId(sharedPref.getString(LOGGED_IN_USER_ID, null));
        response.setFirstName(sharedPref.getString(LOGGED_IN_FIRST_NAME, null));
        response.setLastName(sharedPref.getString(LOGGED_IN_LAST_NAME, null));
        response.setGender(sharedPref.getString(LOGGED_IN_GENDER, null));
        response.setSocialMediaType(sharedPref.getString(LOGGED_IN_SOCIAL_MEDIA_TYPE, null));
        response.setSocialMediaToken(sharedPref.getString(LOGGED_IN_SOCIAL_MEDIA_TOKEN, null));
        response.setSocialMediaUserId(sharedPref.getString(LOGGED_IN_SOCIAL_MEDIA_USER_ID, null));

        return response;
    }

    /**
     * Check if user is logged in.
     *
     * @return true, if is user logged in
     */
    public boolean isUserLoggedIn(){
        LoginResponse response = getInfoForLoggedUser();
        // Login state depends only on the stored end user id, so after performLogout it is
        // whatever end user id a fresh LoginResponse holds.
        return response.getEndUserId() != null;
    }

    /**
     * Save login.
     *
     * @param response
     *            the response
     */
    public void saveLogin(LoginResponse response) {
        // Called with false while the previous user's data is still stored, and again with true
        // after the new data is written; the order of these two calls around the write matters.
        LeaApp.getInstance().getServices().notifyServerAboutPushNotificationSettingsChange(false);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOGGED_IN_USERNAME, response.getUsername());
        editor.putString(LOGGED_IN_USER_ID, response.getEndUserId());
        editor.putString(LOGGED_IN_FIRST_NAME, response.getFirstName());
        editor.putString(LOGGED_IN_LAST_NAME, response.getLastName());
        editor.putString(LOGGED_IN_GENDER, response.getGender());
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_TOKEN, response.getSocialMediaToken());
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_TYPE, response.getSocialMediaType());
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_USER_ID, response.getSocialMediaUserId());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getInfoForLoggedUser already sees the new values.
        editor.apply();

        LeaApp.getInstance().getServices().notifyServerAboutPushNotificationSettingsChange(true);
        
        // Runs on every save, including the empty save made by performLogout.
        if(loggedInListener != null){
            loggedInListener.onUserLoggedIn();
        }
    }

    /**
     * Performs a logout.
     */
    public void performLogout() {
        // Logout reuses saveLogin, so the push notification calls and the logged-in listener also
        // run on logout.
        saveLogin(new LoginResponse());
        // The Facebook SDK logout runs only when a Facebook access token is currently set.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Obtain the login response from the response object.
     * 
     * @param result
     *            the result
     * @return the login response
     * @throws JSONException
     *             the JSON exception
     */
    private LoginResponse getLoginResponse(Response result) throws JSONException {
        // Expects a ResponseWithId; any other type throws ClassCastException, which
        // AccountFutureCallback catches as a RuntimeException, whereas the other callbacks here
        // catch only JSONException.
        ResponseWithId responseWithId = (ResponseWithId) result;
        Response wrappedResponse = responseWithId.getWrappedResponse();
        JSONObject responseObject = (JSONObject) wrappedResponse.getResponseObject();

        LoginResponse loginResponse = new LoginResponse();
        // "status" is required, since getString throws JSONException when it is absent; each of
        // the other fields is read only if has() finds it and otherwise stays unset.
        loginResponse.setStatus(responseObject.getString("status"));
        if (responseObject.has("error")) {
            loginResponse.setError(responseObject.getString("error"));
        }

        if (responseObject.has("endUserId")) {
            loginResponse.setEndUserId(responseObject.getString("endUserId"));
        }

        if (responseObject.has("username")) {
            loginResponse.setUsername(responseObject.getString("username"));
        }

        if (responseObject.has("message")) {
            loginResponse.setMessage(responseObject.getString("message"));
        }

        if (responseObject.has("firstName")) {
            loginResponse.setFirstName(responseObject.getString("firstName"));
        }

        if (responseObject.has("lastName")) {
            loginResponse.setLastName(responseObject.getString("lastName"));
        }

        if (responseObject.has("gender")) {
            loginResponse.setGender(responseObject.getString("gender"));
        }
        
        if (responseObject.has("socialMediaToken")) {
            loginResponse.setSocialMediaToken(responseObject.getString("socialMediaToken"));
        }
        
        if (responseObject.has("socialMediaType")) {
            loginResponse.setSocialMediaType(responseObject.getString("socialMediaType"));
        }
        
        if (responseObject.has("socialMediaUserId")) {
            loginResponse.setSocialMediaUserId(responseObject.getString("socialMediaUserId"));
        }

        return loginResponse;
    }

    /**
     * Save updated data.
     * 
     * @param firstName
     *            the first name
     * @param lastName
     *            the last name
     * @param gender
     *            the gender
     */
    public void saveUpdatedData(String firstName, String lastName, String gender) {
        // Changes only name and gender; the user id and the social media keys keep their values
        // and no listener is called.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOGGED_IN_FIRST_NAME, firstName);
        editor.putString(LOGGED_IN_LAST_NAME, lastName);
        editor.putString(LOGGED_IN_GENDER, gender);
        editor.apply();
    }
    

    /**
     * Save social media data.
     * 
     * @param type
     *            the social media type
     * @param token
     *            the social media token
     * @param endUserId
     *            the social media ID
     */
    public void saveSocialMediaData(String type, String token, String endUserId) {
        // The endUserId parameter is the social media user id and is stored under that key, not
        // under the logged-in user id key.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_TOKEN, token);
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_TYPE, type);
        editor.putString(LOGGED_IN_SOCIAL_MEDIA_USER_ID, endUserId);
        editor.apply();
    }

    /**
     * The listener interface for receiving onLoggedIn events.
     * The listener is registered with {@link #registerLogInListener(OnLoggedInListener)}
     * and is notified whenever a login is saved.
     */
    public interface OnLoggedInListener{
        
        /**
         * On user logged in.
         */
        void onUserLoggedIn();
    }
    
    /**
     * Register log in listener.
     * 
     * @param loggedInListener
     *            the logged in listener
     */
    public void registerLogInListener(OnLoggedInListener loggedInListener) {
        // Replaces any listener registered before.
        this.loggedInListener = loggedInListener;
    }

    /**
     * Unregister log in listener.
     */
    public void unregisterLogInListener() {
        this.loggedInListener = null;
    }
    
    /**
     * Shared by the login and both registration methods, so all three save a successful result and
     * refresh the token in the same way.
     */
    private class AccountFutureCallback implements FutureCallback<Response>{

        private final FutureCallback<LoginResponse> callback;
        
        public AccountFutureCallback(FutureCallback<LoginResponse> callback) {
            this.callback = callback;
        }
        
        @Override
        public void onSuccess(Response result) {
            // Passed on unchanged if parsing throws, so the caller receives an empty LoginResponse
            // rather than onFailure.
            LoginResponse loginResponse = new LoginResponse();
            try {
                loginResponse = getLoginResponse(result);
                
                Log.d(LOG_TAG, String.format("The login request returned: status [%s], error [%s], endUserId [%s], username [%s]", 
                        loginResponse.getStatus(), loginResponse.getError(), loginResponse.getEndUserId(), loginResponse.getUsername()));
                // Saves the login only if is successful
                if (LoginStatus.SUCCESS.name().toLowerCase().equals(loginResponse.getStatus())) {
                    saveLogin(loginResponse);
                }
                
                // Runs after every parsed response, whether the status was success or not, but is
                // skipped when parsing, saveLogin or logging throws.
                LoginUtils.updateTokenAfterSuccessfulLoginOrLogout();
            } catch(RuntimeException e){
                Log.e(LOG_TAG, "There was a problem while handling the login response", e);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "There was a problem while handling the login response", e);
            }
            
            // Reached for every delivered response, including failed logins and parse errors, so
            // callers must check the status to tell whether the login worked.
            callback.onSuccess(loginResponse);
            
        }
        
        @Override
        public void onFailure(Throwable t) {
            callback.onFailure(t);

        }

    }
}
