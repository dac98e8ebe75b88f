/*
 * Drives GirdersActivity subclasses through their lifecycle with Robolectric to check the
 * app-level plumbing. It covers the local broadcasts sent when the app starts and when a screen
 * resumes, annotation-declared broadcast receivers on both an activity and a delegate and their
 * silence after pause, a screen that survives an exception thrown from its stop hook, and
 * ApplicationStateService reporting background or foreground from screen interactivity. setUp
 * registers a local receiver that appends each APPLICATION_STARTED_ACTION and "resumed" broadcast,
 * in arrival order, to the received list.
 */
package com.albedor.android.girders.core.ui.activity;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import com.albedor.android.girders.core.ApplicationStateService;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.common.BroadcastPreCreateAction;
import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class ActivityFrameworkTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> received = new ArrayList<>();

    /**
     * Both Screen and its Helper declare a pre-create hook and a receiver for "ping", so one ping
     * must reach both of them.
     */
    public static class Screen extends GirdersActivity {
        final List<String> pings = new ArrayList<>();
        Helper helper;

        @Override
        public void activityCreate(Bundle savedInstanceState) {
            super.activityCreate(savedInstanceState);
            helper = new Helper(this);
            // Helper is created with new rather than by the injector, so its members are injected
            // explicitly here.
            RoboGuice.getInjector(this).injectMembers(helper);
        }

        @BroadcastPreCreateAction(action = "ping")
        public void beforePing() {
        }

        @com.albedor.android.girders.core.ui.common.BroadcastReceiver(action = "ping")
        public void onPing(Intent intent) {
            pings.add("screen");
        }
    }

    /**
     * Its stop hook always throws, so a test can check that the lifecycle still reaches destroy.
     */
    public static class FailingStop extends ExceptionSafeActivity {
        @Override
        public void activityStop() {
            throw new IllegalStateException("stop");
        }
    }

    public static class Helper extends BaseActivityDelegate {
        Helper(Activity activity) {
            super(activity);
        }

        @BroadcastPreCreateAction(action = "ping")
        public void beforePing() {
        }

        @com.albedor.android.girders.core.ui.common.BroadcastReceiver(action = "ping")
        public void onPing(Intent intent) {
            ((Screen) getActivity()).pings.add("helper");
        }
    }

    @Before
    public void setUp() {
        RoboGuice.setUseAnnotationDatabases(false);
        IntentFilter filter = new IntentFilter(ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION);
        filter.addAction("resumed");
        // The receiver is registered on the application's LocalBroadcastManager, so it hears
        // broadcasts sent through it, including those from GirdersApp.
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void screenReceivesItsBroadcastsWhileResumed() {
        // The extra names the action to broadcast on resume, "resumed", which is one of the
        // actions the setUp receiver listens for.
        Intent intent = new Intent(GirdersApp.getInstance(), Screen.class)
                .putExtra(BroadcastSupportActivity.BROADCAST_RESUME_INTENT_KEY, "resumed");
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class, intent).setup();
        Screen screen = controller.get();
        // Local broadcasts are delivered through the main looper, so it is idled before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationState.RUNNING, GirdersApp.getInstance().getApplicationState());
        // The app-start broadcast must arrive before the resume broadcast, and each must arrive
        // exactly once.
        assertEquals(List.of(ApplicationStateSupportActivity.APPLICATION_STARTED_ACTION, "resumed"), received);

        GirdersApp.getInstance().sendLocalBroadcast(new Intent("ping"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both the activity's receiver and the helper's receiver handled the ping.
        assertTrue(screen.pings.containsAll(List.of("screen", "helper")));

        controller.pause();
        GirdersApp.getInstance().sendLocalBroadcast(new Intent("ping"));
        shadowOf(Looper.getMainLooper()).idle();
        // After pause a second ping adds nothing, so the count stays at the two entries from the
        // first ping.
        assertEquals(2, screen.pings.size());
        controller.stop().destroy();
    }

    @Test
    public void defaultHandlerLogsAFailingHookAndTheScreenCarriesOn() {
        ActivityController<FailingStop> controller = Robolectric.buildActivity(FailingStop.class).setup();
        controller.pause().stop().destroy();
        // Reaching destroyed shows that the exception from activityStop did not stop the
        // lifecycle.
        assertTrue(controller.get().isDestroyed());
    }

    @Test
    public void stateServiceReportsTheAppGoingToBackground() throws Exception {
        // Setting RUNNING first makes the move to TERMINATED observable.
        GirdersApp.getInstance().setApplicationState(ApplicationState.RUNNING);
        ApplicationStateService service = Robolectric.buildService(ApplicationStateService.class).create().get();
        // A non-interactive screen should lead to the background callback and the TERMINATED
        // state.
        shadowOf((PowerManager) GirdersApp.getInstance().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        List<String> calls = new ArrayList<>();
        // The delay is 0, and idleUntil must report that the condition was met.
        service.executeDelayed(() -> calls.add("background"), () -> calls.add("foreground"), 0);
        assertTrue(idleUntil(() -> calls.contains("background")));
        assertEquals(ApplicationState.TERMINATED, GirdersApp.getInstance().getApplicationState());

        // With the screen interactive again, the same call must run the foreground callback.
        shadowOf((PowerManager) GirdersApp.getInstance().getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        service.executeDelayed(() -> calls.add("background"), () -> calls.add("foreground"), 0);
        assertTrue(idleUntil(() -> calls.contains("foreground")));
    }
}
