/*
 * Robolectric tests of how the home activity's web view treats URLs. Command URLs, on the local
 * server or the liveeventapp scheme, are taken over and turned into native actions. Allowed server
 * pages load normally, and other links prompt to open a browser. navigate returns whether a URL
 * was taken over. The @Before launches home and waits for its toolbar title so commands reach a
 * ready page. The last tests follow the page's file input through a camera permission request, a
 * gallery-or-camera choice dialog and activity results, counting the chooser callback's answers in
 * fields.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.navigate;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.settings.SettingsFragment;
import com.albedor.liveeventapp.android.feature.web_app.image.ImageActivity;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.thefinestartist.ytpa.YouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class WebPageCommandsTest extends BackendTest {
    /**
     * Shared prefix; the command name and its parameters are appended.
     */
    static final String COMMAND = "http://127.0.0.1:8089/command?commandName=";
    private ActivityController<? extends Activity> controller;
    private HomeActivity home;

    @Before
    public void startHome() throws Exception {
        controller = launch();
        home = (HomeActivity) controller.get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        idleUntil(() -> "Line-up".contentEquals(toolbar.getTitle()));
    }

    /**
     * Form encoding: a space becomes "+", "&" becomes %26 and "%" becomes %25.
     */
    static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    @Test
    public void pageSetsTitleSpinnerMessageAndDrawerItem() throws Exception {
        assertTrue(navigate(home, COMMAND + "setActionBarTitle&title=" + enc("Friday stage")));
        assertEquals("Friday stage", ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());

        View spinner = home.getCurrentFragment().getView().findViewById(R.id.progressBar);
        // The custom scheme reaches the same command handling as the server's command URL.
        assertTrue(navigate(home, "liveeventapp://command?commandName=showSpinner&isActive=true"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(navigate(home, COMMAND + "showSpinner&isActive=false"));
        assertEquals(View.GONE, spinner.getVisibility());

        // the message comes encoded twice
        assertTrue(navigate(home, COMMAND + "showMessage&msg=" + enc(enc("Doors open at 18:00 & more"))));
        assertEquals("Doors open at 18:00 & more", ShadowToast.getTextOfLatestToast());
        // one encoded only once, and none at all
        assertTrue(navigate(home, COMMAND + "showMessage&msg=" + enc("Sold 100%")));
        assertEquals("Sold 100%", ShadowToast.getTextOfLatestToast());
        assertTrue(navigate(home, COMMAND + "showMessage"));

        // an unknown command is not taken over: the web view goes on as usual
        assertFalse(navigate(home, COMMAND + "noSuchCommand"));

        assertTrue(navigate(home, COMMAND + "changeNavigationDrawerSelectedItem&itemId=settings"));
        // The drawer change is a fragment transaction, so it is run before the fragment is
        // checked.
        home.getFragmentManager().executePendingTransactions();
        assertTrue(home.getCurrentFragment() instanceof SettingsFragment);
        assertEquals("settings", home.getSelectedItemName());
    }

    @Test
    public void pageOpensImageVideoAndFacebookShare() throws Exception {
        assertTrue(navigate(home, COMMAND + "openImage&imageUrl=" + enc("img/stage.jpg") + "&title=Stage"));
        Intent image = shadowOf(home).getNextStartedActivity();
        Activity imageActivity = start(image).get();
        assertTrue(imageActivity instanceof ImageActivity);
        assertEquals("Stage", ((Toolbar) imageActivity.findViewById(R.id.toolbar)).getTitle().toString());
        // The relative image path is resolved against the server's web/ path.
        assertEquals("http://127.0.0.1:8089/web/img/stage.jpg",
                shadowOf((WebView) imageActivity.findViewById(R.id.web_view)).getLastLoadedUrl());

        assertTrue(navigate(home, COMMAND + "openVideo&p=" + enc("https://www.youtube.com/watch?v=dQw4w9WgXcQ")));
        Activity player = start(shadowOf(home).getNextStartedActivity()).get();
        assertTrue(player instanceof YouTubePlayerActivity);
        // The player's content holds a TextView showing the URL it was given.
        TextView shown = (TextView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", shown.getText().toString());
        // the page's next navigation (to the video) is dropped without the browser prompt
        assertTrue(navigate(home, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        String link = "link=" + enc("artists/7?title=Band X");
        // The payload is Base64 of "link=<encoded link>", URL-encoded again because Base64.DEFAULT
        // output can hold "+", "/", "=" and a trailing line break.
        assertTrue(navigate(home, COMMAND + "shareWithFacebook&p=" + enc(Base64.encodeToString(link.getBytes(), Base64.DEFAULT))));
        List<?> shared = ShareDialog.getShownContent(home);
        // The share from this command is the last content shown.
        ShareLinkContent content = (ShareLinkContent) shared.get(shared.size() - 1);
        assertEquals("Band X", content.getContentTitle());
        // The title comes from the link's title parameter, and the link resolves against web/ with
        // its encoding undone.
        assertEquals(Uri.parse("http://127.0.0.1:8089/web/artists/7?title=Band X"), content.getContentUrl());
    }

    @Test
    public void linkOutsideAllowedUrlsAsksToOpenBrowser() throws Exception {
        // Both server paths are allowed, so the web view loads them itself and no dialog appears.
        assertFalse(navigate(home, "http://127.0.0.1:8089/web/artists/7"));
        assertFalse(navigate(home, "http://127.0.0.1:8089/kps/pay"));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());

        // An outside link is taken over and a confirmation dialog is shown.
        assertTrue(navigate(home, "https://tickets.example.org/buy"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_openLinkInBrowser), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example.org/buy", browser.getDataString());
    }

    @Test
    public void messageBoardReportNeedsLoginThenReturnsToReport() throws Exception {
        String report = "http://127.0.0.1:8089/web/spotting/addreport?spot=3";
        assertTrue(navigate(home, report));
        // The report page needs a login, so navigation is taken over and LoginActivity is started
        // for a result.
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(LoginUtils.LOGIN_REQUEST_CODE, login.requestCode);

        // the user has logged in and LoginActivity returns
        controller.pause();
        shadowOf(home).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        // After login the page that asked for it is loaded again.
        assertEquals(report, shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /**
     * uploaded keeps the last URIs handed to the chooser callback and stays null when it only got
     * null; answers counts callback calls, which the tests expect to rise by exactly one per
     * request.
     */
    private Uri[] uploaded;
    private int answers;

    /** The page's file input, as the web view hands it to the app. */
    private void pageAsksForFile() {
        WebView webView = home.findViewById(R.id.web_view);
        // The chooser parameters are null; the callback only records what the app answers.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> {
            answers++;
            uploaded = uris;
        }, null);
    }

    private void answerCameraPermission(int result) {
        // Checks the pending request asks for the camera before answering it with the given
        // result.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        home.onRequestPermissionsResult(2221, new String[]{Manifest.permission.CAMERA}, new int[]{result});
    }

    @Test
    public void pageUploadsImageFromGalleryOrCamera() throws Exception {
        // the camera permission is asked for first
        pageAsksForFile();
        // Granted before the answer so later permission checks in the app see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraPermission(PackageManager.PERMISSION_GRANTED);
        // Item 0 is the gallery, as the ACTION_PICK intent shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult gallery = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/5");
        shadowOf(home).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, uploaded[0]);

        // with the permission given, the choice (gallery or camera) comes at once; the camera's
        // file:// output can't be started under Robolectric (MediaStore.scanFile)
        pageAsksForFile();
        // No second permission request: the new choice dialog is added straight to the shown ones.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void uploadWithoutCameraPermissionSendsNothing() throws Exception {
        pageAsksForFile();
        answerCameraPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("You cannot upload photos", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        // A denial still answers the page once, with no files.
        assertEquals(1, answers);
        assertNull(uploaded);
    }

    @Test
    public void closedChoiceOrCancelledPickAnswersPageWithNoFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pageAsksForFile();
        // Closing the choice with the negative button, or cancelling it below, also answers the
        // page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers);
        pageAsksForFile();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers);

        pageAsksForFile();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A cancelled gallery pick answers the page without a file.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, answers);
        // the camera returns without a photo
        pageAsksForFile();
        // The result is delivered to the current fragment directly, since the camera intent is
        // never started here.
        home.getCurrentFragment().onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertEquals(4, answers);
        // None of the four answers carried a file.
        assertNull(uploaded);
    }
}
