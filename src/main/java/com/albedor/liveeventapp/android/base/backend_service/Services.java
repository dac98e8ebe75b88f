/*
 * Builds and sends the app's backend requests through the injected HttpStack. Each public method
 * reads a URL template from the ConfigurationService and fills it with String.format, usually with
 * the current user id from LeaApp's account manager and/or the app language. Account calls (login,
 * registration, password reset and change, profile update, social linking) build a parameter map,
 * copy only its tenantId and lang entries into the query string, and post the whole map. Card and
 * payment calls either append card identity fields to a JSON GET URL or post a JSON body assembled
 * by createJsonObject, which starts every such body with userId. Most methods return the
 * HttpStack's FutureCallbackWrapper; the three notify methods discard it.
 */
package com.albedor.liveeventapp.android.base.backend_service;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.base.helper.EncodingHelper;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-request state: besides the two collaborators, every call reads the user id and
 * language fresh from the LeaApp singleton, so values reflect whoever is logged in at call time.
 */
public class Services {

    /**
     * Class.toString prefixes the name with "class ", so log lines are tagged "class
     * com.albedor...Services" rather than the simple name.
     */
    private static final String LOG_TAG = Services.class.toString();

    /**
     * Sole path to the network: GET, form-style post, JSON GET and JSON post all go through this
     * object.
     */
    private HttpStack httpStack;

    /**
     * Supplies every URL template and the tenant id; templates are format strings whose
     * placeholders must match the argument order each method passes.
     */
    private ConfigurationService configurationService;




    /**
     * Stores both collaborators without checks; a null surfaces only as a NullPointerException on
     * the first request that uses it.
     */
    public Services(final HttpStack httpStack, final ConfigurationService configurationService) {
        this.httpStack = httpStack;
        this.configurationService = configurationService;
    }

    /**
     * The template receives userId first and requestId second; a template with more placeholders
     * than arguments makes String.format throw, while extra arguments are ignored.
     */
    public void notifyServerAboutTriggeredGeofence(String requestId) {
        Log.v(LOG_TAG, String.format("notifyServerAboutTriggeredGeofence with requestId [%s]", requestId));

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();

        final String urlTemplate = configurationService.getVisitEventUrlTemplate();

        final String url = String.format(urlTemplate, userId, requestId);
        Log.d(LOG_TAG, String.format("prepareUrlForGeofenceNotification with userId [%s] and requestId [%s] resulted with URL [%s]",
                userId, requestId, url));

        // The returned future is dropped, so callers cannot observe whether the server accepted
        // the visit.
        httpStack.get(url);
    }

    /**
     * The boolean formats as "true" or "false" under a %s or %b placeholder, so the flag travels
     * as text in the URL.
     */
    public void notifyServerAboutMailNotificationSettingsChange(boolean settings) {
        Log.v(LOG_TAG, String.format("notifyServerAboutMailNotificationSettingsChange with settings [%s]", settings));

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();

        final String urlTemplate = configurationService.getMailNotificationSettingsTemplateUrl();

        final String url = String.format(urlTemplate, userId, settings);

        Log.d(LOG_TAG, String.format("prepareUrlForMailNotificationSettings with userId [%s] and settings [%s] resulted with URL [%s]",
                userId, settings, url));

        httpStack.get(url);
    }

    /**
     * Same shape as the mail variant, differing only in the template; userId then settings fill
     * the placeholders.
     */
    public void notifyServerAboutPushNotificationSettingsChange(boolean settings) {
        Log.v(LOG_TAG, String.format("notifyServerAboutPushNotificationSettingsChange with settings [%s]", settings));

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();

        final String urlTemplate = configurationService.getPushNotificationSettingsTemplateUrl();
        final String url = String.format(urlTemplate, userId, settings);

        Log.d(LOG_TAG, String.format("prepareServerAboutPushNotificationSettingsChange with userId [%s] and settings [%s] resulted with URL [%s]",
                userId, settings, url));

        httpStack.get(url);
    }

    /**
     * Only the user id is substituted here, so this template takes no language argument, unlike
     * the card calls.
     */
    public FutureCallbackWrapper<Response> getUserSettings() {
        Log.v(LOG_TAG, String.format("getUserSettings was called]"));

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String urlTemplate = configurationService.getUserSettingsTemplateUrl();

        final String url = String.format(urlTemplate, userId);
        Log.d(LOG_TAG, String.format("getUserSettings with userId [%s] resulted with URL [%s]",
                userId, url));

        return httpStack.get(url);
    }

    /**
     * The query string carries just tenantId and lang from the map, while the full map, including
     * the encoded password and token, goes to httpStack.post as the post parameters.
     */
    public FutureCallbackWrapper<Response> performLeaLogin(final String email, final String password) {
        Log.d(LOG_TAG, String.format("Performing LEA login for email [%s]", email));

        Map<String, String> postParameters = prepareLoginAndRegistrationParameters(email, password);

        final String leaLoginTemplateUrl = configurationService.getLeaLoginUrl();
        // With tenantId "t1" and lang "de" this appends "tenantId=t1&lang=de" (or the reverse,
        // since the order follows HashMap iteration).
        final String leaLoginUrl = leaLoginTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(leaLoginUrl, postParameters);
    }

    /**
     * Extends the shared login map with four profile fields; none of their keys overlap the base
     * keys, so nothing from the base map is overwritten.
     */
    public FutureCallbackWrapper<Response> performLeaRegistration(final String email, final String password,
                                                                  final String firstName, final String lastName,
                                                                  final String gender, final String deviceId) {
        Log.d(LOG_TAG, String.format("Performing LEA registration for email [%s]", email));

        Map<String, String> postParameters = prepareLoginAndRegistrationParameters(email, password);
        postParameters.put("deviceId", deviceId);
        postParameters.put("firstName", firstName);
        postParameters.put("lastName", lastName);
        postParameters.put("gender", gender);

        final String leaRegistrationTemplateUrl = configurationService.getLeaRegistrationUrl();
        final String leaRegistrationUrl = leaRegistrationTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(leaRegistrationUrl, postParameters);
    }

    /**
     * Posts to the same registration URL as performLeaRegistration, adding a fixed socialMediaType
     * "fb" with the given id and access token on top of the normal registration fields.
     */
    public FutureCallbackWrapper<Response> performFacebookRegistration(final String email, final String password,
                                                                  final String firstName, final String lastName,
                                                                  final String gender, final String deviceId,
                                                                  final String facebookId, final String accessToken) {
        Log.d(LOG_TAG, String.format("Performing LEA registration for email [%s]", email));

        Map<String, String> postParameters = prepareLoginAndRegistrationParameters(email, password);
        postParameters.put("deviceId", deviceId);
        postParameters.put("firstName", firstName);
        postParameters.put("lastName", lastName);
        postParameters.put("gender", gender);
        postParameters.put("socialMediaType", "fb");
        postParameters.put("socialMediaUserId", facebookId);
        postParameters.put("socialMediaToken", accessToken);

        final String leaRegistrationTemplateUrl = configurationService.getLeaRegistrationUrl();
        final String leaRegistrationUrl = leaRegistrationTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(leaRegistrationUrl, postParameters);
    }

    /**
     * Filters the map down to the tenantId and lang keys, matched case-insensitively, and joins
     * them as key=value pairs; a null map or one lacking both keys yields "", leaving callers'
     * URLs ending in a bare "?".
     */
    private String getQueryParameters(Map<String, String> parameters) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        if (parameters != null) {
            for (Entry<String, String> e : parameters.entrySet()) {
                if (e.getKey().equalsIgnoreCase("tenantId")
                        || e.getKey().equalsIgnoreCase("lang")) {
                    // The first flag puts "&" only between pairs, never before the first one.
                    if (!first) {
                        sb.append("&");
                    }
                    String value = e.getValue();
                    // Keys are appended raw; values go through the one-argument URLEncoder.encode,
                    // so "a b" becomes "a+b", and a null value is written as the literal text
                    // "null".
                    sb.append(e.getKey()).append("=").append(value != null ? URLEncoder.encode(value) : "null");
                    first = false;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Produces the base map shared by login and both registrations: username and email both hold
     * the email, the password is Base64-encoded by EncodingHelper, and the token is an MD5 over
     * the email, the literal "lea" and the raw password.
     */
    private Map<String, String> prepareLoginAndRegistrationParameters(final String email, final String password) {
        final String tokenBeforeMD5 = String.format("%slea%s", email, password);
        final EncodingHelper md5Helper = new EncodingHelper();
        final String token = md5Helper.calculateMD5(tokenBeforeMD5);
        final String tenantId = configurationService.getTenantId();
        final String encodedPassword = md5Helper.encodeBase64(password);

        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("username", email);
        postParameters.put("email", email);
        postParameters.put("password", encodedPassword);
        postParameters.put("tenantId", tenantId);
        postParameters.put("token", token);
        postParameters.put("lang", LeaApp.getInstance().getLanguage());

        return postParameters;
    }

    /**
     * Sends no password; the token and tenant are built in prepareForgotPasswordParameters, and
     * only tenantId and lang reach the query string.
     */
    public FutureCallbackWrapper<Response> performLeaForgotPassword(final String email) {
        Log.d(LOG_TAG, String.format("Performing LEA forgot password for email [%s]", email));

        Map<String, String> postParameters = prepareForgotPasswordParameters(email);

        final String leaForgotPasswordTemplateUrl = configurationService.getLeaForgotPasswordUrl();
        final String leaForgotPasswordUrl = leaForgotPasswordTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(leaForgotPasswordUrl, postParameters);
    }

    private Map<String, String> prepareForgotPasswordParameters(final String email) {
        final EncodingHelper encodingHelper = new EncodingHelper();
        final String tokenBeforeMD5 = String.format("%slea%s", email, email);
        final String token = encodingHelper.calculateMD5(tokenBeforeMD5);
        final String tenantId = configurationService.getTenantId();
        final String language = LeaApp.getInstance().getLanguage();

        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("username", email);
        postParameters.put("email", email);
        postParameters.put("tenantId", tenantId);
        postParameters.put("token", token);
        postParameters.put("lang", language);

        return postParameters;
    }

    /**
     * Posts to the change-password URL; the query string again carries only tenantId and lang.
     */
    public FutureCallbackWrapper<Response> performLeaChangePassword(final String email, final String oldPassword,
            final String newPassword) {
        Log.d(LOG_TAG, String.format("Performing LEA change password for email [%s]", email));

        Map<String, String> postParameters = prepareChangePasswordParameters(email, oldPassword, newPassword);

        final String leaChangePasswordTemplateUrl = configurationService.getLeaChangePasswordUrl();
        final String leaChangePasswordUrl = leaChangePasswordTemplateUrl + "?"
                + getQueryParameters(postParameters);

        return httpStack.post(leaChangePasswordUrl, postParameters);
    }

    private Map<String, String> prepareChangePasswordParameters(final String email, final String oldPassword,
            final String newPassword) {
        final EncodingHelper encodingHelper = new EncodingHelper();
        final String tokenBeforeMD5 = String.format("%slea%slea%s", email, oldPassword, newPassword);
        final String token = encodingHelper.calculateMD5(tokenBeforeMD5);
        final String language = LeaApp.getInstance().getLanguage();
        final String encodedOldPassword = encodingHelper.encodeBase64(oldPassword);
        final String encodedNewPassword = encodingHelper.encodeBase64(newPassword);
        final String tenantId = configurationService.getTenantId();

        final Map<String, String> postParameters = new HashMap<>();
        // Unlike the login map, this one has username but no email key.
        postParameters.put("username", email);
        postParameters.put("oldPassword", encodedOldPassword);
        postParameters.put("newPassword", encodedNewPassword);
        postParameters.put("tenantId", tenantId);
        postParameters.put("token", token);
        postParameters.put("lang", language);

        return postParameters;
    }

    /**
     * The template gets only the app version string from LeaApp; no user id or language is passed.
     */
    public FutureCallbackWrapper<Response> checkVersion() {
        final String checkVersionUrlTemplate = configurationService.getCheckVersionUrl();

        final String appVersion = LeaApp.getInstance().getVersion();
        Log.d(LOG_TAG, String.format("Check if the current version ([%s]) is valid", appVersion));
        final String checkVersionUrl = String.format(checkVersionUrlTemplate, appVersion);

        return httpStack.get(checkVersionUrl);
    }

    /**
     * The template takes userId then language; the token travels only in the posted map, which has
     * a single entry, hence the capacity of 1.
     */
    public FutureCallbackWrapper<Response> updateToken(final String firebaseToken) {
        final Map<String, String> params = new HashMap<>(1);
        params.put("firebaseToken", firebaseToken);

        final String updateTokenUrlTemplate = configurationService.getUpdateFirebaseTokenUrl();

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String updateTokenUrl = String.format(updateTokenUrlTemplate, userId, LeaApp.getInstance().getLanguage());


        return httpStack.post(updateTokenUrl, params);
    }




    /**
     * Takes the user id from the caller instead of the account manager, unlike most methods here;
     * the map holds userId, tenantId, lang and the three profile fields.
     */
    public FutureCallbackWrapper<Response> performLeaUpdateUserInfo(String userId, String firstName, String lastName,
                                                                     String gender) {
        Log.d(LOG_TAG, String.format("Performing LEA update user info for user [%s]", userId));

        final String tenantId = configurationService.getTenantId();

        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("userId", userId);
        postParameters.put("tenantId", tenantId);
        postParameters.put("lang", LeaApp.getInstance().getLanguage());
        postParameters.put("firstName", firstName);
        postParameters.put("lastName", lastName);
        postParameters.put("gender", gender);

        final String leaUpdateUserInfoTemplateUrl = configurationService.getLeaUpdateUserInfoUrl();
        final String leaUpdateUserInfoUrl = leaUpdateUserInfoTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(leaUpdateUserInfoUrl, postParameters);
    }

    /**
     * The current user goes under the key endUserId; because this map has no lang entry,
     * getQueryParameters contributes only tenantId to the URL.
     */
    public FutureCallbackWrapper<Response> performLinkWithSocialMedia(String socialMediaType, String socialMediaToken, String socialMediaId) {
        Log.d(LOG_TAG, String.format("Performing linking with social media for user [%s]", socialMediaId));

        final String tenantId = configurationService.getTenantId();
        final String endUserId = LeaApp.getInstance().getAccountManager().getUserId();

        final Map<String, String> postParameters = new HashMap<>();
        postParameters.put("endUserId", endUserId);
        postParameters.put("tenantId", tenantId);
        postParameters.put("socialMediaType", socialMediaType);
        postParameters.put("socialMediaToken", socialMediaToken);
        postParameters.put("socialMediaUserId", socialMediaId);

        final String linkWithSocialMediaTemplateUrl = configurationService.getLinkWithSocialMediaUrl();
        final String linkWithSocialMediaUrl = linkWithSocialMediaTemplateUrl + "?" + getQueryParameters(postParameters);

        return httpStack.post(linkWithSocialMediaUrl, postParameters);
    }

    /**
     * A JSON GET whose template takes userId then language; no card is involved, so no card
     * parameters are appended.
     */
    public FutureCallbackWrapper<Response> getRegisteredCards() {
        Log.v(LOG_TAG, "Getting all registered cards from the server");

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String urlTemplate = configurationService.getRegisteredCardsUrl();

        final String url = String.format(urlTemplate, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(url);
    }


    /**
     * Formats the card-status template with userId and language, then appends the card's identity
     * fields as query parameters before the JSON GET.
     */
    public FutureCallbackWrapper<Response> getCardStatus(final CardIdModel cardIdModel) {
        Log.v(LOG_TAG, "Gets the status for given card");

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String urlTemplate = configurationService.getCardStatusUrl();

        final String url = String.format(urlTemplate, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(appendCardIdModelParams(url, cardIdModel));
    }


    /**
     * Same construction as getCardStatus but with the check-card template; only the configured URL
     * differs.
     */
    public FutureCallbackWrapper<Response> checkCard(final CardIdModel cardIdModel) {
        Log.v(LOG_TAG, "Gets the status for given card");

        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String urlTemplate = configurationService.getCheckCardUrl();

        final String url = String.format(urlTemplate, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(appendCardIdModelParams(url, cardIdModel));
    }


    /**
     * Posts a JSON body such as {"userId":U,"id":{...card fields...},"cardName":"N"}; cardName is
     * added only when TextUtils.isEmpty is false, meaning it is neither null nor "".
     */
    public FutureCallbackWrapper<Response> registerCard(CardIdModel cardIdModel, String cardName) {

        Map<String, String> extraParentObjectParams = new HashMap<>();
        if (!TextUtils.isEmpty(cardName)) {
            extraParentObjectParams.put("cardName", cardName);
        }

        JSONObject rawDataJson = new JSONObject();
        // If building the JSON throws, the exception is printed and rawDataJson stays the empty
        // object created above, so "{}" is posted.
        try {
            Map<String, JSONObject> jsonObjectMap = new HashMap<>(1);
            jsonObjectMap.put("id", prepareCardIdJsonObject(cardIdModel));

            rawDataJson = createJsonObject(jsonObjectMap, extraParentObjectParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The register-card template takes only the language; the user id travels in the body
        // instead.
        final String registerCardUrl = String.format(configurationService.getRegisterCardUrl(), LeaApp.getInstance().getLanguage());

        return httpStack.postJson(registerCardUrl, rawDataJson.toString());
    }

    /**
     * Builds the nested "id" object shared by registerCard, startTransaction and reimburseCard;
     * cardIdModel must be non-null. org.json's put removes the key when the value is null, so
     * absent card fields are simply missing from the JSON.
     */
    private JSONObject prepareCardIdJsonObject(CardIdModel cardIdModel) throws JSONException {
        JSONObject cardIdJsonObject = new JSONObject();
        // The card type is the fixed value AVANCE_PAY, the same constant appendCardIdModelParams
        // sends, so the two must change together.
        cardIdJsonObject.put("cardType", "AVANCE_PAY");
        cardIdJsonObject.put("cardSerialNumber", cardIdModel.getCardSerialNumber());
        cardIdJsonObject.put("cardQrCode", cardIdModel.getCardQrCode());
        cardIdJsonObject.put("cardIssuerId", cardIdModel.getCardIssuerId());
        cardIdJsonObject.put("cardChipId", cardIdModel.getCardChipId());
        return cardIdJsonObject;
    }


    /**
     * Body shape:
     * {"userId":U,"id":{...},"paymentDetails":{"paymentType":P,"platform":"ANDROID"},"amount":"10.0","currency":C}.
     */
    public FutureCallbackWrapper<Response> startTransaction(final CardIdModel cardIdModel, final double amount,
                                                            final String currency, final String paymentType) {
        Map<String, String> extraParentParams = new HashMap<>();
        // String.valueOf sends the amount as text, not as a JSON number: 12.5 becomes "12.5" and
        // 10 becomes "10.0".
        extraParentParams.put("amount", String.valueOf(amount));
        extraParentParams.put("currency", currency);


        JSONObject paymentDetailsObject = new JSONObject();

        JSONObject rawDataObject = new JSONObject();
        try {
            paymentDetailsObject.put("paymentType", paymentType);
            paymentDetailsObject.put("platform", "ANDROID");

            Map<String, JSONObject> jsonObjectMap = new HashMap<>(2);
            jsonObjectMap.put("id", prepareCardIdJsonObject(cardIdModel));
            jsonObjectMap.put("paymentDetails", paymentDetailsObject);

            rawDataObject = createJsonObject(jsonObjectMap, extraParentParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String startTransactionUrl = String.format(configurationService.getStartTransactionUrl(), LeaApp.getInstance().getLanguage());

        return httpStack.postJson(startTransactionUrl, rawDataObject.toString());
    }

    /**
     * Sends the card identity under "id" plus flat firstName, lastName and iban strings; a null
     * among them leaves that key out, because put with null removes it.
     */
    public FutureCallbackWrapper<Response> reimburseCard(final CardIdModel cardIdModel, final String firstName,
                                                         final String lastName, final String iban) {

        Map<String, String> extraParentParams = new HashMap<>();
        extraParentParams.put("firstName", firstName);
        extraParentParams.put("lastName", lastName);
        extraParentParams.put("iban", iban);

        JSONObject rawDataObject = new JSONObject();
        try {
            Map<String, JSONObject> jsonObjectMap = new HashMap<>(1);
            jsonObjectMap.put("id", prepareCardIdJsonObject(cardIdModel));

            rawDataObject = createJsonObject(jsonObjectMap, extraParentParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String reimburseCardUrl = String.format(configurationService.getReimburseCardUrl(), LeaApp.getInstance().getLanguage());

        return httpStack.postJson(reimburseCardUrl, rawDataObject.toString());
    }

    /**
     * Carries no card id object: the payment result fields go under "paymentDetails" with a fixed
     * paymentType "KPS", while transactionId and status sit at the top level beside userId.
     */
    public FutureCallbackWrapper<Response> changeTransactionStatusKPS(final KpsPaymentDetails kpsPaymentDetails, final String status, final String transactionId) {
        Map<String, String> extraParams = new HashMap<>(2);
        extraParams.put("transactionId", transactionId);
        extraParams.put("status", status);

        JSONObject paymentDetails = new JSONObject();
        JSONObject rawData = new JSONObject();

        try {
            paymentDetails.put("kpsResultSequenceNo", kpsPaymentDetails.getKpsResultSequenceNo());
            paymentDetails.put("kpsResultCode", kpsPaymentDetails.getKpsResultCode());
            paymentDetails.put("kpsAmount", kpsPaymentDetails.getKpsAmount());
            paymentDetails.put("kpsCurrency", kpsPaymentDetails.getKpsCurrency());
            paymentDetails.put("paymentType", "KPS");
            paymentDetails.put("kpsOrderDescription", kpsPaymentDetails.getKpsOrderDescription());
            paymentDetails.put("kpsResultResponseCode", kpsPaymentDetails.getKpsResultResponseCode());
            paymentDetails.put("kpsSignature", kpsPaymentDetails.getKpsSignature());
            paymentDetails.put("kpsTransactionID", kpsPaymentDetails.getKpsTransactionID());

            Map<String, JSONObject> jsonObjectMap = new HashMap<>(1);
            jsonObjectMap.put("paymentDetails", paymentDetails);

            rawData = createJsonObject(jsonObjectMap, extraParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = String.format(configurationService.getChangeTransactionStatusUrl(),
                LeaApp.getInstance().getLanguage());

        return httpStack.postJson(url, rawData.toString());
    }

    /**
     * Passes null for the nested objects, which createJsonObject accepts; the current user id
     * appears twice, as customerId here and as userId added by createJsonObject, and amount
     * arrives already as a String.
     */
    public FutureCallbackWrapper<Response> createKpsOrder(String orderId, String currency,
                                                          String amount, String paymentType) {
        Map<String, String> extraParams = new HashMap<>(3);
        extraParams.put("customerId", LeaApp.getInstance().getAccountManager().getUserId());
        extraParams.put("orderId", orderId);
        extraParams.put("currency", currency);
        extraParams.put("amount", amount);
        extraParams.put("paymentType", paymentType);


        JSONObject rawData = new JSONObject();
        try {
            rawData = createJsonObject(null, extraParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = String.format(configurationService.getKpsUrl(), LeaApp.getInstance().getLanguage());

        return httpStack.postJson(url, rawData.toString());
    }

    /**
     * The body is just {"userId":U,"transactionId":T}; the URL template takes the language only.
     */
    public FutureCallbackWrapper<Response> topUp(String transactionId) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("transactionId", transactionId);

        JSONObject rawData = null;
        try {
            rawData = createJsonObject(null, extraParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String url = String.format(configurationService.getTopUpUrl(), LeaApp.getInstance().getLanguage());

        return httpStack.postJson(url, rawData.toString());
    }

    /**
     * Blocking is sent as a JSON GET, with the card identity appended to the query string after
     * the userId and language template.
     */
    public FutureCallbackWrapper<Response> blockCard(final CardIdModel cardIdModel) {
        final String blockCardUrlTemplate = configurationService.getBlockCardUrl();
        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String url = String.format(blockCardUrlTemplate, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(appendCardIdModelParams(url, cardIdModel));
    }

    /**
     * Same URL construction as blockCard, using the card-transactions template, so the result
     * depends on the card fields appended.
     */
    public FutureCallbackWrapper<Response> getCardTransactions(final CardIdModel cardIdModel) {
        final String cardTransactionsUrlTemplate = configurationService.getCardTransactionsUrl();
        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String url = String.format(cardTransactionsUrlTemplate, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(appendCardIdModelParams(url, cardIdModel));
    }

    /**
     * Takes userId and language with no card parameters, so it asks about the user as a whole
     * rather than one card.
     */
    public FutureCallbackWrapper<Response> getAvailableTransactionsToTopUp() {
        final String templateUrl = configurationService.getAvailableTransactionsToTopUpUrl();
        final String userId = LeaApp.getInstance().getAccountManager().getUserId();
        final String url = String.format(templateUrl, userId, LeaApp.getInstance().getLanguage());

        return httpStack.getJson(url);
    }

    /**
     * Builds the body directly rather than through createJsonObject, so it has no userId key; the
     * user id travels under deviceId, deviceType joins Build.MANUFACTURER and Build.MODEL with a
     * space (manufacturer M and model X give "M X"), and deviceOSVersion is the fixed "ANDROID".
     */
    public FutureCallbackWrapper<Response> sendRootedDeviceNotification() {
        final String url = String.format(configurationService.getRootedDeviceUrl(), LeaApp.getInstance().getLanguage());
        JSONObject rawPostData = new JSONObject();
        try {
            rawPostData.put("deviceId", LeaApp.getInstance().getAccountManager().getUserId());
            rawPostData.put("deviceType", Build.MANUFACTURER + " " + Build.MODEL);
            rawPostData.put("deviceOSVersion", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return httpStack.postJson(url, rawPostData.toString());
    }

    /**
     * Only the language is substituted; there is no user id or card in this request.
     */
    public FutureCallbackWrapper<Response> checkIfReimbursementIsAvailable() {
        final String url = String.format(configurationService.getCheckReimbursementUrl(), LeaApp.getInstance().getLanguage());
        return httpStack.getJson(url);
    }

    /**
     * Appends card identity pairs in a fixed order (type, QR code, issuer, serial, chip), skipping
     * null fields, and cardIdModel must be non-null. Each pair starts with "&", so the formatted
     * template must already contain a query part; "...?u=7" with only serial "S 1" set becomes
     * "...?u=7&id.cardType=AVANCE_PAY&id.cardSerialNumber=S+1".
     */
    private String appendCardIdModelParams(final String url, final CardIdModel cardIdModel) {
        final StringBuilder urlBuilder = new StringBuilder(url);
        urlBuilder.append("&id.cardType=");
        urlBuilder.append("AVANCE_PAY");

        if (cardIdModel.getCardQrCode() != null) {
            urlBuilder.append("&id.cardQrCode=");
            // The one-argument URLEncoder.encode turns spaces into "+" and escapes reserved
            // characters; the "id." key prefix mirrors the nested "id" object used in the JSON
            // bodies.
            urlBuilder.append(URLEncoder.encode(cardIdModel.getCardQrCode()));
        }
        if (cardIdModel.getCardIssuerId() != null) {
            urlBuilder.append("&id.cardIssuerId=");
            urlBuilder.append(URLEncoder.encode(cardIdModel.getCardIssuerId()));
        }
        if (cardIdModel.getCardSerialNumber() != null) {
            urlBuilder.append("&id.cardSerialNumber=");
            urlBuilder.append(URLEncoder.encode(cardIdModel.getCardSerialNumber()));
        }
        if (cardIdModel.getCardChipId() != null) {
            urlBuilder.append("&id.cardChipId=");
            urlBuilder.append(URLEncoder.encode(cardIdModel.getCardChipId()));
        }
        return urlBuilder.toString();
    }

    /**
     * Assembles a request body in three passes: userId first, then each nested object, then each
     * flat string. A later put with the same key replaces an earlier one, so an extraParams entry
     * named "userId" would override the account value. jsonObjects may be null, but extraParams
     * must not be, since its entrySet is read without a check; e.g. (null, {transactionId=T})
     * gives {"userId":U,"transactionId":"T"}.
     */
    private JSONObject createJsonObject(Map<String, JSONObject> jsonObjects, Map<String, String> extraParams) throws JSONException {
        JSONObject rawData = new JSONObject();
        rawData.put("userId", LeaApp.getInstance().getAccountManager().getUserId());
        if (jsonObjects != null) {
            for (Entry<String, JSONObject> jsonEntry : jsonObjects.entrySet()) {
                rawData.put(jsonEntry.getKey(), jsonEntry.getValue());
            }
        }
        for (Entry<String, String> entry : extraParams.entrySet()) {
            rawData.put(entry.getKey(), entry.getValue());
        }
        return rawData;
    }
}
