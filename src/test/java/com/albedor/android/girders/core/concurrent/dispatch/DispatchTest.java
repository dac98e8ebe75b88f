/*
 * Checks the global dispatcher's futures under Robolectric: a task's result or exception reaches a
 * FutureCallback on the main looper exactly once, a callback added after completion still gets the
 * result, and whenDone maps a result or passes a failure on. Recorder counts calls and notes which
 * looper delivered them. Its await idles the shadowed main looper so that posted callbacks run.
 */
package com.albedor.android.girders.core.concurrent.dispatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.google.common.util.concurrent.FutureCallback;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class DispatchTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    /** Records the one call it gets and whether it ran on the main looper. */
    private static class Recorder<V> implements FutureCallback<V> {
        /**
         * Volatile, so await sees writes made by whichever thread delivers the callback.
         */
        volatile int calls;
        volatile boolean onMain;
        volatile V result;
        volatile Throwable failure;

        @Override
        public void onSuccess(V result) {
            this.result = result;
            done();
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
            done();
        }

        private void done() {
            // Recorded on each call; await asserts that it was the main looper.
            onMain = Looper.myLooper() == getMainLooper();
            calls++;
        }

        /** Runs the main looper until the callback has been called, at most 5 s. */
        Recorder<V> await() throws InterruptedException {
            // Up to 500 rounds of 10 ms, about 5 s, each idling the main looper so a posted
            // callback can run.
            for (int i = 0; i < 500 && calls == 0; i++) {
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle after the first call, so a second delivery would show up as calls ==
            // 2.
            shadowOf(getMainLooper()).idle();
            assertEquals(1, calls);
            assertTrue(onMain);
            return this;
        }
    }

    @Test
    public void resultReachesCallbackOnMainLooper() throws Exception {
        Recorder<String> callback = new Recorder<>();
        Dispatch.getGlobalDispatcher().execute(() -> "done").resultTo(callback);
        assertEquals("done", callback.await().result);
        assertNull(callback.failure);
    }

    @Test
    public void failureReachesCallbackOnMainLooper() throws Exception {
        IOException error = new IOException("boom");
        Recorder<String> callback = new Recorder<>();
        Dispatch.getGlobalDispatcher().execute(() -> {
            // The always-true check lets the lambda both throw and end in a return, so it has a
            // String result.
            if (error != null) {
                throw error;
            }
            return "never";
        }).resultTo(callback);
        assertSame(error, callback.await().failure);
    }

    @Test
    public void callbackAddedAfterCompletionIsReplayed() throws Exception {
        Recorder<Integer> first = new Recorder<>();
        // resultTo returns the wrapper, kept here to add a callback later.
        FutureCallbackWrapper<Integer> wrapper = Dispatch.getGlobalDispatcher().execute(() -> 7).resultTo(first);
        first.await();
        Recorder<Integer> late = new Recorder<>();
        // The task is already done, so late is handed the stored 7.
        wrapper.addCallback(late);
        assertEquals(Integer.valueOf(7), late.await().result);
        // Adding late did not call first again.
        assertEquals(1, first.calls);
    }

    @Test
    public void whenDoneChainsResultAndPropagatesFailure() throws Exception {
        GirdersFuture<String> chained = Dispatch.getGlobalDispatcher().execute(() -> 2)
                .whenDone(new Function<Integer, String>() {
                    @Override
                    public String call(Integer input) {
                        // 2 * 3 gives "v6".
                        return "v" + input * 3;
                    }
                });
        assertEquals("v6", chained.getResult());

        IllegalStateException error = new IllegalStateException("first stage");
        Recorder<String> callback = new Recorder<>();
        // The type argument is spelled out because the lambda only throws and gives the compiler
        // no result type.
        GirdersFuture<String> failing = Dispatch.getGlobalDispatcher().<Integer>execute(() -> {
            throw error;
        }).whenDone(new Function<Integer, String>() {
            @Override
            public String call(Integer input) {
                return "never";
            }
        });
        failing.resultTo(callback);
        // The first stage's exception reaches the callback as the same object, not wrapped.
        assertSame(error, callback.await().failure);
        try {
            failing.getResult();
            fail();
        } catch (ExecutionException e) {
            // getResult throws ExecutionException with the original exception as its cause.
            assertSame(error, e.getCause());
        }
    }
}
