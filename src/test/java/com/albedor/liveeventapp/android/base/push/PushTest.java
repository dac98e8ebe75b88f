/*
 * Tests push handling under Robolectric against the backend that BackendTest provides. Messages
 * are handed straight to the messaging service's onMessageReceived, and the posted notification is
 * read back from the shadow NotificationManager. The notification's saved content intent is then
 * delivered to a running activity, or the launcher is started cold with the message data as
 * extras, and the web view's last loaded URL shows which page the data chose. The last test
 * refreshes the Firebase token and checks that it reaches both the backend and local storage.
 */
package com.albedor.liveeventapp.android.base.push;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTest {
    /**
     * Robolectric's application, used for system services, string resources and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the URL of the last load on the web view with id web_view, which is how these tests
     * see which page the app chose.
     */
    private static String page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /**
     * Reads the user id at call time, so it must run after the account manager has one; for user
     * id u1 it gives ?tenantId=dev&userId=u1&lang=en.
     */
    private String userQuery() {
        return "?tenantId=dev&userId=" + LeaApp.getInstance().getAccountManager().getUserId() + "&lang=en";
    }

    @Test
    public void pushShowsNotificationThatOpensPageOfItsTemplate() throws Exception {
        // The app is running before any push arrives, so the tap below reaches an existing
        // activity through newIntent rather than a cold start.
        ActivityController<? extends Activity> controller = launch();
        LeaFirebaseMessagingService service = Robolectric.setupService(LeaFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("e", "66").setNotificationBody("Event 66 starts").build());
        // a second push before the first was tapped
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("a", "42").setNotificationBody("Band X plays now").build());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification(0) looks up the notification posted with id 0; its text being the second
        // message's shows that both pushes share that id and the later one replaces the earlier.
        Notification notification = shadowOf(manager).getNotification(0);
        // The title is the app name, not anything taken from the message.
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Band X plays now", shadowOf(notification).getContentText().toString());

        // the user taps it while the app runs
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Pausing, delivering the intent and resuming follows the lifecycle of a running activity
        // that receives a new intent.
        controller.pause().newIntent(open).resume();
        // Flushes the fragment work that loads the page; without it the URL would not be loaded
        // yet.
        controller.get().getFragmentManager().executePendingTransactions();
        // Data key a with value 42 selects the artists page for 42.
        assertEquals("http://127.0.0.1:8089/web/artists/42" + userQuery(), page(controller.get()));
    }

    @Test
    public void dataOnlyPushShowsNotificationThatOpensItsPage() throws Exception {
        // No activity is launched, because the service posts the notification on its own.
        LeaFirebaseMessagingService service = Robolectric.setupService(LeaFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("e", "66").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        // Every data pair goes into the content intent as JSON under the extra com.parse.Data,
        // here {"e":"66"}.
        assertEquals("{\"e\":\"66\"}", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("com.parse.Data"));
    }

    @Test
    public void pushOpenedWhileAppNotRunningComesThroughSplash() throws Exception {
        // Firebase starts the launcher with the message's data as extras
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("e", "7");
        Activity splash = start(launcher).get();
        // One-slot array so the lambda can keep the intent it polled, because
        // getNextStartedActivity removes the intent from the queue.
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        Activity home = start(next[0]).get();
        assertTrue(home instanceof HomeActivity);
        home.getFragmentManager().executePendingTransactions();
        // Extra e with value 7 selects the events page for 7, the same key the running-app test
        // sends.
        assertEquals("http://127.0.0.1:8089/web/events/7" + userQuery(), page(home));
    }

    @Test
    public void refreshedTokenIsSentToServer() throws Exception {
        // Calls onTokenRefresh directly instead of waiting for Firebase to call it.
        Robolectric.setupService(LeaFirebaseInstanceIDService.class).onTokenRefresh();
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The upload runs asynchronously, so the backend's stored token is polled until it
        // matches.
        assertTrue(idleUntil(() -> token.equals(backend.accounts.firebaseToken(userId))));
        assertEquals(token, LeaApp.getInstance().getSharedPreferencesStorage().readString(
                LeaFirebaseInstanceIDService.FIREBASE_TOKEN, null));
    }
}
