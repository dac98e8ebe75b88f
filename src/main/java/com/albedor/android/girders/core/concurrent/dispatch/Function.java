package com.albedor.android.girders.core.concurrent.dispatch;

import java.util.concurrent.Callable;

/**
 * A function from an input to an output that can also be submitted to an executor as a
 * {@link Callable}, in which case it runs on the input stored with {@link #setInput(Object)}.
 * @param <I> type of the input.
 * @param <O> type of the output.
 */
public abstract class Function<I, O> implements Callable<O> {

    /**
     * Stored on the instance, so one function must not be shared between futures.
     */
    private volatile I input;

    /**
     * Process the input.
     * @param input the input.
     * @return result of the operation.
     * @throws Exception when failed.
     */
    public abstract O call(I input) throws Exception;

    @Override
    public O call() throws Exception {
        // Runs on the input set last, or on null if setInput was never called; the volatile field
        // makes a value set on one thread visible to the thread that runs it.
        return call(input);
    }

    public void setInput(I input) {
        this.input = input;
    }
}
