package com.albedor.android.girders.core.ui.app;

/**
 * Lifecycle state of the application.
 */
public enum ApplicationState {
    /**
     * Declared in lifecycle order, so compareTo follows it.
     */
    RUNNING,
    SHUTTING_DOWN,
    TERMINATED
}
