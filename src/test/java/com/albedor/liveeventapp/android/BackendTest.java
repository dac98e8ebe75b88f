package com.albedor.liveeventapp.android;

import com.albedor.android.girders.core.CurrentApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import stubs.backend.BackendStub;

/**
 * Base of the app's tests: girders' current application is the test's own, and the backend stand-in
 * runs on the port that the app's config names.
 */
public abstract class BackendTest {
    @Rule
    public final CurrentApp currentApp = new CurrentApp();
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        // Port 8089; the second argument is "0", the same value RunApp uses when minimumVersion is
        // not set.
        backend = BackendStub.start(8089, "0");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
