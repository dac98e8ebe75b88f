package com.albedor.android.girders.core.concurrent.dispatch;

/**
 * Marker for classes whose instances may be used from several threads at once.
 */
public interface ThreadSafe {
}
