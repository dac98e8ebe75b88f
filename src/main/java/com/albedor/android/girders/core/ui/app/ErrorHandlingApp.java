package com.albedor.android.girders.core.ui.app;

import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;

public class ErrorHandlingApp extends ContextApp {

    private static final String LOG_TAG = "ErrorHandlingApp";

    public ErrorHandlingApp() {
        // The previous default handler is captured here and chained, so existing crash handling
        // still runs after logging.
        Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    /**
     * Generates an {@link UncaughtExceptionHandler} for the application that is used to log exceptions that have no other handling.
     *
     * @return A {@link UncaughtExceptionHandler} that will log exceptions and then forward the exception to the
     *         {@link UncaughtExceptionHandler} given as parameter.
     */
    public UncaughtExceptionHandler getUncaughtExceptionHandler(final UncaughtExceptionHandler currentHandler) {
        return new UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                Log.e(LOG_TAG, "Thread: " + thread.getName() + " has an uncaught exception.", ex);
                // This throws a NullPointerException if no default handler existed when the
                // application was constructed.
                currentHandler.uncaughtException(thread, ex);
            }
        };
    }

}
