/*
 * Exercises LoginActivity's sign-in routes against the backend's account endpoints: the app's own
 * login with the push token sent after it, registration, password reset, Facebook, a sign-on page
 * shown in a web view that ends in a command URL, and a login asked for by a drawer item that
 * needs a user. Facebook's LoginManager is primed with the next result or error before its button
 * is clicked, and signOut clears the access token after each test so it does not carry into the
 * next. postTicForm and read talk HTTP straight to the backend, doing what the sign-on page's form
 * does in a browser.
 */
package com.albedor.liveeventapp.android.feature.login;

import static com.albedor.liveeventapp.android.AccountTestSupport.accountManager;
import static com.albedor.liveeventapp.android.AccountTestSupport.clickDrawerItem;
import static com.albedor.liveeventapp.android.AccountTestSupport.dialogMessage;
import static com.albedor.liveeventapp.android.AccountTestSupport.registerThroughApp;
import static com.albedor.liveeventapp.android.AccountTestSupport.type;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.Spinner;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.backend.AccountEndpoints;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTest {
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static LoginActivity openLogin() throws Exception {
        return startLogin(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    private static LoginActivity startLogin(Intent intent) throws Exception {
        return (LoginActivity) start(intent).get();
    }

    @Test
    public void leaLoginLogsInClosesTheScreenAndSendsThePushToken_wrongPasswordFails() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        accountManager().performLogout();
        // A push token stored before the login; logging in must then send it to the backend for
        // the new user.
        LeaApp.getInstance().getSharedPreferencesStorage().storeString("firebase-refreshed-token", "push-1");
        LoginActivity login = openLogin();

        type(login, R.id.usernameEditText, "ann@example.com");
        type(login, R.id.passwordEditText, "wrong");
        login.findViewById(R.id.leaLoginButton).performClick();
        // The wrong password shows the failure dialog, leaves the user logged out and keeps the
        // screen open for the retry.
        assertEquals("Login failed.", dialogMessage());
        assertFalse(accountManager().isUserLoggedIn());

        type(login, R.id.passwordEditText, "secret");
        login.findViewById(R.id.leaLoginButton).performClick();
        // The request is asynchronous; a successful login ends by finishing the activity, so wait
        // for that.
        assertTrue(idleUntil(login::isFinishing));
        LoginResponse user = accountManager().getInfoForLoggedUser();
        assertEquals(backend.accounts.user("ann@example.com").endUserId, user.getEndUserId());
        assertEquals("ann@example.com", user.getUsername());
        assertEquals("Ann", user.getFirstName());
        // The token upload follows the login, so wait until the backend holds push-1 for this
        // end-user id.
        assertTrue(idleUntil(() -> "push-1".equals(backend.accounts.firebaseToken(user.getEndUserId()))));
    }

    @Test
    public void registrationFromTheLoginScreenLogsIn_emptyFieldAndTakenEmailAreRefused() throws Exception {
        registerThroughApp("taken@example.com", "secret");
        accountManager().performLogout();
        LoginActivity login = openLogin();
        // This first click switches the screen to the registration form; wait until its e-mail
        // field exists.
        login.findViewById(R.id.createAccount).performClick();
        assertTrue(idleUntil(() -> login.findViewById(R.id.emailEditText) != null));

        type(login, R.id.emailEditText, "bo@example.com");
        // An empty password with an e-mail filled in is refused with the required-fields dialog.
        type(login, R.id.passwordEditText, "");
        login.findViewById(R.id.createAccount).performClick();
        assertEquals("E-mail and password are required.", dialogMessage());

        type(login, R.id.emailEditText, "taken@example.com");
        type(login, R.id.passwordEditText, "pw");
        login.findViewById(R.id.createAccount).performClick();
        // An e-mail that is already registered is refused with its own message.
        assertEquals("An account with this e-mail already exists.", dialogMessage());

        type(login, R.id.emailEditText, "bo@example.com");
        type(login, R.id.firstNameEditText, "Bo");
        // An empty last name is accepted and stored as an empty string.
        type(login, R.id.lastNameEditText, "");
        ((Spinner) login.findViewById(R.id.genderSpinner)).setSelection(1);
        login.findViewById(R.id.createAccount).performClick();
        assertTrue(idleUntil(login::isFinishing));
        AccountEndpoints.User user = backend.accounts.user("bo@example.com");
        assertEquals(user.endUserId, accountManager().getUserId());
        assertEquals("Bo", user.firstName);
        assertEquals("", user.lastName);
        assertEquals("m", accountManager().getInfoForLoggedUser().getGender());
    }

    @Test
    public void forgotPasswordShowsTheServerMessage_unknownEmailShowsTheServerError() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        accountManager().performLogout();
        LoginActivity login = openLogin();
        // This first click opens the reset form; the clicks after it send the typed e-mail.
        login.findViewById(R.id.forgotPassword).performClick();
        assertTrue(idleUntil(() -> login.findViewById(R.id.emailEditText) != null));

        type(login, R.id.emailEditText, "nobody@example.com");
        login.findViewById(R.id.forgotPassword).performClick();
        // An unknown e-mail gets an error naming the e-mail that was given.
        assertEquals("No account with the e-mail nobody@example.com.", dialogMessage());

        type(login, R.id.emailEditText, "ann@example.com");
        login.findViewById(R.id.forgotPassword).performClick();
        // The reset answer arrives asynchronously and is shown as a toast.
        assertTrue(idleUntil(() -> "A link to reset your password was sent to ann@example.com."
                .equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void facebookLoginRegistersFirstThenLogsInTheSameUser_facebookErrorIsShown() throws Exception {
        JSONObject profile = new JSONObject().put("id", "fb-77").put("first_name", "Cy").put("last_name", "Ng")
                .put("email", "cy@example.com").put("gender", "female");

        // The next Facebook login fails; the error is shown as a toast and the screen stays open
        // for the second try.
        LoginManager.getInstance().setNextLoginError(new FacebookException("no network"));
        LoginActivity login = openLogin();
        login.findViewById(R.id.facebook_login_button).performClick();
        assertTrue(idleUntil(() -> "Facebook login failed.".equals(ShadowToast.getTextOfLatestToast())));

        // The profile's id, names, e-mail and gender go to the registered user; female is stored
        // as f.
        LoginManager.getInstance().setNextLoginResult(new LoginResult(new AccessToken("token-1", profile)));
        login.findViewById(R.id.facebook_login_button).performClick();
        assertTrue(idleUntil(login::isFinishing));
        AccountEndpoints.User user = backend.accounts.user("cy@example.com");
        assertEquals("fb-77", user.socialMediaUserId);
        assertEquals("f", user.gender);
        assertEquals(user.endUserId, accountManager().getUserId());

        // Logging out also clears the Facebook access token.
        accountManager().performLogout();
        assertNull(AccessToken.getCurrentAccessToken());
        LoginActivity again = openLogin();
        // this time the user does not share the gender
        profile.remove("gender");
        // The same Facebook id with a new token and no gender logs in the same end-user, and the
        // new token is kept on the logged-in user.
        LoginManager.getInstance().setNextLoginResult(new LoginResult(new AccessToken("token-2", profile)));
        again.findViewById(R.id.facebook_login_button).performClick();
        assertTrue(idleUntil(again::isFinishing));
        assertEquals(user.endUserId, accountManager().getUserId());
        assertEquals("token-2", accountManager().getInfoForLoggedUser().getSocialMediaToken());
    }

    @Test
    public void ticLoginPageEndsInTheSsoCommandWhichLogsInAndClosesTheLoginScreen() throws Exception {
        backend.accounts.addTicAccount("tic@example.com", "tic-pw");
        LoginActivity login = openLogin();
        // The sign-on button shows a web view loading the backend's /tic/login with tenantId=dev
        // and a userId starting with did-.
        login.findViewById(R.id.ticLoginButton).performClick();
        assertTrue(idleUntil(() -> login.findViewById(R.id.web_view) != null));
        WebView webView = login.findViewById(R.id.web_view);
        String pageUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(pageUrl, pageUrl.startsWith("http://127.0.0.1:8089/tic/login?tenantId=dev&userId=did-"));

        // what the page does in a browser: its form posts the credentials, the answer redirects
        assertTrue(read(new URL(pageUrl).openConnection()).contains("<form"));
        // A wrong password gets no redirect, so null.
        assertNull(postTicForm(pageUrl, "tic@example.com", "wrong"));
        String commandUrl = postTicForm(pageUrl, "tic@example.com", "tic-pw");
        // The redirect target is the command URL; handing it to the web view client logs the user
        // in and finishes the screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, commandUrl));

        assertTrue(login.isFinishing());
        assertEquals(backend.accounts.user("tic@example.com").endUserId, accountManager().getUserId());
        // After sign-on the user id carries the tid- prefix, unlike the did- id in the page URL.
        assertTrue(accountManager().getUserId().startsWith("tid-"));
        assertEquals("tic@example.com", accountManager().getInfoForLoggedUser().getUsername());
    }

    @Test
    public void loginRequiredItemOpensAfterLoginActivityReturnsItsResult() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        accountManager().performLogout();
        // Home is launched logged out; Messages needs a login, so clicking it starts LoginActivity
        // for a result.
        Activity home = launch().get();
        clickDrawerItem(home, "Messages");

        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginUtils.LOGIN_REQUEST_CODE, request.requestCode);
        // The login is started from the very intent home sent, so its result can be handed back to
        // home.
        LoginActivity login = startLogin(request.intent);
        type(login, R.id.usernameEditText, "ann@example.com");
        type(login, R.id.passwordEditText, "secret");
        login.findViewById(R.id.leaLoginButton).performClick();
        assertTrue(idleUntil(login::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Handing that result to home opens Messages: its toolbar title and its page from the
        // backend.
        shadowOf(home).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertTrue(idleUntil(() -> "Messages".contentEquals(toolbar.getTitle())));
        WebView webView = home.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/web/messages?"));
    }

    /** Posts the sign-on form; returns where the answer redirects to, or null when it does not. */
    private static String postTicForm(String pageUrl, String email, String password) throws Exception {
        // Resolved against the page URL, so the post goes to /tic/login on the same host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), "/tic/login").openConnection();
        // Redirects are not followed, so a 302's Location header can be read and returned.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Only a 302 counts as success; e.g. a 200 answer returns null.
        String location = connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
        // The body is read even though it is not used, which completes the exchange and closes the
        // stream.
        read(connection);
        return location;
    }

    private static String read(java.net.URLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            // The whole body is read and decoded as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
