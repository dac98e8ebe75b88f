package com.albedor.android.girders.core.network.http.decorator;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.Function;
import com.albedor.android.girders.core.concurrent.dispatch.Protector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

/**
 * A helper class that allows only one request with the same ID at the time to be executed. Another
 * one that is sent simultaneously with the same ID will be hold until the first one is executed.
 * Then both will be executed separately, one by one. This synchronization is done using a
 * {@link Semaphore}.
 */
public class IdenticalRequestsSemaphore {

    private static final String LOG_TAG = "IdenticalRequestsSemaphore";

    private static final int PERMITS = 1;
    /**
     * The map is touched only inside the Protector, so the lookup-or-create step cannot create two
     * semaphores for the same identifier. Entries are never removed, so the map grows by one entry
     * for each distinct identifier.
     */
    private Protector<Map<String, Semaphore>> semaphoresProtector = new Protector<Map<String, Semaphore>>() {
        private Map<String, Semaphore> semaphoresMap = new HashMap<String, Semaphore>();
        @Override
        protected Map<String, Semaphore> getProtectee() {
            return semaphoresMap;
        }
    };

    /**
     * Tries to acquire a semaphore with the same request's ID. If a semaphore with the same ID already exists, blocks
     * this request executor until the semaphore is released. In that case it is put into a pending queue.
     */
    public void acquire(String identifier) {
        try {
            // An interrupted wait is logged and waited out again, since the caller releases the
            // permit afterwards in any case. An ExecutionException is only logged.
            executeSemaphore(identifier).acquire();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e);
            acquire(identifier);
        } catch (ExecutionException e) {
            Log.w(LOG_TAG, e);
        }
    }

    /**
     * Releases the semaphore that was used to block and should be released once the execution is done.
     */
    public void release(String identifier) {
        try {
            // Release always finds or creates the same semaphore that acquire used. Calling
            // release without a matching acquire raises the permit count above one.
            executeSemaphore(identifier).release();
        } catch (InterruptedException e) {
            Log.w(LOG_TAG, e);
        } catch (ExecutionException e) {
            Log.w(LOG_TAG, e);
        }
    }

    private Semaphore executeSemaphore(final String identifier) throws ExecutionException, InterruptedException {

        return semaphoresProtector.execute(new Function<Map<String, Semaphore>, Semaphore>() {
            @Override
            public Semaphore call(Map<String, Semaphore> semaphoresMap) throws Exception {
                Semaphore semaphore;
                if (semaphoresMap.containsKey(identifier)) {
                    semaphore = semaphoresMap.get(identifier);
                } else {
                    // A single fair permit makes waiting callers with the same identifier proceed
                    // one at a time, in arrival order.
                    semaphore = new Semaphore(PERMITS, true);
                    semaphoresMap.put(identifier, semaphore);
                }
                return semaphore;
            }
        }).getResult();
    }
}
