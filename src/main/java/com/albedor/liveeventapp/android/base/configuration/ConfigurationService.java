/*
 * Wraps one Config and maps each getter to a fixed dotted path, grouped under web_app, serviceUrls
 * and paymentUrls, plus the top-level tenantId and introTutorial. The Typesafe Config library
 * resolves dotted paths through nested objects, so web_app.baseUrl reads the key baseUrl inside
 * the object web_app. The service caches nothing and holds no state besides the Config passed to
 * its constructor.
 */
package com.albedor.liveeventapp.android.base.configuration;

import com.typesafe.config.Config;

import java.util.Set;

/**
 * Gives named access to the values of the liveeventapp configuration. URL getters return the
 * configured string as it is; templates are filled in by the callers with String.format.
 * Keys are read on each call, so a missing key throws only when its getter is used.
 */
public class ConfigurationService {

    private final Config config;

    public ConfigurationService(Config config) {
        this.config = config;
    }

    public String getTenantId() {
        // getString throws ConfigException.Missing when the path is absent, so each getter fails
        // independently of the others.
        return config.getString("tenantId");
    }

    public String getBaseUrl() {
        return config.getString("web_app.baseUrl");
    }

    public String getTicLoginUrl() {
        return config.getString("web_app.ticLoginUrl");
    }

    public Config getIntroTutorial() {
        // Returns the introTutorial object as a sub-Config; this throws if that value is missing
        // or is not an object.
        return config.getConfig("introTutorial");
    }

    public Set<String> getIntroTutorialKeyset() {
        // root() exposes the object's own keys, one level deep. For example, an introTutorial of
        // {page1 {...}, page2 {...}} yields the set page1, page2, with no nested paths such as
        // page1.title.
        return getIntroTutorial().root().keySet();
    }

    public String getCheckVersionUrl() {
        return config.getString("serviceUrls.checkVersion");
    }

    public String getLeaLoginUrl() {
        return config.getString("serviceUrls.leaLogin");
    }

    public String getLeaRegistrationUrl() {
        return config.getString("serviceUrls.leaRegistration");
    }

    public String getLeaForgotPasswordUrl() {
        return config.getString("serviceUrls.leaForgotPassword");
    }

    public String getLeaChangePasswordUrl() {
        return config.getString("serviceUrls.leaChangePassword");
    }

    public String getLeaUpdateUserInfoUrl() {
        return config.getString("serviceUrls.leaUpdateUserInfo");
    }

    public String getLinkWithSocialMediaUrl() {
        return config.getString("serviceUrls.linkWithSocialMedia");
    }

    public String getUpdateFirebaseTokenUrl() {
        return config.getString("serviceUrls.updateFirebaseToken");
    }

    /**
     * Returns the raw template string unchanged, so the number and order of its placeholders must
     * match the arguments the caller passes to String.format.
     */
    public String getUserSettingsTemplateUrl() {
        return config.getString("serviceUrls.userSettings");
    }

    public String getMailNotificationSettingsTemplateUrl() {
        return config.getString("serviceUrls.mailNotificationSettings");
    }

    public String getPushNotificationSettingsTemplateUrl() {
        return config.getString("serviceUrls.pushNotificationSettings");
    }

    public String getVisitEventUrlTemplate() {
        return config.getString("serviceUrls.visitEvent");
    }

    /**
     * The payment group starts here: each getter below reads one key under paymentUrls, so
     * renaming a key in the configuration requires the matching string here to change too.
     */
    public String getRegisteredCardsUrl() {
        return config.getString("paymentUrls.registeredCards");
    }

    public String getCardStatusUrl() {
        return config.getString("paymentUrls.cardStatus");
    }

    public String getCheckCardUrl() {
        return config.getString("paymentUrls.checkCard");
    }

    public String getRegisterCardUrl() {
        return config.getString("paymentUrls.registerCard");
    }

    public String getStartTransactionUrl() {
        return config.getString("paymentUrls.startTransaction");
    }

    public String getReimburseCardUrl() {
        return config.getString("paymentUrls.reimburseCard");
    }

    public String getChangeTransactionStatusUrl() {
        return config.getString("paymentUrls.changeTransactionStatus");
    }

    public String getKpsUrl() {
        return config.getString("paymentUrls.kps");
    }

    public String getTopUpUrl() {
        return config.getString("paymentUrls.topUp");
    }

    public String getBlockCardUrl() {
        return config.getString("paymentUrls.blockCard");
    }

    public String getCardTransactionsUrl() {
        return config.getString("paymentUrls.cardTransactions");
    }

    public String getAvailableTransactionsToTopUpUrl() {
        return config.getString("paymentUrls.availableTransactionsToTopUp");
    }

    public String getRootedDeviceUrl() {
        return config.getString("paymentUrls.rootedDevice");
    }

    public String getCheckReimbursementUrl() {
        return config.getString("paymentUrls.checkReimbursement");
    }
}
