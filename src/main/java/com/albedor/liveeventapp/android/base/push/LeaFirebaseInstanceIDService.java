/*
 * Keeps the backend's push token current: when Firebase issues a new instance ID token, it is
 * saved in the app's shared preferences storage under FIREBASE_TOKEN and then sent to the server
 * through the app's services. The asynchronous result of that update is only logged, so a failed
 * update is not retried here.
 */
package com.albedor.liveeventapp.android.base.push;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.base.LeaApp;

import org.json.JSONObject;

public class LeaFirebaseInstanceIDService extends FirebaseInstanceIdService {

  private static final String LOG_TAG = LeaFirebaseInstanceIDService.class.getSimpleName();
  /**
   * Storage key for the latest token; the token is stored before the network call starts, so it is
   * kept even when the update fails.
   */
  public static final String FIREBASE_TOKEN = "firebase-refreshed-token";

  @Override
  public void onTokenRefresh() {
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.d(LOG_TAG, "Refreshed token received");
    LeaApp.getInstance().getSharedPreferencesStorage().storeString(FIREBASE_TOKEN, refreshedToken);
    LeaApp.getInstance().getServices().updateToken(refreshedToken).addCallback(new FutureCallback<Response>() {
      @Override
      public void onSuccess(Response response) {
        // The update future yields a ResponseWithId. A null result is logged as Firebase being
        // inactive; otherwise the wrapped response object is cast to JSONObject and logged.
        ResponseWithId responseWithId = (ResponseWithId) response;
        if (responseWithId != null) {
          Response responseObjectWrapper = responseWithId.getWrappedResponse();
          JSONObject responseObject = (JSONObject) responseObjectWrapper.getResponseObject();
          Log.d(LOG_TAG, responseObject.toString());
          Log.d(LOG_TAG, "Successfully updated the token");
        } else {
          Log.d(LOG_TAG, "Firebase not active");
        }
      }

      @Override
      public void onFailure(Throwable throwable) {
        Log.d(LOG_TAG, "Token update failed");
      }
    });
  }
}
