package com.albedor.android.girders.core.ui.activity;

/**
 * An interface describing the basic functionality for an error handler.
 */
public interface IErrorHandling {

    /**
     * Implementations may throw a RuntimeException to abort the lifecycle step.
     */
    void handle(int logLevel, String description, Exception ex) throws RuntimeException;
}
