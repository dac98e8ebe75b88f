/*
 * Application singleton that builds the app's shared services lazily and holds app-wide state.
 * getConfig loads the liveeventapp section of a named config on first use. The service getters
 * build their objects on first call, several on top of getServices, which itself needs the config
 * and ConfigurationService. onCreate sets the locale from getLanguage, which reads the supported
 * languages from that config, so the config is loaded at start. The class also keeps the menu
 * items with one refresh listener, notification templates that fall back to the last stored set, a
 * terms URL cached from shared preferences, and a saved Intent.
 */
package com.albedor.liveeventapp.android.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.liveeventapp.android.base.backend_service.HttpStack;
import com.albedor.liveeventapp.android.base.backend_service.Services;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.MenuRefresher;
import com.albedor.liveeventapp.android.base.navigation.NotificationTemplateModel;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.cashless_payment.PaymentManager;
import com.albedor.liveeventapp.android.feature.evmerel.EvmerelService;
import com.albedor.liveeventapp.android.feature.geofence.GeofenceService;
import com.albedor.liveeventapp.android.feature.update_enforcement.UpdateEnforcementManager;
import com.typesafe.config.Config;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LeaApp extends GirdersApp {

    private static final String LOG_TAG = LeaApp.class.toString();

    private ConfigurationService configurationService;
    private EvmerelService evmerelService;
    private Services services;
    private AccountManager accountManager;
    private PaymentManager paymentManager;
    private GeofenceService geofenceService;
    private UpdateEnforcementManager updateEnforcementManager;

    private Config config;

    private String termsAndConditionsUrl;

    private List<MenuItemDataModel> menuItems;
    private MenuRefresher menuRefresher;
    private Map<String, NotificationTemplateModel> notificationTemplates;

    /**
     * Only stored and returned here; the class never reads it.
     */
    private Intent lastActivityIntentBeforeFeedback;

    @Override
    public void onCreate() {
        super.onCreate();
        // getLanguage reads the config, so this first call also loads and caches it.
        configureLanguage();
    }

    private void configureLanguage() { //set locale
        // Any runtime failure is only logged, and the app keeps the device's locale.
        try {
            final String lang = getLanguage();
            Locale locale = new Locale(lang);
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            // A copy of the live configuration is changed and then applied. Locale.setDefault also
            // changes the JVM default used by locale-dependent formatting and case conversion.
            Configuration config = new Configuration(configuration);
            config.locale = locale;
            Locale.setDefault(locale);

            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            getBaseContext().getResources().updateConfiguration(config, dm);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "There was a problem while configuring the language", e);
        }
    }

    public static LeaApp getInstance() {
        // The cast needs the GirdersApp instance to be this class.
        return (LeaApp) GirdersApp.getInstance();
    }

    @Override
    public Config getConfig() {
        // Loaded once and cached; all config keys used elsewhere are relative to the liveeventapp
        // section.
        if (config == null) {
            config = prepareConfig();
        }
        return config;
    }

    private Config prepareConfig() {
        String configName = getConfigName();
        Log.d(LOG_TAG, String.format("Loaded configuration with name [%s]", configName));
        return ConfigurationFactory.load(configName).getConfig("liveeventapp");
    }

    public ConfigurationService getConfigurationService() {
        if (configurationService == null) {
            configurationService = new ConfigurationService(getConfig());
        }
        return configurationService;
    }

    private String getConfigName() {
        // use application_dev.conf if not on production
        return isProduction() ? "application" : "application_dev";
    }

    /**
     * As written it returns false, so getConfigName always picks application_dev.
     */
    public boolean isProduction() {
        return false;
    }

    public Services getServices() {
        if (services == null) {
            // Built once; AccountManager and UpdateEnforcementManager both receive this same
            // Services instance.
            HttpStack httpStack = new HttpStack(getConfig());
            services = new Services(httpStack, getConfigurationService());
        }
        return services;
    }


    public AccountManager getAccountManager() {
        if (accountManager == null) {
            accountManager = new AccountManager(getServices(), this);
        }
        return accountManager;
    }

    public PaymentManager getPaymentManager() {
        if (paymentManager == null) {
            paymentManager = new PaymentManager();
        }
        return paymentManager;
    }

    public UpdateEnforcementManager getUpdateEnforcementManager() {
        if (updateEnforcementManager == null) {
            updateEnforcementManager = new UpdateEnforcementManager(getServices(), this);
        }
        return updateEnforcementManager;
    }

    public GeofenceService getGeofenceService() {
        if (geofenceService == null) {
            this.geofenceService = new GeofenceService();
        }
        return geofenceService;
    }

    public EvmerelService getEvmerelService() {
        if (evmerelService == null) {
            this.evmerelService = new EvmerelService();
        }
        return evmerelService;
    }

    /**
     * Gets language of the device.
     * Language of properties file is the same like in the values resource directory.
     * We need to check if we support the language by the device.
     *
     * @return the supported language to use
     */
    public String getLanguage() {
        // Device "fr" with supported [de, fr] returns "fr". Device "en" with [fr] returns "fr",
        // the only language supported. Device "en" with [de, fr] returns "de". The match is an
        // exact string comparison of language codes.
        String deviceLanguage = LeaApp.getInstance().getResources().getConfiguration().locale.getLanguage();
        List<String> supportedLanguages = LeaApp.getInstance().getConfig().getStringList("supportedLanguages");

        for (String supportedLanguage : supportedLanguages) {
            if (supportedLanguage.equals(deviceLanguage)) {
                return deviceLanguage;
            }
        }

        //we need to check if only one language is supported
        if (supportedLanguages.size() == 1) {
            deviceLanguage = supportedLanguages.get(0);
        } else {
            // fall back to German if device language is not supported
            deviceLanguage = Locale.GERMAN.getLanguage();
        }
        return deviceLanguage;
    }


    /**
     * The list is always replaced; the listener runs only when refresh is true and a listener is
     * set.
     */
    public void setAndRefreshMenu(List<MenuItemDataModel> menuItems, boolean refresh) {
        this.menuItems = menuItems;
        if (menuRefresher != null && refresh) {
            menuRefresher.onMenuItemsRefreshed();
            Log.d(LOG_TAG, "Menu items refreshed");
        }
    }

    public List<MenuItemDataModel> getMenuItems() {
        return menuItems;
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    public void setMenuRefresher(MenuRefresher menuRefresher) {
        this.menuRefresher = menuRefresher;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    public NotificationTemplateModel getNotificationTemplate(String key) {
        // getNotificationTemplates does the lazy load when no templates are set yet.
        return getNotificationTemplates().get(key);
    }

    public void setNotificationTemplates(Map<String, NotificationTemplateModel> notificationTemplates) {
        this.notificationTemplates = notificationTemplates;
    }

    public Map<String, NotificationTemplateModel> getNotificationTemplates() {
        // On failure the field stays null, so this getter can return null and the next call tries
        // the stored templates again.
        if (notificationTemplates == null) {
            try {
                notificationTemplates = getUpdateEnforcementManager().readLastStoredNotificationTemplates();
            } catch (Exception e) {
                Log.d(LOG_TAG, "Failed to load notification templates when offline", e);
            }
        }
        return notificationTemplates;
    }

    public String getTermsAndConditionsUrl() {
        if (termsAndConditionsUrl == null) {
            // A stored value is cached after the first read; when the stored value is null, later
            // calls read the preferences again.
            termsAndConditionsUrl = getSharedPreferencesStorage().readString("terms-of-use-url", null);
        }
        return termsAndConditionsUrl;
    }

    /**
     * Updates only the in-memory value; shared preferences are not written here.
     */
    public void setTermsAndConditionsUrl(String termsAndConditionsUrl) {
        this.termsAndConditionsUrl = termsAndConditionsUrl;
    }

    public Intent getLastActivityIntentBeforeFeedback() {
        return lastActivityIntentBeforeFeedback;
    }

    public void setLastActivityIntentBeforeFeedback(Intent lastActivityIntentBeforeFeedback) {
        this.lastActivityIntentBeforeFeedback = lastActivityIntentBeforeFeedback;
    }
}
