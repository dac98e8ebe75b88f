package com.albedor.android.girders.core.concurrent.dispatch;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * A class used to protect access to protectee objects on multiple threads
 * Practical example: A list - multiple threads putting objects to the list or retrieving objects
 * from it.
 * @param <P> type of the protectee.
 */
public abstract class Protector<P> {

    /**
     * One thread per protector serialises every function run on the protectee, which is how the
     * protectee avoids its own locking.
     */
    private ListeningExecutorService singleThreadExecutor = //
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    /**
     * Call the task in an another {@link Thread} and wait for it to finish.
     * @param f the {@link Function}.
     * @param <R> result of the operation.
     * @return result of the call.
     * @throws Exception when failed.
     */
    public <R> R call(Function<P, R> f) throws Exception {
        // Blocks the caller until the protector's thread has run f; calling this from inside
        // another function on the same protector would wait on itself.
        return execute(f).getResult();
    }

    /**
     * Call the task in an another {@link Thread}. Doesn't block.
     * @param f the {@link Function}.
     * @param <R> result of the operation.
     * @return result of the call.
     */
    public <R> GirdersFuture<R> execute(final Function<P, R> f) {
        Callable<R> functionDispatch = new Callable<R>() {
            @Override
            public R call() throws Exception {
                return f.call(getProtectee());
            }
        };
        return Dispatch.getGlobalDispatcher().execute(functionDispatch, singleThreadExecutor);
    }

    /**
     * Gets the protectee.
     * @return the protectee on which operations will be executed.
     */
    protected abstract P getProtectee();

}
