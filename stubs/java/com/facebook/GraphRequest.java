// Stand-in for the Facebook Android SDK 4.x: only the Graph "me" request. There is no server: the
// answer is computed from the token's account fields (see AccessToken), keeping the requested
// "fields" that the account has (id and name when none are asked for). Without a token the
// callback gets a null object, as the real SDK gives on an error. The callback runs on the main
// thread, after executeAsync returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken != null ? accessToken : AccessToken.getCurrentAccessToken(),
                callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object;
        final GraphResponse response;
        if (accessToken == null || accessToken.getUser() == null) {
            object = null;
            response = new GraphResponse(null, "An active access token must be used to query information about the current user.");
        } else {
            // The answer is made at once on the calling thread; the SDK sends the request from a
            // background thread.
            object = answerMe(accessToken.getUser());
            response = new GraphResponse(object, null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, response);
                }
            }
        });
    }

    private JSONObject answerMe(JSONObject user) {
        String fields = parameters.getString("fields");
        if (fields == null) {
            fields = "id,name";
        }
        JSONObject answer = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (user.has(name)) {
                    answer.put(name, user.get(name));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }
}
