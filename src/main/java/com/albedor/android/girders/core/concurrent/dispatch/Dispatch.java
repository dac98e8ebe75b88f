package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * {@link Dispatch}es are used to run {@link Callable}s in another thread. A global Dispatch is
 * available via {@link #getGlobalDispatcher()}.
 */
public abstract class Dispatch {
    /**
     * The shared instance is built once at class load, so every caller of the global dispatcher
     * reaches the same pool of ten threads.
     */
    private static final Dispatch GLOBAL_DISPATCHER = new Dispatch() {

        private final ListeningExecutorService service = //
                MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(10));

        @Override
        protected ListeningExecutorService getService() {
            return service;
        }
    };

    public static synchronized Dispatch getGlobalDispatcher() {
        return GLOBAL_DISPATCHER;
    }

    protected abstract ListeningExecutorService getService();

    /**
     * Executes a {@link Callable}.
     * @param callable the {@link Callable} to run.
     * @param <O> result of the execution.
     * @return GirdersFuture.
     */
    public <O> GirdersFuture<O> execute(final Callable<O> callable) {
        // Runs on this dispatcher's own service; the returned future wraps the submitted task.
        return execute(callable, getService());
    }

    /**
     * Executes a {@link Callable}.
     * @param callable the {@link Callable} to run.
     * @param executor the executor to run the {@link Callable} in.
     * @param <O> result of the execution.
     * @return {@link GirdersFuture}.
     */
    public <O> GirdersFuture<O> execute(final Callable<O> callable,
            final ListeningExecutorService executor) {
        // Submission goes straight to the given executor, so a shut-down or saturated executor
        // rejects here, before any future exists.
        ListenableFuture<O> future = executor.submit(callable);
        return new GirdersFuture<O>(future);
    }
}
