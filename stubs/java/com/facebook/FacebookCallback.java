// Stand-in for the Facebook Android SDK 4.x: the callback that LoginManager delivers a login to.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
