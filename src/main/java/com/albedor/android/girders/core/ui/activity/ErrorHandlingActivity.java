/*
 * Gives each activity one error handler, created lazily on first use. Subclasses can supply their
 * own handler by overriding errorHandler(); the default writes each error to the Android log at
 * the requested level.
 */
package com.albedor.android.girders.core.ui.activity;

import roboguice.activity.RoboActivity;

/**
 * A {@link roboguice.activity.RoboActivity} which has the default error handler. The error handler is used as a means to intercept errors.
 */
public abstract class ErrorHandlingActivity extends RoboActivity {

    private static final String LOG_TAG = "ErrorHandlingActivity";

    private IErrorHandling errorHandler;

    /**
     * This factory is called at most once per activity, from getErrorHandler.
     */
    protected IErrorHandling errorHandler() {
        return new ErrorLogger();
    }

    public IErrorHandling getErrorHandler() {
        // Locking on the activity makes concurrent first calls create a single handler, and every
        // later call returns that same instance.
        synchronized (this) {
            if (errorHandler == null) {
                errorHandler = errorHandler();
            }

            return errorHandler;
        }
    }

    /**
     * The logger of errors.
     */
    private static class ErrorLogger implements IErrorHandling {
        @Override
        public void handle(final int logLevel, final String description, final Exception ex) throws RuntimeException {
            // Each standard level maps to the matching Log method under this class's tag; for
            // example, Log.ERROR goes to Log.e.
            switch (logLevel) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(LOG_TAG, description, ex);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(LOG_TAG, description, ex);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(LOG_TAG, description, ex);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(LOG_TAG, description, ex);
                break;
            case android.util.Log.ERROR:
                android.util.Log.e(LOG_TAG, description, ex);
                break;
            // Any other value, such as 42, produces a debug line naming the unexpected level,
            // followed by the description and exception at debug level.
            default:
                android.util.Log.d(LOG_TAG, "Unexpected log level " + logLevel + " for error");
                android.util.Log.d(LOG_TAG, description, ex);
                break;
            }
        }
    }
}
