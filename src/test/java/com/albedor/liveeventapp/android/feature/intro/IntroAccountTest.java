/*
 * Runs the intro's login and registration pages against the backend's account endpoints.
 * openIntroLoginPage starts IntroActivity, leaves the first page with gotIt and checks the login
 * page's counter; page finds an intro page's view by fragment class, while text and type read and
 * fill its fields. After a successful login or registration the account pages drop out of the
 * pager, which the tests see as null pages and a counter that goes down to 2/2.
 */
package com.albedor.liveeventapp.android.feature.intro;

import static com.albedor.liveeventapp.android.AccountTestSupport.accountManager;
import static com.albedor.liveeventapp.android.AccountTestSupport.dialogMessage;
import static com.albedor.liveeventapp.android.AccountTestSupport.registerThroughApp;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.AccountEndpoints;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class IntroAccountTest extends BackendTest {
    /** Starts the intro and goes from its first page (favorite) to the login page. */
    private static Activity openIntroLoginPage() throws Exception {
        Activity intro = start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class)).get();
        // Idles after the start and after the click, so the pager's fragments and the page change
        // are in place before any page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.gotIt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 2/3 means the login page is the second of the three configured pages.
        assertEquals("2/3", text(page(intro, LoginIntroFragment.class), R.id.pageCounter));
        return intro;
    }

    /** The view of the intro page of this class, or null when the pager holds no such page. */
    private static View page(Activity intro, Class<?> pageClass) {
        // The first fragment of the class wins; a page removed from the pager gives null.
        for (Fragment fragment : intro.getFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    @Test
    public void loginOnTheIntroLoginPageMovesOn_wrongPasswordFails() throws Exception {
        // An account is created and then logged out, so the login below starts from a known user
        // who is not signed in.
        registerThroughApp("ann@example.com", "secret");
        accountManager().performLogout();
        Activity intro = openIntroLoginPage();
        View login = page(intro, LoginIntroFragment.class);

        type(login, R.id.usernameEditText, "ann@example.com");
        type(login, R.id.passwordEditText, "wrong");
        login.findViewById(R.id.leaLoginButton).performClick();
        // The wrong password shows the failure dialog and leaves the user logged out.
        assertEquals("Login failed.", dialogMessage());
        assertFalse(accountManager().isUserLoggedIn());

        type(login, R.id.passwordEditText, "secret");
        login.findViewById(R.id.leaLoginButton).performClick();
        // A successful login completes asynchronously, so wait on the logged-in state.
        assertTrue(idleUntil(() -> accountManager().isUserLoggedIn()));
        assertEquals("Login successful.", ShadowToast.getTextOfLatestToast());
        // The app's user id is the end-user id the backend assigned to the account.
        assertEquals(backend.accounts.user("ann@example.com").endUserId, accountManager().getUserId());
        // on to the last page; the login page is left out of the intro now
        assertNull(page(intro, LoginIntroFragment.class));
        assertEquals("2/2", text(page(intro, FinishIntroFragment.class), R.id.pageCounter));
    }

    @Test
    public void loginPageResumedAfterALoginShowsLogout() throws Exception {
        // The intro opens before anyone logs in, so its login page is built in the logged-out
        // state.
        ActivityController<Activity> intro = start(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Registering through the app logs the user in outside the intro's login page.
        registerThroughApp("cy@example.com", "pw");
        // After the resume the page must show the logged-in view and hide the logged-out one.
        intro.pause().resume();
        View login = page(intro.get(), LoginIntroFragment.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loggedInScrollView).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loggedOutScrollView).getVisibility());
    }

    @Test
    public void registrationPageFromTheLoginPageRegistersAndLogsIn_emptyPasswordRefused() throws Exception {
        Activity intro = openIntroLoginPage();
        // createAccount on the login page inserts the registration page, which makes four pages
        // with it third.
        page(intro, LoginIntroFragment.class).findViewById(R.id.createAccount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View registration = page(intro, RegistrationIntroFragment.class);
        assertEquals("3/4", text(registration, R.id.pageCounter));

        type(registration, R.id.emailEditText, "bo@example.com");
        // Only the e-mail is filled, so the form is refused with the required-fields dialog and
        // nobody is logged in.
        registration.findViewById(R.id.createAccount).performClick();
        assertEquals("E-mail and password are required.", dialogMessage());
        assertFalse(accountManager().isUserLoggedIn());

        type(registration, R.id.passwordEditText, "pw");
        type(registration, R.id.firstNameEditText, "Bo");
        // With password and first name added, registration goes through and also logs the user in.
        registration.findViewById(R.id.createAccount).performClick();
        assertTrue(idleUntil(() -> accountManager().isUserLoggedIn()));
        AccountEndpoints.User user = backend.accounts.user("bo@example.com");
        assertEquals(user.endUserId, accountManager().getUserId());
        // The backend keeps the password and first name exactly as typed.
        assertEquals("pw Bo", user.password + " " + user.firstName);
        // registration and login pages are left out, the last page is shown
        assertNull(page(intro, RegistrationIntroFragment.class));
        assertNull(page(intro, LoginIntroFragment.class));
        assertEquals("2/2", text(page(intro, FinishIntroFragment.class), R.id.pageCounter));
    }
}
