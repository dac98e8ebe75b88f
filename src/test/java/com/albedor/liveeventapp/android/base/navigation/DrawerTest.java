/*
 * Tests the home screen's navigation drawer. Before each test the app is launched and the main
 * looper runs until the toolbar shows "Line-up". The activity is then wrapped in
 * HomeActivityUnderTest, which finds rows by label, clicks them and reads the title. Tests cover
 * the hidden wifi item, rows that open fragments or start activities, items that need a login
 * first, and NavigationHelper giving no intent.
 */
package com.albedor.liveeventapp.android.base.navigation;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.cashless_payment.CashlessPaymentFragment;
import com.albedor.liveeventapp.android.feature.evmerel.EvmerelActivityLauncher;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.albedor.liveeventapp.android.feature.login.LoginFragment;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.albedor.liveeventapp.android.feature.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends BackendTest {
    private HomeActivityUnderTest home;

    @Before
    public void startHome() throws Exception {
        Activity activity = launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The wait's result is not asserted; if the title never matches, the test goes on with
        // whatever the screen shows.
        idleUntil(() -> "Line-up".contentEquals(toolbar.getTitle()));
        home = new HomeActivityUnderTest((NavigationDrawerActivity) activity);
    }

    @Test
    public void drawerRowsOpenTheirItemsWithTheHiddenWifiItemLeftOut() throws Exception {
        // Menu item 1 is wifi, yet drawer row 1 is Cashless: the wifi item gets no row.
        assertEquals("wifi", LeaApp().getMenuItems().get(1).getName());
        assertEquals("Cashless", home.row(1));

        home.click("Cashless");
        assertTrue(home.activity.getCurrentFragment() instanceof CashlessPaymentFragment);
        assertEquals("Cashless", home.title());

        home.click("Settings");
        assertTrue(home.activity.getCurrentFragment() instanceof SettingsFragment);
        assertEquals("settings", home.activity.getSelectedItemName());

        home.click("Fanzone");
        // Fanzone starts another activity instead of swapping the fragment.
        Intent started = shadowOf(home.activity).getNextStartedActivity();
        assertEquals(EvmerelActivityLauncher.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void loginRequiredItemOpensAfterLogin() throws Exception {
        home.click("Messages");
        // Messages first asks for a login through an activity for result, and the title stays on
        // Line-up until it returns.
        ShadowActivity.IntentForResult login = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("Line-up", home.title());

        logInAndReturn(login);
        assertEquals("Messages", home.title());
        assertTrue(idleUntil(() -> {
            WebView webView = home.activity.findViewById(R.id.web_view);
            return shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/web/messages?");
        }));
    }

    @Test
    public void firstItemOpensAfterLoginWhenItRequiresLogin() throws Exception {
        // Marks the first item as needing a login, then moves to Settings so that clicking Line-up
        // is a real change.
        LeaApp().getMenuItems().get(0).setLoginRequired(true);
        home.click("Settings");
        home.click("Line-up");
        ShadowActivity.IntentForResult login = shadowOf(home.activity).getNextStartedActivityForResult();
        assertEquals("Settings", home.title());

        logInAndReturn(login);
        assertEquals("Line-up", home.title());
        assertEquals("artists", home.activity.getSelectedItemName());
    }

    @Test
    public void itemWithoutActivityClassHasNoIntent() {
        // Index 5 of the menu model is the settings item.
        MenuItemDataModel settings = LeaApp().getMenuItems().get(5);
        assertEquals("settings", settings.getName());
        // No intent comes back either for settings or for a name the helper does not know.
        assertNull(new NavigationHelper().createIntent(home.activity, settings));
        settings.setName("no-such-item");
        assertNull(new NavigationHelper().createIntent(home.activity, settings));
    }

    /**
     * Returns the app singleton through its full name, since the method's own name is LeaApp.
     */
    private static com.albedor.liveeventapp.android.base.LeaApp LeaApp() {
        return com.albedor.liveeventapp.android.base.LeaApp.getInstance();
    }

    private static final class HomeActivityUnderTest {
        final NavigationDrawerActivity activity;
        final ListView drawer;

        HomeActivityUnderTest(NavigationDrawerActivity activity) {
            this.activity = activity;
            this.drawer = activity.findViewById(R.id.left_drawer);
        }

        String row(int position) {
            return drawer.getAdapter().getItem(position).toString();
        }

        /**
         * Linear search by label; the position serves as both position and id. idleUntil with a
         * true condition runs the main looper once and returns at once. With no row of that label
         * it throws AssertionError.
         */
        void click(String label) throws Exception {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                if (row(i).equals(label)) {
                    drawer.performItemClick(null, i, i);
                    idleUntil(() -> true);
                    return;
                }
            }
            throw new AssertionError("no drawer row " + label);
        }

        String title() {
            return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
        }
    }

    // what a successful login stores and LoginFragment returns
    private void logInAndReturn(ShadowActivity.IntentForResult login) {
        LoginResponse user = new LoginResponse();
        user.setEndUserId("u-1");
        LeaApp().getAccountManager().saveLogin(user);
        Intent result = login.intent.getParcelableExtra(LoginFragment.EXTRA_CALLBACK_AFTER_LOGIN);
        shadowOf(home.activity).receiveResult(login.intent, Activity.RESULT_OK, result);
    }
}
