package com.albedor.android.girders.core;

import com.albedor.android.girders.core.ui.app.ContextApp;
import java.lang.reflect.Field;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * ContextApp keeps the first Application ever constructed, but Robolectric makes a new one for each
 * test in the same JVM. This rule points GirdersApp.getInstance() at the test's own application and
 * clears it afterwards, so no test sees (or leaves behind for the app's tests) an earlier one.
 */
public final class CurrentApp extends ExternalResource {

    @Override
    protected void before() throws ReflectiveOperationException {
        set(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        try {
            set(null);
        } catch (ReflectiveOperationException e) {
            // after() cannot throw checked exceptions, so the failure is wrapped.
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object application) throws ReflectiveOperationException {
        // The private field is found by name at run time, so renaming it in ContextApp breaks the
        // rule only when tests run.
        Field instance = ContextApp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, application);
    }
}
