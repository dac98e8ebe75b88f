/*
 * Exercises the cashless payment feature end to end through the UI and the backend from
 * BackendTest. Tests sign a user in by writing preference keys, open the Cashless drawer item once
 * the server menu has loaded, and walk through card listing, registration by chip id or QR scan,
 * top-up by typed or scanned number, KPS payment, transaction history, blocking, reimbursement and
 * retry of failed top-ups. The KPS page is paid over real HTTP by reading its form and following
 * its redirect by hand. Callback-based PaymentManager calls are turned into plain return values by
 * await, which polls with idleUntil. Dialog and toast checks rely on Robolectric keeping the
 * latest AlertDialog and Toast, so each check reads whatever was shown last.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import static com.albedor.liveeventapp.android.AccountTestSupport.clickDrawerItem;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.card_registration.PaymentCardRegistrationActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.FailedTransactionsStorage;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedKpsModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.failed_transactions.model.FailedPaymitModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsWebViewActivity;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsOrderResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardsResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;
import com.albedor.liveeventapp.android.feature.login.LoginActivity;
import com.google.common.util.concurrent.FutureCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zbar.ZBarScannerView;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class CashlessPaymentTest extends BackendTest {
    /**
     * The card number that the backend's KPS page is expected to accept; the declined test uses a
     * number differing only in the last digit.
     */
    private static final String GOOD_CREDIT_CARD = "4111111111111111";

    @Test
    public void loggedInUserSeesCardsAndTheirActions() throws Exception {
        // Signs in before launching, so the app starts with this user's cards.
        login("lea-anna");
        ListView cards = cardList(openCashless());
        // Asks the adapter for a fresh row view at position 0, the active card, without it being
        // attached to the list.
        View active = cards.getAdapter().getView(0, null, cards);
        assertEquals("Festival card", text(active, R.id.card_title));
        assertEquals("1000001", text(active, R.id.card_item_number));
        assertEquals("35.5", text(active, R.id.card_amount));
        assertEquals("10.08.2017 - 18:02:11", text(active, R.id.card_date_time));
        assertEquals(View.GONE, active.findViewById(R.id.card_blocked).getVisibility());
        // Clicking the card container expands the extra actions of that row.
        active.findViewById(R.id.card_container).performClick();
        assertEquals(View.VISIBLE, active.findViewById(R.id.extra_actions_container).getVisibility());
        // Position 1 is a blocked card: its blocked label shows and its block and recharge actions
        // are hidden.
        View blocked = cards.getAdapter().getView(1, null, cards);
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.card_blocked).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.block_card).getVisibility());
        assertEquals(View.GONE, blocked.findViewById(R.id.recharge_credit).getVisibility());
    }

    @Test
    public void loggedOutUserIsOfferedLogin() throws Exception {
        Activity home = openCashless();
        // The login offer appears only after the cashless screen has loaded, so it is polled for.
        assertTrue(idleUntil(() -> home.findViewById(R.id.register_or_login) != null));
        home.findViewById(R.id.register_or_login).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void registerCardByChipId() throws Exception {
        login("lea-anna");
        Activity home = openCashless();
        ListView cards = cardList(home);
        // The last adapter position is the footer row, which holds the register-card button.
        View footer = cards.getAdapter().getView(cards.getAdapter().getCount() - 1, null, cards);
        footer.findViewById(R.id.register_card).performClick();
        Activity registration = start(nextStarted(home)).get();
        assertTrue(idleUntil(() -> registration.findViewById(R.id.card_number) != null));
        // The chip id is typed with spaces, as it appears on the card.
        setText(registration, R.id.card_number, "04A2 24B1 C35E 82");
        registration.findViewById(R.id.continue_to_card_registration).performClick();
        assertTrue(idleUntil(() -> registration.findViewById(R.id.card_security_number) != null));
        setText(registration, R.id.card_security_number, "1000003");
        setText(registration, R.id.card_description, "Camping card");
        registration.findViewById(R.id.register_card).performClick();
        // The registration screen finishes on success, and the toast shows OK.
        assertTrue(idleUntil(registration::isFinishing));
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerCardByQrScanRefusesARegisteredCard() throws Exception {
        login("lea-anna");
        Activity registration = start(new Intent(RuntimeEnvironment.getApplication(),
                PaymentCardRegistrationActivity.class)).get();
        assertTrue(idleUntil(() -> registration.findViewById(R.id.scan_card) != null));
        registration.findViewById(R.id.scan_card).performClick();
        // The scan button starts the scanner for a result, and forResult keeps the request intent
        // so the result can be delivered back to registration later.
        ShadowActivity.IntentForResult forResult = shadowOf(registration).getNextStartedActivityForResult();
        ActivityController<Activity> scannerController = startScanner(forResult.intent);
        Activity scanner = scannerController.get();

        // 1000001 is the card already listed for lea-anna, so scanning it yields the missing_info
        // error instead of closing the scanner.
        scanAndConfirm(scanner, "HTTPS://APAY.CH/?b=1000001");
        assertTrue(idleUntil(() -> scanner.getString(R.string.missing_info).equals(errorMessage())));

        // The scanner is paused and resumed before the second scan.
        scannerController.pause().resume();
        // 1000004 is not yet registered, so the scanner finishes with RESULT_OK.
        scanAndConfirm(scanner, "HTTPS://APAY.CH/?b=1000004");
        assertTrue(idleUntil(scanner::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Passes the scanner's result intent to the registration screen, as the system would
        // through onActivityResult.
        shadowOf(registration).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertTrue(idleUntil(() -> registration.findViewById(R.id.card_security_number) != null));
        setText(registration, R.id.card_security_number, "1000004");
        registration.findViewById(R.id.register_card).performClick();
        assertTrue(idleUntil(registration::isFinishing));
    }

    @Test
    public void registrationScreenActsOnlyOnItself() throws Exception {
        login("lea-anna");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentCardRegistrationActivity.class);
        // Two instances of the same screen are started from one intent.
        Activity first = start(intent).get();
        ActivityController<Activity> second = start(intent);
        assertTrue(idleUntil(() -> second.get().findViewById(R.id.card_number) != null));
        // the user leaves the second screen while its card check runs, and the check fails
        setText(second.get(), R.id.card_number, "999");
        second.get().findViewById(R.id.continue_to_card_registration).performClick();
        // Destroying before any idling means the failing check answers after the second screen is
        // gone; the first screen must still go on to the security number step.
        second.pause().stop().destroy();
        setText(first, R.id.card_number, "04A2 24B1 C35E 82");
        first.findViewById(R.id.continue_to_card_registration).performClick();
        assertTrue(idleUntil(() -> first.findViewById(R.id.card_security_number) != null));
    }

    @Test
    public void topUpByTypedCardNumberOrUnknownNumber() throws Exception {
        // Nobody is signed in, so the cashless screen offers a card number field instead of a card
        // list.
        Activity home = openCashless();
        assertTrue(idleUntil(() -> home.findViewById(R.id.card_number) != null));
        setText(home, R.id.card_number, "999");
        home.findViewById(R.id.continue_to_card_registration).performClick();
        // Errors come as the message of an AlertDialog, which errorMessage reads.
        assertTrue(idleUntil(() -> "Unknown card".equals(errorMessage())));

        setText(home, R.id.card_number, "1000003");
        home.findViewById(R.id.continue_to_card_registration).performClick();
        Intent topUp = nextStarted(home);
        assertEquals(TopUpCardActivity.class.getName(), topUp.getComponent().getClassName());
        // The top-up screen receives the chosen card as the serializable extra selected-card.
        assertEquals("1000003", ((RegisteredCardModel) topUp.getSerializableExtra("selected-card")).getId().getCardSerialNumber());
    }

    @Test
    public void topUpByScanAfterAnInvalidCode() throws Exception {
        Activity home = openCashless();
        assertTrue(idleUntil(() -> home.findViewById(R.id.scan_card) != null));
        home.findViewById(R.id.scan_card).performClick();
        ActivityController<Activity> scannerController = startScanner(nextStarted(home));
        Activity scanner = scannerController.get();
        ZBarScannerView scannerView = scanner.findViewById(R.id.scanner_view);
        // The scanner view accepts this lowercase code, but the app answers with invalid_qr_code;
        // the uppercase form of the same code is accepted next.
        assertTrue(scannerView.scan("https://apay.ch/?b=1000003"));
        assertTrue(idleUntil(() -> scanner.getString(R.string.invalid_qr_code).equals(errorMessage())));

        scanAndConfirm(scanner, "HTTPS://APAY.CH/?b=1000003");
        Intent topUp = nextStarted(scanner);
        assertEquals(TopUpCardActivity.class.getName(), topUp.getComponent().getClassName());
        // Card 1000003 shows a balance of 0.0.
        assertEquals("0.0", start(topUp).get().<TextView>findViewById(R.id.card_amount).getText().toString());
    }

    @Test
    public void topUpThroughKpsShowsResultAndOffersRegistration() throws Exception {
        Activity topUp = topUpScreen("1000003");
        // An amount of 0 is refused with Enter valid amount, and 201 with the card_limit message;
        // 20 then passes.
        setText(topUp, R.id.top_up_amount, "0");
        topUp.findViewById(R.id.payment_kps_button).performClick();
        assertEquals("Enter valid amount", ShadowToast.getTextOfLatestToast());
        setText(topUp, R.id.top_up_amount, "201");
        topUp.findViewById(R.id.payment_kps_button).performClick();
        assertEquals(topUp.getString(R.string.card_limit), ShadowToast.getTextOfLatestToast());

        setText(topUp, R.id.top_up_amount, "20");
        topUp.findViewById(R.id.payment_kps_button).performClick();
        payInKpsWebView(topUp, GOOD_CREDIT_CARD);
        Activity result = start(nextStarted(topUp)).get();
        // The top-up screen finishes once it has started the result screen.
        assertTrue(topUp.isFinishing());

        ListView list = result.findViewById(R.id.top_up_list);
        // Rows in order: the top-up with +, the card deposit with -, then a footer with the new
        // balance.
        View topUpRow = list.getAdapter().getView(0, null, list);
        assertEquals("+", text(topUpRow, R.id.amount_sign));
        assertEquals("20.0", text(topUpRow, R.id.top_up_card_amount));
        View depositRow = list.getAdapter().getView(1, null, list);
        assertEquals("-", text(depositRow, R.id.amount_sign));
        assertEquals("Card deposit", text(depositRow, R.id.top_up_description));
        View footer = list.getAdapter().getView(2, null, list);
        // From the 0.0 balance this card showed earlier, 20.0 in and 15.0 after means the deposit
        // row stands for 5.0.
        assertEquals("15.0", text(footer, R.id.card_amount));
        assertEquals(View.VISIBLE, footer.findViewById(R.id.register_card_parent).getVisibility());
        footer.findViewById(R.id.register_card).performClick();
        assertEquals(PaymentCardRegistrationActivity.class.getName(), nextStarted(result).getComponent().getClassName());
        // The footer's back button closes the result screen.
        footer.findViewById(R.id.go_back_to_cashless).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void declinedKpsPaymentReportsFailedTransfer() throws Exception {
        Activity topUp = topUpScreen("1000003");
        setText(topUp, R.id.top_up_amount, "20");
        topUp.findViewById(R.id.payment_kps_button).performClick();
        // A card number the KPS page declines, so the payment fails.
        payInKpsWebView(topUp, "4111111111111112");
        assertTrue(idleUntil(() -> "Money transfer failed".equals(ShadowToast.getTextOfLatestToast())));
        // After a failure the top-up screen stays open for another try.
        assertFalse(topUp.isFinishing());
        // the pending amount is released: the whole limit can be used again
        setText(topUp, R.id.top_up_amount, "200");
        topUp.findViewById(R.id.payment_kps_button).performClick();
        assertEquals(KpsWebViewActivity.class.getName(), nextStarted(topUp).getComponent().getClassName());
    }

    @Test
    public void transactionsByDayCollapseToThree() throws Exception {
        login("lea-anna");
        Activity home = openCashless();
        ListView cards = cardList(home);
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.view_transactions).performClick();
        Activity transactions = start(nextStarted(home)).get();
        ExpandableListView list = transactions.findViewById(R.id.expandable_list_view);
        ExpandableListAdapter days = list.getExpandableListAdapter();
        // The day groups load asynchronously, so the count is polled.
        assertTrue(idleUntil(() -> days.getGroupCount() == 2));
        assertEquals("2017-08-10", text(days.getGroupView(0, true, null, list), R.id.transaction_date));
        assertEquals(2, days.getChildrenCount(0));
        // The second day is collapsed to 3 entries, while a click on its header shows 5.
        assertEquals(3, days.getChildrenCount(1));
        View purchase = days.getChildView(0, 1, false, null, list);
        assertEquals("19:15", text(purchase, R.id.transaction_time));
        assertEquals("Camping shop", text(purchase, R.id.transaction_location));

        // Converts the packed position of group 1 to its flat list position, which
        // performItemClick needs to click the header.
        int secondDay = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        // Each header click toggles the day: the first shows all 5 entries, the second collapses
        // back to 3.
        list.performItemClick(null, secondDay, 0);
        assertEquals(5, days.getChildrenCount(1));
        list.performItemClick(null, secondDay, 0);
        assertEquals(3, days.getChildrenCount(1));
    }

    @Test
    public void blockCardOnlyAfterTheCheckbox() throws Exception {
        login("lea-anna");
        Activity home = openCashless();
        ListView cards = cardList(home);
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.block_card).performClick();
        Activity block = start(nextStarted(home)).get();
        View confirm = block.findViewById(R.id.confirm_block);
        // Confirm stays disabled until the checkbox is ticked.
        assertFalse(confirm.isEnabled());
        block.findViewById(R.id.confirm_block_checkbox).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertTrue(idleUntil(block::isFinishing));
        // Asks the server directly, so the check covers the stored status, not just the screen.
        RegisteredCardsResponse after = await(LeaApp.getInstance().getPaymentManager()::getRegisteredCards);
        assertEquals("BLOCKED", after.getRegisteredCards().get(0).getCardStatus());
    }

    @Test
    public void reclaimCreditNeedsAllFields() throws Exception {
        login("lea-anna");
        Activity home = openCashless();
        ListView cards = cardList(home);
        cards.getAdapter().getView(0, null, cards).findViewById(R.id.reclaim_credit).performClick();
        Activity reclaim = start(nextStarted(home)).get();
        // Submitting with empty fields shows missing_info and keeps the screen open.
        reclaim.findViewById(R.id.submit_reimbursement).performClick();
        assertEquals(reclaim.getString(R.string.missing_info), ShadowToast.getTextOfLatestToast());
        setText(reclaim, R.id.reimburse_firstname, "Anna");
        setText(reclaim, R.id.reimburse_lastname, "Muster");
        setText(reclaim, R.id.reimburse_iban, "CH9300762011623852957");
        reclaim.findViewById(R.id.submit_reimbursement).performClick();
        assertTrue(idleUntil(reclaim::isFinishing));
        // The amount equals the 35.5 balance shown for the active card in the card list test.
        assertEquals("Amount to be reimbursed: 35.5 CHF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedFailedStatusChangeIsResentWhenCashlessOpens() throws Exception {
        login("lea-anna");
        PaymentManager payment = LeaApp.getInstance().getPaymentManager();
        CardIdModel card = new CardIdModel();
        card.setCardSerialNumber("1000001");
        // The explicit type argument is needed because T cannot be inferred from an implicitly
        // typed lambda when the result is used right away; the next call assigns to a typed
        // variable, so it infers T.
        String transactionId = CashlessPaymentTest.<StartTransactionModel>await(
                c -> payment.startTransaction(card, 20.0, "CHF", "KPS", c)).getTransactionId();
        KpsOrderResponseModel order = await(c -> payment.createKpsOrder(transactionId, "CHF", "20.0", "CreditCard", c));
        // Pays without any UI and parses the redirect URL, whose query parameters carry the KPS
        // result.
        Uri back = Uri.parse(payOnKpsPage(order.getRedirectURL(), GOOD_CREDIT_CARD));
        KpsPaymentDetails details = new KpsPaymentDetails(back.getQueryParameter("kpsResultCode"),
                back.getQueryParameter("kpsOrderDescription"), back.getQueryParameter("kpsTransactionID"),
                back.getQueryParameter("kpsAmount"), back.getQueryParameter("kpsResultSequenceNo"),
                back.getQueryParameter("kpsSignature"), back.getQueryParameter("kpsResultResponseCode"),
                back.getQueryParameter("kpsCurrency"));
        // A new storage instance reads the same persisted list that the app resends from, as the
        // size check below shows.
        FailedTransactionsStorage storage = new FailedTransactionsStorage();
        // One entry for the real paid transaction and one for an id the server does not know.
        for (String id : new String[] {transactionId, "TX-unknown"}) {
            FailedKpsModel failed = new FailedKpsModel(id, details);
            failed.setStatus("READY_TO_TOP_UP");
            storage.addFailedTransaction(failed);
        }
        // a Paymit entry is not resent and must not stop the others
        storage.addFailedTransaction(new FailedPaymitModel("PM-1", "SUCCESS", "Paymit", "E-1", "hmac", "20.0", "CHF"));

        cardList(openCashless());
        // Opening cashless resends the stored entries: only the real transaction is removed,
        // leaving TX-unknown and the Paymit entry.
        assertTrue(idleUntil(() -> storage.readFailedTransactions().size() == 2));
        assertEquals("TX-unknown", storage.readFailedTransactions().get(0).getTransactionId());
        TransactionsToTopUpModel available = await(payment::getAvailableTransactionsToTopUp);
        // After the resend the server lists the paid transaction as ready to top up.
        assertEquals(transactionId, available.getAvailableTransactions().get(0).getTransactionId());
    }

    @Test
    public void pendingTopUpsAreRetriedAtStart() throws Exception {
        login("lea-ben");
        // an earlier start stored the server's menu, which has "cashless"
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED-PREFS-MENU", 0).edit()
                .putBoolean("PAYMENT-ENABLED", true).commit();
        launch();
        // The retry is asynchronous, so the first card's balance is polled until it reaches 60.0.
        assertTrue(idleUntil(() -> saldoOfFirstCard() == 60.0));
    }

    @Test
    public void failedTopUpsFromTheDrawerAreRetried() throws Exception {
        Activity home = launch().get();
        // signed in after the start, whose retry ran for nobody
        login("lea-ben");
        clickDrawerItem(home, "Failed top-ups");
        Activity failed = start(shadowOf(home).getNextStartedActivity()).get();
        assertTrue(failed instanceof FailedTransactionsActivity);
        ListView list = failed.findViewById(R.id.list_view);
        // The list loads from the server, so its count is polled until it shows lea-ben's three
        // failed top-ups.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3));
        TopUpTransactionModel first = (TopUpTransactionModel) list.getAdapter().getItem(0);
        assertEquals("TX-B1", first.getTransactionId());
        // Amounts appear as currency then two decimals, here CHF 20.00.
        assertEquals("CHF 20.00", text(list.getAdapter().getView(0, null, list), R.id.transaction_amount));
        // The button in the third row starts the retry, and the screen finishes when it is done.
        list.getAdapter().getView(2, null, list).findViewById(R.id.transaction_button).performClick();
        assertTrue(idleUntil(failed::isFinishing));
        // The balance reaches the same 60.0 as the start-up retry.
        assertEquals(60.0, saldoOfFirstCard(), 0.0);
    }

    @Test
    public void failedTopUpsPassedInAreListedOnceAfterEachResume() throws Exception {
        login("lea-ben");
        TransactionsToTopUpModel failed = await(LeaApp.getInstance().getPaymentManager()::getAvailableTransactionsToTopUp);
        ActivityController<Activity> controller = start(new Intent(RuntimeEnvironment.getApplication(),
                FailedTransactionsActivity.class).putExtra(FailedTransactionsActivity.INTENT_EXTRA_FAILED_TRANSACTIONS, failed));
        // Pausing and resuming must not add the passed-in list again: it still has 3 rows, and the
        // progress bar stays hidden.
        controller.pause().resume();
        ListView list = controller.get().findViewById(R.id.list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, controller.get().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void rootedDeviceLosesCashlessAndIsReported() throws Exception {
        // Makes Build.TAGS report test-keys, which the app answers by reporting one rooted device
        // and leaving Cashless out of the drawer.
        ShadowBuild.setTags("test-keys");
        Activity home = launch().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Waiting for the server menu first keeps an empty drawer from passing the absence check
        // below.
        assertTrue(idleUntil(() -> "Line-up".equals(drawer.getAdapter().getItem(0).toString())));
        assertTrue(idleUntil(() -> backend.payment.rootedDevices().size() == 1));
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            assertFalse("Cashless".equals(String.valueOf(drawer.getAdapter().getItem(i))));
        }
    }

    private static void login(String userId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LOGGED_IN_USER_ID", userId).putString("LOGGED_IN_USERNAME", userId + "@example.com").commit();
    }

    /** Starts the app and picks "Cashless" in the drawer once the server's menu is in. */
    private static Activity openCashless() throws Exception {
        Activity home = launch().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // A first item of Line-up shows the server menu has replaced the initial one.
        assertTrue(idleUntil(() -> "Line-up".equals(drawer.getAdapter().getItem(0).toString())));
        // Every item equal to Cashless is clicked; if none matches, home is returned without a
        // click.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Cashless".equals(String.valueOf(drawer.getAdapter().getItem(i)))) {
                drawer.performItemClick(null, i, 0);
            }
        }
        return home;
    }

    /** The card list of the cashless screen, once the cards are loaded (list plus footer). */
    private static ListView cardList(Activity home) throws Exception {
        // The footer is always one row, so more than one row means at least one card has loaded; a
        // user with no cards would fail here.
        assertTrue(idleUntil(() -> home.findViewById(R.id.list_view) != null
                && ((ListView) home.findViewById(R.id.list_view)).getAdapter().getCount() > 1));
        return home.findViewById(R.id.list_view);
    }

    /** Logged out, types the card number on the cashless screen and opens the top-up screen. */
    private static Activity topUpScreen(String cardNumber) throws Exception {
        // Nobody is signed in here, so the cashless screen shows the card number field.
        Activity home = openCashless();
        assertTrue(idleUntil(() -> home.findViewById(R.id.card_number) != null));
        setText(home, R.id.card_number, cardNumber);
        home.findViewById(R.id.continue_to_card_registration).performClick();
        return start(nextStarted(home)).get();
    }

    /** Opens the KPS page that the top-up screen starts, pays there and lets the page send the web view back. */
    private static void payInKpsWebView(Activity topUp, String creditCard) throws Exception {
        // The top-up screen has started the KPS activity, whose web view holds the payment page
        // URL.
        Activity kps = start(nextStarted(topUp)).get();
        WebView webView = kps.findViewById(R.id.web_view);
        String back = payOnKpsPage(shadowOf(webView).getLastLoadedUrl(), creditCard);
        // Handing the redirect URL to the web view client is how the KPS activity learns the
        // result, after which it finishes.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, back);
        assertTrue(kps.isFinishing());
    }

    /** Fills in the KPS page's form and returns the URL that the page redirects to. */
    private static String payOnKpsPage(String pageUrl, String creditCard) throws Exception {
        String page;
        // Fetches the payment page over HTTP from the test backend.
        try (InputStream in = new URL(pageUrl).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first form action and hidden orderId on the page; both must be found.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher orderId = Pattern.compile("name=\"orderId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find() && orderId.find());
        // Resolves the action against the page URL, so action /kps/pay with order O1 becomes
        // /kps/pay?orderId=O1&cardNumber=... on the page's host.
        HttpURLConnection confirm = (HttpURLConnection) new URL(new URL(pageUrl),
                action.group(1) + "?orderId=" + orderId.group(1) + "&cardNumber=" + creditCard).openConnection();
        // Redirects are not followed, so the 302 and its Location header stay readable.
        confirm.setInstanceFollowRedirects(false);
        assertEquals(302, confirm.getResponseCode());
        return confirm.getHeaderField("Location");
    }

    private static ActivityController<Activity> startScanner(Intent intent) throws Exception {
        // Grants the camera permission before the scanner starts, so it does not ask for it at
        // runtime.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return start(intent);
    }

    /** Shows the code to the camera and confirms the card in the dialog that follows. */
    private static void scanAndConfirm(Activity scanner, String code) throws Exception {
        // Keeps the current dialog so that a new one can be detected by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(scanner.<ZBarScannerView>findViewById(R.id.scanner_view).scan(code));
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
        // The first button of the dialog confirms the scanned card.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_first_button).performClick();
    }

    private static String errorMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown; a dialog without a message gives the string null.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    private static double saldoOfFirstCard() throws Exception {
        // Reads the balance from the server, not from a screen.
        RegisteredCardsResponse cards = await(LeaApp.getInstance().getPaymentManager()::getRegisteredCards);
        return cards.getRegisteredCards().get(0).getSaldo();
    }

    /** Runs a payment call and waits for its answer; a failure fails the test. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<FutureCallback<T>> call) throws Exception {
        // One slot for the answer: a success value or an AssertionError made from the failure.
        Object[] answer = new Object[1];
        call.accept(new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(Throwable t) {
                answer[0] = new AssertionError(t.getMessage());
            }
        });
        // The answer comes on the main looper, so it is polled; a success with a null result
        // leaves the slot empty until idleUntil stops.
        assertTrue(idleUntil(() -> answer[0] != null));
        if (answer[0] instanceof AssertionError) {
            throw (AssertionError) answer[0];
        }
        // The cast is unchecked, and the slot can only hold a success value here.
        return (T) answer[0];
    }

    private static String text(View parent, int id) {
        // The view with this id must be a TextView under the given parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
