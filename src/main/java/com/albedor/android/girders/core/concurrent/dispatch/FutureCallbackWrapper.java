package com.albedor.android.girders.core.concurrent.dispatch;

import android.os.Handler;

import com.google.common.util.concurrent.FutureCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link FutureCallback} wrapper.
 */
public class FutureCallbackWrapper<V> implements FutureCallback<V>, ThreadSafe {

    private final Handler handler;

    /**
     * The list of callbacks.
     */
    private final Protector<List<FutureCallback<V>>> callbackProtector = //
            new Protector<List<FutureCallback<V>>>() {
                private final List<FutureCallback<V>> callbackList =
                        new LinkedList<FutureCallback<V>>();

                @Override
                protected List<FutureCallback<V>> getProtectee() {
                    return callbackList;
                }
            };

    /**
     * Protects the flag telling whether the future has finished.
     */
    private final Protector<AtomicBoolean> booleanProtector = //
            new Protector<AtomicBoolean>() {
                private final AtomicBoolean futureFinished = new AtomicBoolean(false);

                @Override
                protected AtomicBoolean getProtectee() {
                    return futureFinished;
                }
            };
    /**
     * Written inside the flag protector before the flag is read as set, and read by addCallback
     * afterwards, so late callers see the stored outcome.
     */
    private volatile V result;
    private volatile Throwable throwable;

    /**
     * Constructor.
     * @param callback the {@link FutureCallback} instance.
     * @param handler the {@link Handler} instance.
     */
    public FutureCallbackWrapper(final FutureCallback<V> callback, final Handler handler) {
        this.handler = handler;
        addCallback(callback);
    }


    /**
     * Notify all registered callbacks of the error.
     * @param t the error.
     */
    private void callOnFailure(final Throwable t) {
        try {
            // Iterating on the protector's single thread means no callback can be added to the
            // list mid-loop; each notification is posted to the handler, not run inline.
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {
                @Override
                public Void call(final List<FutureCallback<V>> input) {
                    for (final FutureCallback<V> futureCallback : input) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                futureCallback.onFailure(t);
                            }
                        });

                    }
                    return null;
                }
            });
        } catch (Exception e) {
            // A failure while notifying the list is wrapped unchecked, since this path has no
            // callback to report it to.
            throw new RuntimeException(e);
        }
    }

    /**
     * Notify the given callback of the error.
     * @param t the error.
     * @param callback the {@link FutureCallback} instance.
     */
    private void callOnFailure(final Throwable t, final FutureCallback<V> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(t);
            }
        });
    }

    /**
     * Notify all registered callbacks of the success.
     * @param result result of the task.
     */
    private void callOnSuccess(final V result) {
        try {
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {
                @Override
                public Void call(final List<FutureCallback<V>> input) {
                    for (final FutureCallback<V> futureCallback : input) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                futureCallback.onSuccess(result);
                            }
                        });

                    }
                    return null;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Notify the given callback of the success.
     * @param result result of the task.
     * @param callback the {@link FutureCallback} instance.
     */
    private void callOnSuccess(final V result, final FutureCallback<V> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    /**
     * Perform adding the callback to the list.
     * @param callback the {@link FutureCallback} instance.
     */
    private void doAddCallback(final FutureCallback<V> callback) {
        try {
            callbackProtector.call(new Function<List<FutureCallback<V>>, Void>() {
                @Override
                public Void call(final List<FutureCallback<V>> input) throws Exception {
                    input.add(callback);
                    return null;
                }
            });
        } catch (Exception e) {
            // If the list cannot be updated, only this callback hears about it, through its own
            // onFailure.
            callOnFailure(e, callback);
        }
    }

    /**
     * Add the callback, or call it immediately.
     * @param callback the {@link FutureCallback} instance.
     */
    public void addCallback(final FutureCallback<V> callback) {
        try {
            // Checking the flag and adding to the list happen in one task on the flag's single
            // thread, so a callback is either queued before completion or replayed after it, never
            // both and never missed.
            boolean futureFinished = booleanProtector.call(//
                    new Function<AtomicBoolean, Boolean>() {
                        @Override
                        public Boolean call(final AtomicBoolean futureFinished) {
                            if (!futureFinished.get()) {
                                doAddCallback(callback);
                            }
                            return futureFinished.get();
                        }
                    }//
                    ).booleanValue();
            if (futureFinished) {
                // A non-null throwable marks failure; otherwise the stored result, which may
                // itself be null, is delivered as success.
                if (null != throwable) {
                    callOnFailure(throwable, callback);
                } else {
                    callOnSuccess(result, callback);
                }
            }
        } catch (Exception e) {
            callOnFailure(e, callback);
        }
    }

    /**
     * Our listener for when the future gets a result.
     * @param result result of the operation.
     */
    @Override
    public void onSuccess(final V result) {
        try {
            // The flag is set and the result stored in the same protected task that addCallback
            // reads from, so later registrations find both together.
            booleanProtector.call(new Function<AtomicBoolean, Void>() {
                @Override
                public Void call(final AtomicBoolean futureFinished) {
                    futureFinished.set(true);
                    FutureCallbackWrapper.this.result = result;
                    return null;
                }
            });
            // Notification happens after the flag is set, so callbacks added from here on are
            // replayed instead of queued.
            callOnSuccess(result);
        } catch (Exception e) {
            callOnFailure(e);
        }
    }

    /**
     * Our listener for when something goes wrong with getting the result.
     * @param t {@link Throwable} instance.
     */
    @Override
    public void onFailure(final Throwable t) {
        try {
            booleanProtector.call(new Function<AtomicBoolean, Void>() {
                @Override
                public Void call(final AtomicBoolean futureFinished) {
                    futureFinished.set(true);
                    FutureCallbackWrapper.this.throwable = t;
                    return null;
                }
            });
            // Reads the field just stored in the protected task, which holds the same value as t.
            callOnFailure(throwable);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }
}
