/*
 * Holds six independent boolean flags, each with a getter and a setter and each starting true, so
 * a fresh instance enables every decorator, just as a null configuration on a Request does. The
 * object is mutable and unsynchronized, so one instance shared by several requests changes all of
 * them at once.
 */
package com.albedor.android.girders.core.network.http;

/**
 * Per-request switches for the decorators of an HTTP stack. Every decorator is enabled by default;
 * clearing a flag makes that decorator pass the request through untouched.
 */
public class RequestConfiguration {

    private boolean handleHttpErrors = true;
    private boolean enableXmlSupport = true;
    private boolean enableLocalResourceSupport = true;
    private boolean enableJsonSupport = true;
    private boolean enableCacheSupport = true;
    private boolean enableOfflineResourcesSupport = true;

    public boolean getHandleHttpErrors() {
        return handleHttpErrors;
    }

    public void setHandleHttpErrors(boolean handleHttpErrors) {
        this.handleHttpErrors = handleHttpErrors;
    }

    public boolean getEnableXmlSupport() {
        return enableXmlSupport;
    }

    public void setEnableXmlSupport(boolean enableXmlSupport) {
        this.enableXmlSupport = enableXmlSupport;
    }

    public boolean getEnableLocalResourceSupport() {
        return enableLocalResourceSupport;
    }

    public void setEnableLocalResourceSupport(boolean enableLocalResourceSupport) {
        this.enableLocalResourceSupport = enableLocalResourceSupport;
    }

    public boolean getEnableJsonSupport() {
        return enableJsonSupport;
    }

    public void setEnableJsonSupport(boolean enableJsonSupport) {
        this.enableJsonSupport = enableJsonSupport;
    }

    /**
     * This is the only getter named with the is prefix; code reading cache support must call
     * isEnableCacheSupport.
     */
    public boolean isEnableCacheSupport() {
        return enableCacheSupport;
    }

    public void setEnableCacheSupport(boolean enableCacheSupport) {
        this.enableCacheSupport = enableCacheSupport;
    }

    public boolean getEnableOfflineResourcesSupport() {
        return enableOfflineResourcesSupport;
    }

    public void setEnableOfflineResourcesSupport(boolean enableOfflineResourcesSupport) {
        this.enableOfflineResourcesSupport = enableOfflineResourcesSupport;
    }
}
