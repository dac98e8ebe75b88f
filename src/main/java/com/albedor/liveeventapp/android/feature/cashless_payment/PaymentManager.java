/*
 * Turns each payment request into an asynchronous call. Every request method asks LeaApp's
 * services for a FutureCallbackWrapper<Response> and attaches a WrappedPaymentResponseHandler,
 * built from the caller's callback and the model class the response should become. No request
 * method blocks or returns a value, so results reach the caller only through that callback. An
 * instance also holds one KpsHandler and a registered-card count that other code reads and writes
 * through accessors; none of the request methods touch either.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.kps_integration.KpsHandler;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.BlockedCardResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ChangedTransactionStatusModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsOrderResponseModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.RegisteredCardsResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.ReimburseResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.StartTransactionModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TopUpCardModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionHistoryResponse;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.TransactionsToTopUpModel;

/**
 * This class contains all methods implementing communicating with the payment server.
 */
public class PaymentManager {

    /**
     * KPS payment type value; startTransaction and createKpsOrder take the payment type as a plain
     * string.
     */
    public static final String PAYMENT_TYPE_KPS = "KPS";
    /**
     * Read once when the class is initialised, so LeaApp and its config must already be available
     * by then; it is null when the config has no paymentUrls.cardIssuerId entry.
     */
    public static final String CARD_ISSUER_ID = LeaApp.getInstance().getConfig().hasPath("paymentUrls.cardIssuerId") ?
            LeaApp.getInstance().getConfig().getString("paymentUrls.cardIssuerId") : null;
    public static final int CARD_NUMBER_LIMIT = 100;

    private KpsHandler kpsHandler;
    /**
     * Starts at 0 and changes only through setRegisteredCardsCount; getRegisteredCards does not
     * update it.
     */
    private int registeredCardsCount;

    public void getRegisteredCards(FutureCallback<RegisteredCardsResponse> callback) {
        // The handler converts the raw response into a RegisteredCardsResponse before the caller's
        // callback sees it.
        FutureCallbackWrapper<Response> registeredCardsResponse = LeaApp.getInstance().getServices().getRegisteredCards();
        registeredCardsResponse.addCallback(
                new WrappedPaymentResponseHandler<>(callback, RegisteredCardsResponse.class));
    }

    /**
     * Registers a card under the given display name, and the result arrives as a
     * RegisteredCardModel.
     */
    public void registerCard(CardIdModel cardIdModel, String cardName,
            FutureCallback<RegisteredCardModel> responseCallback) {
        FutureCallbackWrapper<Response> registeredCardsResponse = LeaApp.getInstance().getServices().registerCard(
                cardIdModel, cardName);
        registeredCardsResponse.addCallback(
                new WrappedPaymentResponseHandler<>(responseCallback, RegisteredCardModel.class));
    }

    public void getCardStatus(CardIdModel cardIdModel, FutureCallback<RegisteredCardModel> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().getCardStatus(cardIdModel);
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, RegisteredCardModel.class));
    }

    /**
     * Uses a different service call from getCardStatus but delivers the same RegisteredCardModel
     * type, so callers cannot tell the two apart by result type.
     */
    public void checkCard(CardIdModel cardIdModel, FutureCallback<RegisteredCardModel> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().checkCard(cardIdModel);
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, RegisteredCardModel.class));
    }

    public void getTransactionHistory(CardIdModel cardIdModel, FutureCallback<TransactionHistoryResponse> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().getCardTransactions(
                cardIdModel);
        // The card's history is delivered as one TransactionHistoryResponse.
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, TransactionHistoryResponse.class));
    }

    public void blockCard(CardIdModel cardIdModel, FutureCallback<BlockedCardResponse> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().blockCard(cardIdModel);
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, BlockedCardResponse.class));
    }

    /**
     * Delivers the transactions that can be topped up again as one TransactionsToTopUpModel.
     */
    public void getAvailableTransactionsToTopUp(FutureCallback<TransactionsToTopUpModel> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().getAvailableTransactionsToTopUp();
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, TransactionsToTopUpModel.class));
    }

    /**
     * Sends one top-up per call, identified only by the transaction id.
     */
    public void topUp(String transactionId, FutureCallback<TopUpCardModel> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().topUp(transactionId);
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, TopUpCardModel.class));
    }

    /**
     * Names and IBAN are forwarded exactly as given; this method does not check them.
     */
    public void reimburseCard(
            CardIdModel cardIdModel,
            String firstName,
            String lastName,
            String iban,
            FutureCallback<ReimburseResponse> callback) {
        FutureCallbackWrapper<Response> cardStatusResponse = LeaApp.getInstance().getServices().reimburseCard(cardIdModel,
                firstName, lastName, iban);
        cardStatusResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, ReimburseResponse.class));
    }

    /**
     * The amount is a double here, whereas createKpsOrder takes it as a string.
     */
    public void startTransaction(CardIdModel cardIdModel, double amount,
            String currency, String paymentType, FutureCallback<StartTransactionModel> callback) {
        FutureCallbackWrapper<Response> startTransactionResponse = LeaApp.getInstance().getServices().startTransaction(cardIdModel,
                amount, currency, paymentType);
        startTransactionResponse.addCallback(new WrappedPaymentResponseHandler<>(callback, StartTransactionModel.class));
    }

    /**
     * The service expects the payment details first and then the state and transaction id, so this
     * method reorders its arguments; keep both orders in mind when changing either signature.
     */
    public void changeTransactionStatusKPS(String state, String transactionId, KpsPaymentDetails paymentDetails,
            FutureCallback<ChangedTransactionStatusModel> callback) {
        FutureCallbackWrapper<Response> changeTransactionStatusKPSResponse = LeaApp.getInstance().getServices()
                .changeTransactionStatusKPS(paymentDetails, state, transactionId);
        changeTransactionStatusKPSResponse.addCallback(new WrappedPaymentResponseHandler<>(callback,
                ChangedTransactionStatusModel.class));
    }

    /**
     * Amount and currency are passed through as strings, so any formatting must happen before this
     * call.
     */
    public void createKpsOrder(String orderId, String currency, String amount, String paymentType,
            FutureCallback<KpsOrderResponseModel> callback) {
        FutureCallbackWrapper<Response> kpsOrder = LeaApp.getInstance().getServices().createKpsOrder(orderId,
                currency, amount, paymentType);
        kpsOrder.addCallback(new WrappedPaymentResponseHandler<>(callback, KpsOrderResponseModel.class));
    }

    /**
     * Availability comes back as a GeneralResponseModel, and interpreting it is left to the
     * callback.
     */
    public void checkReimbursementAvailability(FutureCallback<GeneralResponseModel> callback) {
        FutureCallbackWrapper<Response> isReimbursementAvailable = LeaApp.getInstance().getServices()
                .checkIfReimbursementIsAvailable();
        isReimbursementAvailable.addCallback(new WrappedPaymentResponseHandler<>(callback,
                GeneralResponseModel.class));
    }

    /**
     * Each manager creates its own KpsHandler, and getKpsHandler returns that same instance every
     * time.
     */
    public PaymentManager() {
        kpsHandler = new KpsHandler();
        registeredCardsCount = 0;
    }

    public KpsHandler getKpsHandler() {
        return kpsHandler;
    }

    public int getRegisteredCardsCount() {
        return registeredCardsCount;
    }

    public void setRegisteredCardsCount(int registeredCardsCount) {
        this.registeredCardsCount = registeredCardsCount;
    }
}
