package com.albedor.android.girders.core.ui.activity;

import android.os.Bundle;

import com.albedor.android.girders.core.ui.common.IActivityLifecycle;

/**
 * Activity which catches errors and forwards them to an error handler.
 */
public abstract class ExceptionSafeActivity extends ErrorHandlingActivity implements IActivityLifecycle {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Platform super calls run outside the try block so they are not wrapped; on create and
        // start steps they run before the subclass hook.
        super.onCreate(savedInstanceState);
        try {
            activityCreate(savedInstanceState);
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity create.", ex);
        }
    }

    @Override
    protected final void onDestroy() {
        // On teardown steps the hook runs first and the platform super call last, even after a
        // handled error, as long as the handler does not throw.
        try {
            activityDestroy();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity destroy.", ex);
        }
        super.onDestroy();
    }

    @Override
    protected final void onPause() {
        try {
            activityPause();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity pause.", ex);
        }
        super.onPause();
    }

    @Override
    protected final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            activityPostCreate(savedInstanceState);
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity post create.", ex);
        }
    }

    @Override
    protected final void onPostResume() {
        super.onPostResume();
        try {
            activityPostResume();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity post resume.", ex);
        }
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        try {
            activityRestart();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity restart.", ex);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        try {
            activityResume();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity resume.", ex);
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();
        try {
            activityStart();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity start.", ex);
        }
    }

    @Override
    protected final void onStop() {
        try {
            activityStop();
        } catch (final Exception ex) {
            getErrorHandler().handle(android.util.Log.ERROR, "Error during activity stop.", ex);
        }
        super.onStop();
    }

    @Override
    public void activityCreate(final Bundle savedInstanceState) {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityDestroy() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityPause() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityPostCreate(final Bundle savedInstanceState) {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityPostResume() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityRestart() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityResume() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityStart() {
        // subclasses must override when they need to implement specific behavior
    }

    @Override
    public void activityStop() {
        // subclasses must override when they need to implement specific behavior
    }
}
