package com.albedor.android.girders.core.concurrent.dispatch;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link ListenableFuture} wrapper. Allows easier chaining of the execution order and provides
 * easier callbacks.
 */
public class GirdersFuture<V> {

    private final ListenableFuture<V> future;

    /**
     * Did we propagate the exception?
     */
    private final AtomicBoolean exceptionPropagated = new AtomicBoolean(false);

    /**
     * Constructor.
     * @param future the {@link ListenableFuture} instance.
     */
    GirdersFuture(final ListenableFuture<V> future) {
        this.future = future;
    }

    /**
     * Add the specified function to be executed on the result of this future.
     * @param function the function that will process the result of the original call
     * @param <O> result of the operation.
     * @return piped Future.
     */
    public <O> GirdersFuture<O> whenDone(final Function<V, O> function) {
        // Without an explicit executor, the function runs on the global dispatcher's ten-thread
        // pool.
        return whenDone(function, Dispatch.getGlobalDispatcher().getService());
    }

    /**
     * Add the specified function to be executed on the result of this future and use a specific
     * executor to do the transformation in.
     * @param function the function that will process the result of the original call
     * @param executor the executor to use to process the function.
     * @param <O> result of the operation.
     * @return piped Future.
     */
    public <O> GirdersFuture<O> whenDone(final Function<V, O> function,
            final ListeningExecutorService executor) {
        ListenableFuture<O> listenableFuture = Futures.transformAsync(future, new Transformer<V, O>(//
                function, executor), MoreExecutors.directExecutor());
        // Marks this future as handled: any failure now flows into the returned future, so
        // finalize must not rethrow it here.
        exceptionPropagated.set(true);
        return new GirdersFuture<O>(listenableFuture);

    }

    /**
     * Set the callback for the result of this {@link GirdersFuture} when the task completes.
     * @param callback callback to run when the result is ready.
     * @return FutureCallbackWrapper instance.
     */
    public FutureCallbackWrapper<V> resultTo(final FutureCallback<V> callback) {
        // Callbacks are posted to the main looper, so they always run on the UI thread whatever
        // thread completes the future.
        FutureCallbackWrapper<V> futureCallback = new FutureCallbackWrapper<V>(callback, //
                new Handler(Looper.getMainLooper()));
        Futures.addCallback(future, futureCallback, MoreExecutors.directExecutor());
        exceptionPropagated.set(true);
        return futureCallback;
    }

    /**
     * Get the result of the computation, block until done.
     * @return the result.
     * @throws ExecutionException when failed.
     * @throws InterruptedException when failed.
     */
    public V getResult() throws ExecutionException, InterruptedException {
        // Set before blocking, so a caller who waits here owns the exception even if get throws.
        exceptionPropagated.set(true);
        return future.get();
    }

    @Override
    protected void finalize() throws Throwable {
        // A future nobody read, chained or attached a callback to would lose its failure silently;
        // this hooks a callback that throws it on the main thread.
        if (!exceptionPropagated.get()) {
            // if we have not obtained the value of this future or appended some further processing,
            // attach a callback that rethrows the exception
            resultTo(new FutureCallback<V>() {
                @Override
                public void onSuccess(final V result) {
                }

                @Override
                public void onFailure(final Throwable t) {
                    throw new RuntimeException("Rethrowing unhandled exception.", t);
                }
            });
        }
        super.finalize();
    }

    /**
     * {@link AsyncFunction} wrapper.
     */
    private final class Transformer<I, O> implements AsyncFunction<I, O> {

        private Function<I, O> function;
        private ListeningExecutorService executor;

        /**
         * Constructor.
         * @param function the {@link Function} instance to use for conversion.
         */
        private Transformer(final Function<I, O> function) {
            this.function = function;
        }

        /**
         * Constructor.
         * @param function the {@link Function} instance to use for conversion.
         * @param executor the {@link ListeningExecutorService} instance to run the conversion in.
         */
        private Transformer(final Function<I, O> function, final ListeningExecutorService executor) {
            this(function);
            this.executor = executor;
        }

        @Override
        public ListenableFuture<O> apply(final I input) throws RejectedExecutionException {
            // The input is stored into the function before submission, so one Function instance
            // must not be shared by concurrently transforming futures.
            function.setInput(input);
            return executor.submit(function);
        }
    }
}
