/*
 * Stand-in for the cashless payment backend (the paymentUrls of application_dev.conf, called by
 * Services through PaymentManager) and for the KPS payment provider's page. It is billing only: no
 * real money moves. The cards issued for the event are read from data/payment.json; per card it
 * keeps saldo, pending amount, limit, status, owner (registered) and its transactions, and per
 * top-up a transaction with its life cycle STARTED -> READY_TO_TOP_UP | MONEY_TRANSFERED_FAILED ->
 * SUCCSS. Every answer is computed from that state, in the shape that the client's models parse.
 * The KPS page ends by redirecting to the app's kpspayment command URL with a signature that
 * changeTransactionStatus checks.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaymentEndpoints {

    static final String QR_PREFIX = "HTTPS://APAY.CH/?b=";
    /** Where the KPS page sends the browser back to: web_app.commandUrlExt of the app. */
    static final String COMMAND_URL = "liveeventapp://command";
    private static final DateTimeFormatter TZD = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final byte[] KPS_SECRET = "kps-stand-in-merchant-key".getBytes(StandardCharsets.UTF_8);

    static class Card {
        String issuerId;
        String chipId;
        String serialNumber;
        String owner;
        String cardName;
        double saldo;
        double pendingAmount;
        int limit;
        String currency;
        String status;
        String statusDate;
        /** Card deposit still owed; charged with the first top-up. */
        double deposit;
        final JsonArray transactions = new JsonArray();
    }

    static class Transaction {
        String transactionId;
        String userId;
        Card card;
        double amount;
        String currency;
        String status;
        String lastUpdate;
        boolean kpsOrdered;
        String kpsTransactionId;
        String kpsSequenceNo;
    }

    private final List<Card> cards = new ArrayList<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final List<String> rootedDevices = new ArrayList<>();
    private final String reimbursementFrom;
    private int lastId;

    PaymentEndpoints(Map<String, HttpHandler> endpoints) throws IOException {
        JsonObject data = BackendStub.readData("payment.json");
        reimbursementFrom = data.get("reimbursementFrom").getAsString();
        for (JsonElement element : data.getAsJsonArray("cards")) {
            JsonObject json = element.getAsJsonObject();
            Card card = new Card();
            card.issuerId = json.get("issuerId").getAsString();
            card.chipId = json.get("chipId").getAsString();
            card.serialNumber = json.get("serialNumber").getAsString();
            card.owner = json.has("owner") ? json.get("owner").getAsString() : null;
            card.cardName = json.has("cardName") ? json.get("cardName").getAsString() : "";
            card.saldo = json.get("saldo").getAsDouble();
            card.limit = json.get("limit").getAsInt();
            card.currency = json.get("currency").getAsString();
            card.status = json.get("status").getAsString();
            card.statusDate = json.get("statusDate").getAsString();
            card.deposit = json.get("deposit").getAsDouble();
            if (json.has("transactions")) {
                card.transactions.addAll(json.getAsJsonArray("transactions"));
            }
            cards.add(card);
            if (json.has("pendingTopUps")) {
                for (JsonElement pending : json.getAsJsonArray("pendingTopUps")) {
                    JsonObject topUp = pending.getAsJsonObject();
                    Transaction transaction = new Transaction();
                    transaction.transactionId = topUp.get("transactionId").getAsString();
                    transaction.userId = card.owner;
                    transaction.card = card;
                    transaction.amount = topUp.get("amount").getAsDouble();
                    transaction.currency = card.currency;
                    transaction.status = topUp.get("status").getAsString();
                    transaction.lastUpdate = topUp.get("lastUpdate").getAsString();
                    card.pendingAmount += transaction.amount;
                    transactions.put(transaction.transactionId, transaction);
                }
            }
        }
        endpoints.put("GET /payment/registeredCards", this::registeredCards);
        endpoints.put("GET /payment/cardStatus", this::cardStatus);
        endpoints.put("GET /payment/checkCard", this::checkCard);
        endpoints.put("POST /payment/registerCard", this::registerCard);
        endpoints.put("POST /payment/startTransaction", this::startTransaction);
        endpoints.put("POST /payment/kps", this::kpsOrder);
        endpoints.put("GET /kps/pay", this::kpsPage);
        endpoints.put("GET /kps/confirm", this::kpsConfirm);
        endpoints.put("POST /payment/changeTransactionStatus", this::changeTransactionStatus);
        endpoints.put("GET /payment/availableTransactionsToTopUp", this::availableTransactions);
        endpoints.put("POST /payment/topUp", this::topUp);
        endpoints.put("GET /payment/blockCard", this::blockCard);
        endpoints.put("GET /payment/cardTransactions", this::cardTransactions);
        endpoints.put("GET /payment/checkReimbursement", this::checkReimbursement);
        endpoints.put("POST /payment/reimburseCard", this::reimburseCard);
        endpoints.put("POST /payment/rootedDevice", this::rootedDevice);
    }

    /** The devices reported as rooted so far, each as "deviceId deviceType". */
    public synchronized List<String> rootedDevices() {
        return new ArrayList<>(rootedDevices);
    }

    /** GET registeredCards?userId=: the user's cards. */
    private synchronized void registeredCards(HttpExchange exchange) throws IOException {
        String userId = BackendStub.query(exchange).get("userId");
        JsonArray list = new JsonArray();
        for (Card card : cards) {
            if (userId.equals(card.owner)) {
                list.add(cardModel(card));
            }
        }
        JsonObject answer = ok();
        answer.addProperty("pageSize", list.size());
        answer.addProperty("currentPage", 1);
        answer.addProperty("numberOfItems", list.size());
        answer.add("registeredCards", list);
        BackendStub.sendJson(exchange, answer);
    }

    /** GET cardStatus?...&amp;id.*: any issued card, registered or not (top-up needs no login). */
    private synchronized void cardStatus(HttpExchange exchange) throws IOException {
        Card card = findCard(cardId(BackendStub.query(exchange)));
        send(exchange, card == null ? nok("Unknown card") : withResult(cardModel(card)));
    }

    /** GET checkCard?...&amp;id.*: OK for an issued card that nobody has registered yet. */
    private synchronized void checkCard(HttpExchange exchange) throws IOException {
        Card card = findCard(cardId(BackendStub.query(exchange)));
        if (card == null) {
            send(exchange, nok("Unknown card"));
        } else if (card.owner != null) {
            send(exchange, nok("Card already registered"));
        } else {
            send(exchange, withResult(cardModel(card)));
        }
    }

    /**
     * POST registerCard {userId, id, cardName?}: the chip id or QR code and the serial number must
     * name the same card, which must not be registered yet.
     */
    private synchronized void registerCard(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Card card = findCard(body.getAsJsonObject("id"));
        if (card == null) {
            send(exchange, nok("Unknown card or wrong card number"));
        } else if (card.owner != null) {
            send(exchange, nok("Card already registered"));
        } else {
            card.owner = body.get("userId").getAsString();
            card.cardName = body.has("cardName") ? body.get("cardName").getAsString() : "";
            send(exchange, withResult(cardModel(card)));
        }
    }

    /**
     * POST startTransaction {userId, id, paymentDetails, amount, currency}: starts a top-up of an
     * activated card; saldo + pending + amount must stay within the card's limit.
     */
    private synchronized void startTransaction(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Card card = findCard(body.getAsJsonObject("id"));
        double amount = Double.parseDouble(body.get("amount").getAsString());
        if (card == null) {
            send(exchange, nok("Unknown card"));
        } else if (!"ACTIVATED".equals(card.status)) {
            send(exchange, nok("Card is blocked"));
        } else if (amount <= 0 || card.saldo + card.pendingAmount + amount > card.limit) {
            send(exchange, nok("Amount over the card limit"));
        } else if (!card.currency.equals(body.get("currency").getAsString())) {
            send(exchange, nok("Wrong currency"));
        } else {
            Transaction transaction = new Transaction();
            transaction.transactionId = "TX" + (++lastId);
            transaction.userId = body.get("userId").getAsString();
            transaction.card = card;
            transaction.amount = amount;
            transaction.currency = card.currency;
            transaction.status = "STARTED";
            transaction.lastUpdate = now();
            transactions.put(transaction.transactionId, transaction);
            card.pendingAmount += amount;
            JsonObject answer = ok();
            answer.addProperty("transactionId", transaction.transactionId);
            answer.addProperty("transactionStatus", transaction.status);
            JsonObject paymentDetails = new JsonObject();
            paymentDetails.addProperty("paymentType", body.getAsJsonObject("paymentDetails").get("paymentType").getAsString());
            answer.add("paymentDetails", paymentDetails);
            send(exchange, answer);
        }
    }

    /**
     * POST kps {userId, customerId, orderId, currency, amount, paymentType}: opens the KPS order for
     * a started transaction of that user and gives the URL of the provider's page.
     */
    private synchronized void kpsOrder(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Transaction transaction = transactions.get(body.get("orderId").getAsString());
        if (transaction == null || !transaction.userId.equals(body.get("userId").getAsString())
                || !"STARTED".equals(transaction.status)) {
            send(exchange, nok("Unknown order"));
        } else if (Double.parseDouble(body.get("amount").getAsString()) != transaction.amount
                || !transaction.currency.equals(body.get("currency").getAsString())) {
            send(exchange, nok("Amount does not match the transaction"));
        } else {
            transaction.kpsOrdered = true;
            JsonObject answer = ok();
            answer.addProperty("redirectURL", "http://" + exchange.getRequestHeaders().getFirst("Host")
                    + "/kps/pay?orderId=" + transaction.transactionId);
            send(exchange, answer);
        }
    }

    /** GET /kps/pay?orderId=: the provider's page, a form for the credit card number. */
    private synchronized void kpsPage(HttpExchange exchange) throws IOException {
        Transaction transaction = kpsOrder(BackendStub.query(exchange).get("orderId"));
        if (transaction == null) {
            BackendStub.send(exchange, 404, "text/html; charset=UTF-8", "<html><body>Unknown order</body></html>");
            return;
        }
        BackendStub.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>"
                + "<p>Pay " + transaction.amount + " " + transaction.currency + "</p>"
                + "<form method=\"get\" action=\"/kps/confirm\">"
                + "<input type=\"hidden\" name=\"orderId\" value=\"" + transaction.transactionId + "\"/>"
                + "<input type=\"text\" name=\"cardNumber\"/>"
                + "<input type=\"submit\" value=\"Pay\"/></form></body></html>");
    }

    /**
     * GET /kps/confirm?orderId=&amp;cardNumber=: the provider charges the credit card (approved when
     * the number passes the Luhn check) and redirects to the app's kpspayment command with the
     * signed result.
     */
    private synchronized void kpsConfirm(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStub.query(exchange);
        Transaction transaction = kpsOrder(query.get("orderId"));
        if (transaction == null) {
            BackendStub.send(exchange, 404, "text/html; charset=UTF-8", "<html><body>Unknown order</body></html>");
            return;
        }
        boolean approved = luhn(query.get("cardNumber"));
        transaction.kpsTransactionId = "KPS" + (++lastId);
        transaction.kpsSequenceNo = String.valueOf(lastId);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("commandName", "kpspayment");
        result.put("kpsResultCode", approved ? "OK" : "NOK");
        result.put("kpsResultResponseCode", approved ? "00" : "05");
        result.put("kpsOrderDescription", "Top-up " + transaction.transactionId);
        result.put("kpsTransactionID", transaction.kpsTransactionId);
        result.put("kpsAmount", String.valueOf(transaction.amount));
        result.put("kpsResultSequenceNo", transaction.kpsSequenceNo);
        result.put("kpsCurrency", transaction.currency);
        result.put("kpsSignature", signature(transaction, result.get("kpsResultCode"), result.get("kpsResultResponseCode")));
        StringBuilder location = new StringBuilder(COMMAND_URL);
        for (Map.Entry<String, String> entry : result.entrySet()) {
            location.append(location.length() == COMMAND_URL.length() ? '?' : '&').append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        BackendStub.send(exchange, 302, "text/html; charset=UTF-8", "<html><body><a href=\"" + location + "\">Back</a></body></html>");
    }

    /**
     * POST changeTransactionStatus {userId, transactionId, status, paymentDetails}: accepted only
     * with the signature that the KPS page gave for this transaction; READY_TO_TOP_UP also needs an
     * approved payment. A failed payment releases the pending amount. Sending the same status again
     * is answered OK.
     */
    private synchronized void changeTransactionStatus(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Transaction transaction = transactions.get(body.get("transactionId").getAsString());
        JsonObject details = body.getAsJsonObject("paymentDetails");
        String status = body.get("status").getAsString();
        if (transaction == null || !transaction.userId.equals(body.get("userId").getAsString())) {
            send(exchange, nok("Unknown transaction"));
        } else if (transaction.kpsTransactionId == null
                || !transaction.kpsTransactionId.equals(string(details, "kpsTransactionID"))
                || !signature(transaction, string(details, "kpsResultCode"), string(details, "kpsResultResponseCode"))
                        .equals(string(details, "kpsSignature"))) {
            send(exchange, nok("Invalid KPS signature"));
        } else if (!status.equals(transaction.status) && !"STARTED".equals(transaction.status)) {
            send(exchange, nok("Transaction is " + transaction.status));
        } else if ("READY_TO_TOP_UP".equals(status) && !"OK".equals(string(details, "kpsResultCode"))) {
            send(exchange, nok("Payment was not approved"));
        } else if ("READY_TO_TOP_UP".equals(status) || "MONEY_TRANSFERED_FAILED".equals(status)) {
            if ("STARTED".equals(transaction.status)) {
                transaction.status = status;
                transaction.lastUpdate = now();
                if ("MONEY_TRANSFERED_FAILED".equals(status)) {
                    transaction.card.pendingAmount -= transaction.amount;
                }
            }
            JsonObject answer = ok();
            answer.addProperty("transactionId", transaction.transactionId);
            answer.addProperty("status", transaction.status);
            send(exchange, answer);
        } else {
            send(exchange, nok("Unknown status " + status));
        }
    }

    /** GET availableTransactionsToTopUp?userId=: the user's paid transactions not yet topped up. */
    private synchronized void availableTransactions(HttpExchange exchange) throws IOException {
        String userId = BackendStub.query(exchange).get("userId");
        JsonArray list = new JsonArray();
        for (Transaction transaction : transactions.values()) {
            if (transaction.userId.equals(userId) && "READY_TO_TOP_UP".equals(transaction.status)) {
                JsonObject item = new JsonObject();
                item.add("id", cardIdModel(transaction.card));
                item.addProperty("transactionId", transaction.transactionId);
                item.addProperty("cardName", transaction.card.cardName);
                item.addProperty("amount", transaction.amount);
                item.addProperty("currency", transaction.currency);
                item.addProperty("lastUpdate", transaction.lastUpdate);
                list.add(item);
            }
        }
        JsonObject answer = ok();
        answer.add("availableTransactions", list);
        send(exchange, answer);
    }

    /**
     * POST topUp {userId, transactionId}: moves a paid amount from pending to saldo. The first
     * top-up of a card also charges its deposit, listed as an additional transaction.
     */
    private synchronized void topUp(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Transaction transaction = transactions.get(body.get("transactionId").getAsString());
        if (transaction == null || !transaction.userId.equals(body.get("userId").getAsString())
                || !"READY_TO_TOP_UP".equals(transaction.status)) {
            send(exchange, nok("No top-up available for this transaction"));
            return;
        }
        Card card = transaction.card;
        transaction.status = "SUCCSS";
        transaction.lastUpdate = now();
        card.pendingAmount -= transaction.amount;
        card.saldo += transaction.amount;
        card.transactions.add(cardTransaction("Top-up", transaction.amount, card.currency));
        JsonArray additional = new JsonArray();
        if (card.deposit > 0) {
            card.saldo -= card.deposit;
            card.transactions.add(cardTransaction("Card deposit", -card.deposit, card.currency));
            JsonObject item = new JsonObject();
            item.addProperty("amount", -card.deposit);
            item.addProperty("currency", card.currency);
            item.addProperty("description", "Card deposit");
            additional.add(item);
            card.deposit = 0;
        }
        JsonObject answer = withResult(cardModel(card));
        answer.addProperty("transactionId", transaction.transactionId);
        answer.addProperty("transactionStatus", transaction.status);
        answer.add("additionalTransactions", additional);
        send(exchange, answer);
    }

    /** GET blockCard?userId=&amp;id.*: blocks one of the user's cards. */
    private synchronized void blockCard(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStub.query(exchange);
        Card card = findCard(cardId(query));
        if (card == null || !query.get("userId").equals(card.owner)) {
            send(exchange, nok("Card not registered to this user"));
        } else {
            card.status = "BLOCKED";
            card.statusDate = now();
            JsonObject answer = ok();
            answer.addProperty("saldo", card.saldo);
            answer.addProperty("currency", card.currency);
            answer.addProperty("status", card.status);
            answer.addProperty("statusDate", card.statusDate);
            send(exchange, answer);
        }
    }

    /** GET cardTransactions?userId=&amp;id.*: one of the user's cards with its transactions. */
    private synchronized void cardTransactions(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStub.query(exchange);
        Card card = findCard(cardId(query));
        if (card == null || !query.get("userId").equals(card.owner)) {
            send(exchange, nok("Card not registered to this user"));
        } else {
            JsonObject answer = withResult(cardModel(card));
            answer.add("cardTransactions", card.transactions.deepCopy());
            send(exchange, answer);
        }
    }

    /** GET checkReimbursement: open from the date in payment.json on. */
    private void checkReimbursement(HttpExchange exchange) throws IOException {
        if (OffsetDateTime.now().isBefore(OffsetDateTime.parse(reimbursementFrom, TZD))) {
            send(exchange, nok("Credit can be reclaimed from " + reimbursementFrom));
        } else {
            send(exchange, ok());
        }
    }

    /** POST reimburseCard {userId, id, firstName, lastName, iban}: pays out the saldo of a user's card. */
    private synchronized void reimburseCard(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        Card card = findCard(body.getAsJsonObject("id"));
        if (card == null || !body.get("userId").getAsString().equals(card.owner)) {
            send(exchange, nok("Card not registered to this user"));
        } else {
            double amount = card.saldo;
            card.saldo = 0;
            card.transactions.add(cardTransaction("Reimbursement to " + body.get("iban").getAsString(), -amount, card.currency));
            JsonObject answer = ok();
            answer.addProperty("amount", amount);
            answer.addProperty("currency", card.currency);
            send(exchange, answer);
        }
    }

    /** POST rootedDevice {deviceId, deviceType, deviceOSVersion}: records the device. */
    private synchronized void rootedDevice(HttpExchange exchange) throws IOException {
        JsonObject body = body(exchange);
        rootedDevices.add(body.get("deviceId").getAsString() + " " + body.get("deviceType").getAsString());
        send(exchange, ok());
    }

    /**
     * The card that all the given identifiers name (chip id, serial number, number in the QR
     * code), or null if none is given, one is unknown or they name different cards.
     */
    private Card findCard(JsonObject id) {
        List<String> keys = new ArrayList<>();
        String qrCode = string(id, "cardQrCode");
        if (qrCode != null) {
            if (!qrCode.startsWith(QR_PREFIX)) {
                return null;
            }
            keys.add("serial:" + qrCode.substring(QR_PREFIX.length()));
        }
        if (string(id, "cardSerialNumber") != null) {
            keys.add("serial:" + string(id, "cardSerialNumber"));
        }
        if (string(id, "cardChipId") != null) {
            keys.add("chip:" + string(id, "cardChipId"));
        }
        Card found = null;
        for (String key : keys) {
            Card match = null;
            for (Card card : cards) {
                if (key.equals("serial:" + card.serialNumber) || key.equals("chip:" + card.chipId)) {
                    match = card;
                }
            }
            if (match == null || (found != null && found != match)) {
                return null;
            }
            found = match;
        }
        return found;
    }

    /** The card id of a query: its "id.*" parameters. */
    private static JsonObject cardId(Map<String, String> query) {
        JsonObject id = new JsonObject();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (entry.getKey().startsWith("id.")) {
                id.addProperty(entry.getKey().substring(3), entry.getValue());
            }
        }
        return id;
    }

    private Transaction kpsOrder(String orderId) {
        Transaction transaction = orderId == null ? null : transactions.get(orderId);
        return transaction != null && transaction.kpsOrdered && "STARTED".equals(transaction.status) ? transaction : null;
    }

    private static JsonObject cardIdModel(Card card) {
        JsonObject id = new JsonObject();
        id.addProperty("cardType", "AVANCE_PAY");
        id.addProperty("cardIssuerId", card.issuerId);
        id.addProperty("cardSerialNumber", card.serialNumber);
        id.addProperty("cardChipId", card.chipId);
        id.addProperty("cardQrCode", QR_PREFIX + card.serialNumber);
        id.addProperty("registered", card.owner != null);
        return id;
    }

    private static JsonObject cardModel(Card card) {
        JsonObject model = new JsonObject();
        model.add("id", cardIdModel(card));
        model.addProperty("saldo", card.saldo);
        model.addProperty("pendingAmount", card.pendingAmount);
        model.addProperty("currency", card.currency);
        model.addProperty("cardStatus", card.status);
        model.addProperty("statusDate", card.statusDate);
        model.addProperty("cardName", card.cardName);
        model.addProperty("limit", card.limit);
        return model;
    }

    private static JsonObject cardTransaction(String location, double amount, String currency) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("date", now());
        transaction.addProperty("location", location);
        transaction.addProperty("amount", amount);
        transaction.addProperty("currency", currency);
        return transaction;
    }

    /** HMAC-SHA256 of the transaction and the KPS result, as the provider signs it. */
    private static String signature(Transaction transaction, String resultCode, String responseCode) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KPS_SECRET, "HmacSHA256"));
            String signed = transaction.transactionId + "|" + transaction.kpsTransactionId + "|" + transaction.kpsSequenceNo
                    + "|" + resultCode + "|" + responseCode + "|" + transaction.amount + "|" + transaction.currency;
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean luhn(String number) {
        if (number == null || !number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String now() {
        return OffsetDateTime.now().format(TZD);
    }

    private static String string(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject ok() {
        return withResult(new JsonObject());
    }

    private static JsonObject withResult(JsonObject answer) {
        answer.addProperty("result", "OK");
        answer.addProperty("resultMessage", "");
        return answer;
    }

    private static JsonObject nok(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "NOK");
        answer.addProperty("resultMessage", message);
        return answer;
    }

    private static void send(HttpExchange exchange, JsonObject answer) throws IOException {
        BackendStub.sendJson(exchange, answer);
    }
}
