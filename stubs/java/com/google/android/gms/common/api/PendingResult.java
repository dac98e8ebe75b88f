// Stand-in for Google Play services (com.google.android.gms:play-services-base): the result of an
// asynchronous API call. The stand-in's calls finish at once; the callback is still delivered
// later, on the main thread, as the real library does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
