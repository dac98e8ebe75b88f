package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.network.http.decorator.HttpCacheSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpXmlSupport;
import com.typesafe.config.Config;

/**
 * Factory used to create HTTP clients.
 */
public class HttpFactory {
    
    /**
     * Will create a new HTTP stack based on the default configuration.
     * @return a new HTTP instance
     */
    public Http newHttpStack() {
        return newHttpStack(HttpConfiguration.from(null));
    }
    
    /**
     * Will create a new HTTP stack based on the given configuration.
     * @param configuration the <code>Config</code> instance used for configuring the <code>HttpConfiguration</code>
     * @return a new HTTP instance
     */
    public Http newHttpStack(Config configuration) {
        return newHttpStack(HttpConfiguration.from(configuration));
    }
    
    private Http newHttpStack(HttpConfiguration httpConfiguration) {
        Http base;
        // HTTPS support is used only when client certificates or server trust are enabled;
        // otherwise the plain client and its default TLS handling are used.
        if (httpConfiguration.getEnableClientCertificate() || httpConfiguration.getEnableServerTrust()) {
            base = new ApacheClientHTTPS(httpConfiguration);
        } else {
            base = new ApacheClientHTTP(httpConfiguration);
        }
        // Every stack built by this factory is wrapped with the decorators enabled in the
        // configuration.
        return wrapWithDefaultStack(base, httpConfiguration);
    }
    /**
     * Wraps the given instance with the HTTP framework default stack eg Cache mechanism.
     * @param base the base instance which is used for calls which the decorator or not able perform
     * @param httpConfiguration the configuration used to build the stack
     * @return a new decorated HTTP instance
     */
    public Http wrapWithDefaultStack(Http base, HttpConfiguration httpConfiguration) {
        // The order matters: each decorator wraps the previous one. Cache ends up outermost and
        // error handling innermost, closest to the base client. For example, with all four enabled
        // a call goes through cache, then JSON, then XML, then error handling.
        Http http = base;
        if (httpConfiguration.getHandleHttpErrors()) {
            http = new HttpErrorHandlingSupport(http);
        }
        if (httpConfiguration.getEnableXmlSupport()) {
            http = new HttpXmlSupport(http);
        }
        if (httpConfiguration.getEnableJsonSupport()) {
            // JSON and cache support also receive the configuration, since they read settings from
            // it.
            http = new HttpJsonSupport(http, httpConfiguration);
        }
        if (httpConfiguration.isEnableCacheSupport()) {
            http = new HttpCacheSupport(http, httpConfiguration);
        }
        return http;
    }
    
    /**
     * Will create a new HTTP client based on the given configuration.
     * @param configuration the <code>Config</code> configuration used for configure the <code>HttpConfiguration</code>
     * @return the created basic HTTP client
     */
    public Http basicHttpStack(Config configuration) {
        // Returns the plain client with no decorators and no custom TLS, even if the config
        // enables client certificates or server trust.
        return new ApacheClientHTTP(HttpConfiguration.from(configuration));
    }
    
    /**
     * Creates a new basic HTTP stack using the default configuration.
     * @return a new basic HTTP client
     */
    public Http basicHttpStack() {
        return new ApacheClientHTTP(HttpConfiguration.from(null));
    }
    
}
