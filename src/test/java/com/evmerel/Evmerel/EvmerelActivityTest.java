/*
 * Drives EvmerelActivity end to end under Robolectric. Local servers serve the event lists and
 * data items that each test needs, hear sets what the microphone picks up, and the helpers read
 * which screen shows (by the layout or title present) and which colour is painted. servers starts
 * before every test, while backend starts only in tests that use port 8089. stop finishes every
 * started activity before stopping the servers, and it stops backend only when a test started it.
 * Most tests start through the updated hub's row, as users would; a few build the Intent
 * themselves to test the activity on its own.
 */
package com.evmerel.Evmerel;

import static com.evmerel.Evmerel.EvmerelTestSupport.hear;
import static com.evmerel.Evmerel.EvmerelTestSupport.now;
import static com.evmerel.Evmerel.EvmerelTestSupport.serve;
import static com.evmerel.Evmerel.EvmerelTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.albedor.android.girders.TestServer;
import com.evmerel.Evmerel.FNPLiveController.EvmerelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import stubs.backend.BackendStub;
import stubs.backend.EvmerelServersStub;

@RunWith(RobolectricTestRunner.class)
public class EvmerelActivityTest {
    /**
     * Data item URLs in served events are this prefix plus the name later given to
     * servers.putData, as with show.txt.
     */
    private static final String DATA = "https://static-content.example/appmanager/v1/data/";
    /**
     * One lightshow segment titled Finale whose single sound entry reads show.txt on signal 0. The
     * tests pair it with hear("lightshow 0") and a red line in show.txt.
     */
    private static final String LIGHTSHOW = "\"lightshow\":{\"title\":\"Finale\",\"sound\":[{\"url\":\"" + DATA + "show.txt\",\"signal_id\":0}]}";

    /**
     * Keeps the controller of every activity it starts, so that controllerOf can pause one and
     * stop can end them all.
     */
    private final EvmerelTestSupport support = new EvmerelTestSupport();
    private BackendStub backend;
    private EvmerelServersStub servers;

    @Before
    public void startServers() throws Exception {
        // A fresh set of servers for each test, so that no test sees events or tickets from
        // another.
        servers = EvmerelServersStub.start();
    }

    @After
    public void stop() {
        // finishAll ends each activity and clears the heard signal, so the next test starts with
        // nothing heard.
        support.finishAll();
        servers.stop();
        // Only the tests that call startBackend have a backend to stop.
        if (backend != null) {
            backend.stop();
        }
    }

    private void startBackend() throws Exception {
        backend = BackendStub.start(8089, "0");
    }

    private static void grantMicrophone() {
        // Tests that skip this grant land on the "Microphone access" screen, as
        // refusedMicrophoneAsksAgainAndAGrantRestarts shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** The screen shown: Event, Countdown, Multisector, Age, or the title of a waiting or interaction screen. */
    private static String screen(Activity activity) {
        // The layouts are tried in a fixed order and the first one found wins. Only when none is
        // present is a title read, waitingTitle before interactionTitle, and null comes back if
        // neither exists.
        if (activity.findViewById(R.id.eventLayout) != null) {
            return "Event";
        } else if (activity.findViewById(R.id.countdownLayout) != null) {
            return "Countdown";
        } else if (activity.findViewById(R.id.multisectorLayout) != null) {
            return "Multisector";
        } else if (activity.findViewById(R.id.ageVerificationLayout) != null) {
            return "Age";
        }
        TextView title = activity.findViewById(R.id.waitingTitle);
        if (title == null) {
            title = activity.findViewById(R.id.interactionTitle);
        }
        return title == null ? null : title.getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The colour that FNPView shows. */
    private static int color(Activity activity) {
        View view = activity.findViewById(R.id.eventEvmerelView);
        // Gives 0 when the view is absent or its background is not a plain colour, so a check for
        // 0 means nothing is painted, as after hear("").
        return view != null && view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    /** The lightshow row's Intent without the hub, so that the activity updates the events itself. */
    private static Intent lightshow() {
        // supportedStates holds only Lightshow. missingExtrasFinishTheActivity shows that leaving
        // out this extra or eventGroupSelector finishes the activity.
        return new Intent(RuntimeEnvironment.getApplication(), EvmerelActivity.class).putExtra("appSelector", "demo-app")
                .putExtra("eventGroupSelector", EvmerelTestSupport.GROUP).putExtra("supportedStates", EnumSet.of(EvmerelState.Lightshow));
    }

    @Test
    public void emptyEventListThenUpdateFailure() throws Exception {
        grantMicrophone();
        // An empty list makes the activity show "No event found".
        servers.serveEvents(EvmerelTestSupport.GROUP, "[]");
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("No event found", screen(activity));
        // the group's list now answers with an error
        servers.serveEvents(EvmerelTestSupport.GROUP, null);
        // The retry switches the screen to "Updating events" at once, before the failing answer
        // turns it into "Update failed".
        activity.findViewById(R.id.interactionButton).performClick();
        assertEquals("Updating events", screen(activity));
        assertTrue(waitFor(() -> "Update failed".equals(screen(activity))));

        // an update that ends while the screen is away leaves it as it is
        servers.serveEvents(EvmerelTestSupport.GROUP, "[]");
        activity.findViewById(R.id.interactionButton).performClick();
        // One second of wall time lets the update end. The pause and idle that follow deliver its
        // outcome while the screen is away, and the screen must still read "Updating events".
        Thread.sleep(1000);
        support.controllerOf(activity).pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Updating events", screen(activity));
    }

    @Test
    public void leavingDuringTheFirstUpdateUpdatesAgainOnReturn() throws Exception {
        grantMicrophone();
        servers.serveEvents(EvmerelTestSupport.GROUP, "[]");
        // Started without the hub, so the activity fetches the empty list itself right after it
        // starts.
        EvmerelActivity activity = support.start(lightshow());
        // the event list arrives while the screen is away
        Thread.sleep(1000);
        // The list arrives during the pause; the resume must fetch again and land on "No event
        // found".
        support.controllerOf(activity).pause();
        shadowOf(Looper.getMainLooper()).idle();
        support.controllerOf(activity).resume();
        assertTrue(waitFor(() -> "No event found".equals(screen(activity))));
    }

    @Test
    public void missingDataItemFailsTheUpdateAndARetryFetchesTheEventAgain() throws Exception {
        grantMicrophone();
        // The event started 60 seconds ago, but show.txt is never put, so the update fails.
        serve(servers, -60, 0, LIGHTSHOW);
        EvmerelActivity activity = support.start(lightshow());
        assertTrue(waitFor(() -> "Update failed".equals(screen(activity))));
        // Once the item exists, one retry must fetch the event and its data again and reach the
        // Event screen.
        servers.putData("show.txt", "0 #FFFF0000 - -");
        activity.findViewById(R.id.interactionButton).performClick();
        assertTrue(waitFor(() -> "Event".equals(screen(activity))));
        hear("lightshow 0");
        assertTrue(waitFor(() -> color(activity) == 0xFFFF0000));
    }

    @Test
    public void countdownRunsUntilTheEventStarts() throws Exception {
        grantMicrophone();
        // The event starts 3 seconds from now with a countdown of 0, and show.txt is served with
        // it.
        serve(servers, 3, 0, LIGHTSHOW, "show.txt", "0 #FFFF0000 - -");
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("Countdown", screen(activity));
        assertEquals("Finale", text(activity, R.id.countdownEventTitle));
        // Any of 01, 02 or 03 is accepted, since some time passes between serving the event and
        // reading the field.
        assertTrue(Arrays.asList("01", "02", "03").contains(text(activity, R.id.countdownSecondsValue)));
        // Some 3 seconds later the countdown gives way to the Event screen, well within waitFor's
        // limit.
        assertTrue(waitFor(() -> "Event".equals(screen(activity))));
    }

    @Test
    public void lightshowAndLivePaintTheView() throws Exception {
        grantMicrophone();
        // the servers' own event (stubs/data/evmerel.json)
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("Event", screen(activity));
        assertEquals("Finale", text(activity, R.id.eventTitle));

        hear("lightshow 0");
        assertTrue(waitFor(() -> color(activity) == 0xFFFF0000));
        // While the show paints, the overlay is hidden and the window brightness is forced to 1.0,
        // compared exactly with a delta of 0.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.eventOverlayLayout).getVisibility());
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);

        hear("live 0 1 0 100");
        // Blue and a visible fnpImage must both hold in the same check.
        assertTrue(waitFor(() -> color(activity) == 0xFF0000FF && activity.findViewById(R.id.fnpImage).getVisibility() == View.VISIBLE));

        hear("");
        // An empty signal clears the colour to 0 and brings the overlay back.
        assertTrue(waitFor(() -> color(activity) == 0 && activity.findViewById(R.id.eventOverlayLayout).getVisibility() == View.VISIBLE));
    }

    @Test
    public void fanbingoRoundsFollowThePhaseAndTheirTickets() throws Exception {
        grantMicrophone();
        // the servers' prize draw: round draw-1 has a prize, draw-2 has none left
        servers.setPrizes("draw-2", 0);
        EvmerelActivity activity = support.open("fanbingo");
        assertEquals("Prize draw", text(activity, R.id.eventTitle));
        View image = activity.findViewById(R.id.fnpImage);

        hear("fanbingo 0 1");
        assertTrue(waitFor(() -> color(activity) == 0xFF00FF00));
        // The first round sends exactly one ticket, whose selector and is_winner are checked
        // below.
        assertTrue(waitFor(() -> servers.tickets().size() == 1));
        JsonObject won = servers.tickets().get(0);
        assertEquals("draw-1", won.get("selector").getAsString());
        assertTrue(won.get("is_winner").getAsBoolean());
        hear("fanbingo 0 4");
        assertTrue(waitFor(() -> color(activity) == 0xFFFFFF00));
        // the winner's moment links to the prize
        assertTrue(waitFor(() -> {
            image.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && won.get("winner_url").getAsString().equals(next.getDataString());
        }));

        // the round ends; the next one
        hear("");
        // Between rounds the empty signal must bring the overlay back before the second round is
        // heard.
        assertTrue(waitFor(() -> activity.findViewById(R.id.eventOverlayLayout).getVisibility() == View.VISIBLE));
        hear("fanbingo 1 1");
        assertTrue(waitFor(() -> color(activity) == 0xFF00FF00 && servers.tickets().size() == 2));
        assertFalse(servers.tickets().get(1).get("is_winner").getAsBoolean());
        hear("fanbingo 1 4");
        assertTrue(waitFor(() -> color(activity) == 0xFFFFFF00));
        image.performClick();
        // The losing round's image starts nothing when clicked.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void soundlessFanbingoFollowsTheTokenFile() throws Exception {
        // the servers' prize draw without sound; no microphone needed. While the token file can't
        // be had, the screen waits
        EvmerelActivity activity = support.open("sl_fanbingo");
        assertEquals("Connecting to the show", screen(activity));
        startBackend();
        // Three epoch-second times, 2, 30 and 60 seconds from now.
        backend.evmerel.scheduleDraw(now() + 2, now() + 30, now() + 60);
        // the next poll, 5 s on, gets the token
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(waitFor(() -> "Countdown".equals(screen(activity))));
        assertTrue(waitFor(() -> color(activity) == 0xFF00FFFF));
        assertEquals(activity.getString(R.string.evmerel_event_network_screen_message), text(activity, R.id.eventMessage));

        // leaving the screen (its ticket taken) also stops the update due when the draw ends
        assertTrue(waitFor(() -> servers.tickets().size() == 1));
        // The shared controller is taken before the pause so that its state can be read after the
        // screen has left.
        FNPLiveController live = FNPNetworkLiveController.sharedInstance();
        support.controllerOf(activity).pause();
        // Sixty seconds of looper time run past the scheduled end while the screen is paused. The
        // state must then be Undefined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(EvmerelState.Undefined, live.getState());
    }

    @Test
    public void soundlessFanbingoWithoutAServerClock() throws Exception {
        // a token server whose reply has no Date header
        String token = "{\"start\":" + (now() + 2) + ",\"picking\":" + (now() + 30) + ",\"end\":" + (now() + 60) + "}";
        // The try closes the token server once the cyan check is done.
        try (TestServer tokens = new TestServer(request -> new TestServer.Reply(200, token.getBytes()))) {
            serve(servers, -60, 0, "\"fanbingo\":{\"title\":\"Prize draw\",\"soundless\":[{\"url\":\"" + DATA + "draw-soundless.txt\","
                    + "\"url_soundless_file\":\"" + tokens.url("/token") + "\",\"selector\":\"draw-sl\",\"ticket_delay\":0,\"picking_duration\":4}]}");
            EvmerelActivity activity = support.open("sl_fanbingo");
            assertTrue(waitFor(() -> color(activity) == 0xFF00FFFF));
        }
    }

    @Test
    public void multisectorPickerElseSectorFromIntent() throws Exception {
        startBackend();
        grantMicrophone();
        serve(servers, -60, 0, "\"lightshow\":{\"title\":\"Finale\",\"multisector\":true,\"sound\":[{\"url\":\"" + DATA + "a.txt\",\"signal_id\":0},"
                + "{\"url\":\"" + DATA + "b.txt\",\"signal_id\":1}]},"
                + "\"multisector\":{\"support_url\":\"http://127.0.0.1:8089/evmerel/online\",\"mapping\":{\"A\":0,\"B\":1}}",
                "a.txt", "0 #FFFF0000 - -", "b.txt", "0 #FF00FF00 - -");
        // Going through the updated hub loads the multisector mapping into the event cache. The
        // tapped Intent has no sector, so the picker shows.
        Intent intent = EvmerelTestSupport.tap(support.updatedHub(), "lightshow");
        EvmerelActivity activity = support.start(intent);
        assertEquals("Multisector", screen(activity));

        activity.findViewById(R.id.multisectorSupportMessage).performClick();
        assertTrue(waitFor(() -> activity.findViewById(R.id.webView) != null
                && "http://127.0.0.1:8089/evmerel/online".equals(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl())));
        // Pops the web view fragment to return to the picker.
        activity.getFragmentManager().popBackStackImmediate();

        // Submitting the picker as it stands plays a.txt, whose red the next checks wait for.
        activity.findViewById(R.id.multisectorSubmitButton).performClick();
        assertEquals("Event", screen(activity));
        hear("lightshow 0");
        assertTrue(waitFor(() -> color(activity) == 0xFFFF0000));
        // The first activity is ended fully before the same Intent starts a second one.
        support.controllerOf(activity).pause().stop().destroy();

        // With a sector in the Intent, the picker is skipped and the Event screen shows at once.
        intent.putExtra("sector", "B");
        EvmerelActivity withSector = support.start(intent);
        assertEquals("Event", screen(withSector));
        // sector B's show plays, and B is the sector that tickets are sent with
        assertTrue(waitFor(() -> color(withSector) == 0xFF00FF00));
        assertEquals("B", FNPEventController.sharedInstance().multisectorKey);
    }

    @Test
    public void ageGateRefusesTheTooYoungAndLetsAdultsIn() throws Exception {
        startBackend();
        grantMicrophone();
        serve(servers, -60, 0, "\"lightshow\":{\"title\":\"Finale\",\"minimum_age\":18,\"minimum_age_url\":\"http://127.0.0.1:8089/evmerel/online\","
                + "\"sound\":[{\"url\":\"" + DATA + "show.txt\",\"signal_id\":0}]}", "show.txt", "0 #FFFF0000 - -");
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("Age", screen(activity));
        // The message carries the segment's minimum_age of 18.
        assertTrue(text(activity, R.id.ageVerificationMessage).contains("at least 18 years"));

        activity.findViewById(R.id.ageVerificationTermsButton).performClick();
        assertTrue(waitFor(() -> activity.findViewById(R.id.webView) != null
                && "http://127.0.0.1:8089/evmerel/online".equals(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl())));
        activity.getFragmentManager().popBackStackImmediate();

        DatePicker picker = activity.findViewById(R.id.ageVerificationPickerView);
        // January 1 ten years ago makes the user 10, under the minimum of 18. The submit brings up
        // the refusal dialog and leaves the Age screen.
        picker.updateDate(Calendar.getInstance().get(Calendar.YEAR) - 10, 0, 1);
        activity.findViewById(R.id.ageVerificationSubmitButton).performClick();
        assertEquals(activity.getString(R.string.evmerel_age_verification_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Age", screen(activity));

        // 30 years old tomorrow
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // One day is added after subtracting 30 years, so the 30th birthday is still a day away.
        // The age stored must therefore be 29, not 30.
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        activity.findViewById(R.id.ageVerificationSubmitButton).performClick();
        assertEquals("Event", screen(activity));
        // The accepted age is kept in shared preferences under userAge; 0 is only the default for
        // a missing key.
        assertEquals(29, activity.getSharedPreferences("com.evmerel.Evmerel", 0).getInt("userAge", 0));
    }

    @Test
    public void momentLinksOpenBrowserWebViewAndWallet() throws Exception {
        startBackend();
        HttpsServer front = EvmerelTestSupport.httpsFront();
        String host = "127.0.0.1:" + front.getAddress().getPort();
        try {
            grantMicrophone();
            // Four moments with colours FF000001 to FF000004, each linking through a different
            // scheme: ext, http, int and pass.
            serve(servers, -60, 0, LIGHTSHOW, "show.txt", "1 #FF000001 - ext://" + host + "/evmerel/online\n"
                    + "2 #FF000002 - http://127.0.0.1:8089/evmerel/online\n"
                    + "3 #FF000003 - int://" + host + "/evmerel/online\n"
                    + "4 #FF000004 - pass://" + host + "/evmerel/pass/prize.pkpass\n");
            EvmerelActivity activity = support.open("lightshow");
            View image = activity.findViewById(R.id.fnpImage);

            // Each signal below selects the moment whose colour the following check waits for.
            hear("live 0 0 0 1");
            assertTrue(waitFor(() -> color(activity) == 0xFF000001));
            image.performClick();
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://" + host + "/evmerel/online", browser.getDataString());

            hear("live 0 0 0 2");
            assertTrue(waitFor(() -> color(activity) == 0xFF000002));
            image.performClick();
            assertEquals("http://127.0.0.1:8089/evmerel/online", shadowOf(activity).getNextStartedActivity().getDataString());
            // A plain http link starts an Intent with its URL unchanged and leaves the wallet
            // button hidden.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.fnpWalletButton).getVisibility());

            hear("live 0 0 0 3");
            assertTrue(waitFor(() -> color(activity) == 0xFF000003));
            image.performClick();
            assertTrue(waitFor(() -> activity.findViewById(R.id.webView) != null
                    && ("https://" + host + "/evmerel/online").equals(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl())));
            activity.getFragmentManager().popBackStackImmediate();

            hear("live 0 0 0 4");
            assertTrue(waitFor(() -> activity.findViewById(R.id.fnpWalletButton).getVisibility() == View.VISIBLE));
            activity.findViewById(R.id.fnpWalletButton).performClick();
            activity.getFragmentManager().executePendingTransactions();
            assertEquals(activity.getString(R.string.evmerel_wallet_screen_title), text(activity, R.id.waitingTitle));
            // no app takes the pass, so the wallet screen fetches its image (https) and previews it
            assertTrue(waitFor(() -> activity.findViewById(R.id.walletPreviewImageView) != null));
            ImageView preview = activity.findViewById(R.id.walletPreviewImageView);
            // The preview holds the bitmap decoded from the image fetched through the front.
            assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

            activity.findViewById(R.id.walletPreviewSaveButton).performClick();
            // saving asks for storage access first
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The storage request shows up as a started Intent whose
            // EXTRA_REQUEST_PERMISSIONS_NAMES holds WRITE_EXTERNAL_STORAGE.
            assertArrayEquals(storage, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // The grant is delivered straight to the fragment tagged "Wallet Preview", which then
            // saves the image.
            activity.getFragmentManager().findFragmentByTag("Wallet Preview").onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallet/prize.png");
            // The saved picture must have the same bytes as prize.png in the files directory, and
            // its path must be handed to the media scanner.
            assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "prize.png").toPath()), Files.readAllBytes(saved.toPath()));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
        } finally {
            // stop(0) closes the front at once, and the cast executor is the cached pool set in
            // httpsFront, shut down so that its threads end.
            front.stop(0);
            ((ExecutorService) front.getExecutor()).shutdown();
        }
    }

    @Test
    public void demoModeShowsEveryScreenAndSurvivesAResume() throws Exception {
        // Demo mode needs no event group and no supported states, yet the activity does not
        // finish.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvmerelActivity.class)
                .putExtra("appSelector", "demo-app").putExtra("demoMode", true);
        EvmerelActivity activity = support.start(intent);
        List<String> screens = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // The first sample is taken at once and each later one after 5 more seconds, giving 11
            // samples from 0 to 50 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? 0 : 5000));
            screens.add(screen(activity));
            if (i == 0) {
                assertEquals("Demo Mode", text(activity, R.id.countdownEventTitle));
            }
            // On the location screen the button must request ACCESS_FINE_LOCATION.
            if ("Location access".equals(screen(activity))) {
                activity.findViewById(R.id.interactionButton).performClick();
                assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            }
        }
        // Countdown appears twice, so the first screen lasts for at least two samples.
        assertEquals(Arrays.asList("Countdown", "Countdown", "Event", "Updating events", "Connecting to the show", "Update failed",
                "No event found", "Microphone access", "Location access", "Multisector", "Age"), screens);

        // After the pause and resume plus 5 seconds, the screen reads Countdown, which the list
        // shows only at the start. The later pause must keep it there for 50 seconds.
        support.controllerOf(activity).pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        support.controllerOf(activity).pause();
        // the demo's remaining screens stay away while paused
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("Countdown", screen(activity));
    }

    @Test
    public void refusedMicrophoneAsksAgainAndAGrantRestarts() throws Exception {
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("Microphone access", screen(activity));
        activity.findViewById(R.id.interactionButton).performClick();
        String[] microphone = {Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(microphone, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial keeps the activity open on the same screen.
        activity.onRequestPermissionsResult(0, microphone, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        assertEquals("Microphone access", screen(activity));

        grantMicrophone();
        // A grant finishes this activity and starts a new one, and the restarted one reaches the
        // Event screen.
        activity.onRequestPermissionsResult(0, microphone, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        EvmerelActivity again = support.start(shadowOf(activity).getNextStartedActivity());
        assertEquals("Event", screen(again));
    }

    @Test
    public void deniedMicrophoneShowsItsScreen() throws Exception {
        grantMicrophone();
        EvmerelActivity activity = support.open("lightshow");
        assertEquals("Event", screen(activity));
        // A "denied" signal brings back the microphone screen even though the permission is
        // granted.
        hear("denied");
        assertTrue(waitFor(() -> "Microphone access".equals(screen(activity))));
    }

    @Test
    public void missingExtrasFinishTheActivity() throws Exception {
        Intent none = new Intent(RuntimeEnvironment.getApplication(), EvmerelActivity.class);
        // Each Intent below lacks an extra that the checks require, and each start must finish the
        // activity.
        assertTrue(support.start(none).isFinishing());
        Intent noStates = new Intent(none).putExtra("appSelector", "demo-app").putExtra("eventGroupSelector", EvmerelTestSupport.GROUP);
        assertTrue(support.start(noStates).isFinishing());
        Intent noGroup = new Intent(none).putExtra("appSelector", "demo-app").putExtra("supportedStates", EnumSet.of(EvmerelState.Lightshow));
        assertTrue(support.start(noGroup).isFinishing());
        // Adding an eventFileID to the Intent without a group still finishes the activity.
        Intent missingFile = new Intent(noGroup).putExtra("eventFileID", 0x7f0fffff);
        assertTrue(support.start(missingFile).isFinishing());
    }
}
