// Stand-in for the Facebook Android SDK 4.x: a Facebook access token. Nobody is logged in
// (getCurrentAccessToken() is null) until a login through LoginManager succeeds or a test calls
// setCurrentAccessToken. In place of Facebook's servers, a token carries the Graph "me" fields of
// the account it belongs to, which GraphRequest.newMeRequest answers from.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final JSONObject user;

    /**
     * @param token the token string that the app sends to its backend
     * @param user  the account's Graph fields, e.g. id, first_name, last_name, email, gender
     */
    public AccessToken(String token, JSONObject user) {
        this.token = token;
        this.user = user;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Only stores the token; the SDK also saves and broadcasts it.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    JSONObject getUser() {
        return user;
    }
}
