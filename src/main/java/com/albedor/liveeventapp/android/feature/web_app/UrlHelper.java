package com.albedor.liveeventapp.android.feature.web_app;

import android.net.Uri;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.typesafe.config.Config;

/**
 * Allows replacing placeholders with real values of user ID and prepare base web url for {@link WebViewFragment}.
 */
public class UrlHelper {

    private String tenantId;

    private String userId;

    private String language;

    private Config config;

    public UrlHelper() {
        // Values are captured once at construction; a later login or language change needs a new
        // instance or another call to prepareUrlParameters.
        prepareUrlParameters();
    }

    protected void prepareUrlParameters() {
        this.config = LeaApp.getInstance().getConfig();
        this.tenantId = config.getString("tenantId");
        this.userId = LeaApp.getInstance().getAccountManager().getUserId();
        this.language = LeaApp.getInstance().getLanguage();
    }

    /**
     * Replaces placeholders in given <code>urlWithPlaceholders</code> with proper values for tenantId,
     * userId of logged in user and language
     *
     * @param urlWithPlaceholders an URL with placeholders
     * @return URL with replaced values
     */
    public String resolveWebAppUrl(String urlWithPlaceholders) {
        // The placeholders are positional: tenantId first, then userId, then language. A template
        // with them in another order gets the values swapped.
        return String.format(urlWithPlaceholders, tenantId, userId, language);
    }

    /**
     * Appends the tenant, user, language and platform parameters to the given URL.
     *
     * @param plainUrl url to resolve
     *
     * @return the web app url
     */
    public String appendWebAppUrlParams(String plainUrl) {

        StringBuilder builder = new StringBuilder(plainUrl);
        // tenantId is added only when the URL has no query yet; an existing query is assumed to
        // carry it. For "a/b" the result is "a/b?tenantId=T&userId=U&lang=L&platform=android".
        if (!plainUrl.contains("?")) builder.append("?tenantId=").append(tenantId);
        // userId is appended as-is, so a logged-out null user yields "userId=null".
        builder.append("&userId=").append(userId);
        builder.append("&lang=").append(language);
        builder.append("&platform=android");

        return builder.toString();
    }

    /**
     * Replaces placeholders in searchUrl with proper values for tenantId, userId, language and a given
     * search key.
     *
     * @param searchKey The key from search request
     * @return Search URL with replaced values
     */
    public String resolveWebAppSearchUrl(String searchKey){
        String searchUrlWithPlaceholders = config.getString("web_app.searchUrl");
        // The search key is the fourth positional argument, after tenantId, userId and language.
        return String.format(searchUrlWithPlaceholders, tenantId, userId, language, Uri.encode(searchKey));
    }
}
