package com.albedor.android.girders.offline.decorator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.message.BasicHeader;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.common.cache.Cache;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.cache.CacheFactory;
import com.albedor.android.girders.core.cache.DiskCache;
import com.albedor.android.girders.core.cache.ExpirableLocalBundleCache;
import com.albedor.android.girders.core.cache.ExpirableResource;
import com.albedor.android.girders.core.cache.LocalBundleCache;
import com.albedor.android.girders.core.cache.TwoLevelCache;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.AbstractRequestExecutor;
import com.albedor.android.girders.core.network.http.GetRequestExecutor;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.PostRequestExecutor;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.OfflineResourceNotFound;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.albedor.android.girders.core.serialization.json.JsonSerializationException;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.OfflineResourcesUtils;
import com.albedor.android.girders.offline.UpdatePolicy;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The class provides additional support for updating and check for updates of
 * certain url resources, which is part of {@link Http} "chain".
 * <p/>
 * This repository should be used instead off {@link Http} when requesting for
 * {@link OfflineResource}, which are part of {@link OfflineResourcesManifest}.
 * <p/>
 * The class will use {@link DiskCache} or
 * {@link LocalBundleCache}/{@link ExpirableLocalBundleCache} and
 * {@link CacheFactory} in order to cache web resources.
 */
public class HttpOfflineResourcesSupport extends HttpDecorator implements ThreadSafe {

    private static final String LOG_TAG = "HttpOfflineResourcesSupport";

    /**
     * The {@link LocalBundleCache} used to read local static assets, like html
     * files for example.
     */
    private ExpirableLocalBundleCache<String> expirableLocalBundleCache;

    /**
     * A {@link Cache} which holds resources url => bytes.
     */
    private final Cache<String, ExpirableResource<byte[]>> cache;

    /**
     * The URL of the offline resources manifest.
     */
    private final String manifestURI;

    /**
     * The charset of the offline resources manifest.
     */
    private final String charset;

    private List<OfflineResource> additionalOfflineResources = new CopyOnWriteArrayList<OfflineResource>();

    /**
     * The name key of the broadcast message for a refreshed resource.
     */
    public static final String BROADCAST_RESOURCE_NAME = "broadcast.refreshed.name";

    /**
     * The request id of the broadcast message.
     */
    public static final String BROADCAST_RESOURCE_REQUEST_ID = "broadcast.resource.request.id";

    /**
     * The broadcast message which will be sent when a resource was not
     * refreshed (because it was not modified).
     */
    public static final String BROADCAST_RESOURCE_NOT_REFRESHED = "broadcast.resource.not.refreshed";

    /**
     * The broadcast message which will be sent when a resource has been
     * refreshed.
     */
    public static final String BROADCAST_RESOURCE_REFRESHED = "broadcast.resource.refreshed";

    /**
     * The broadcast message which will be sent when resource refresh failed.
     */
    public static final String BROADCAST_RESOURCE_FAILURE = "broadcast.resource.failure";

    /**
     * Creates a new {@link HttpOfflineResourcesSupport} using the specified
     * {@link Http} as a decorated and the given {@link HttpConfiguration}.
     * <p/>
     * Uses default implementation for the cache (see
     * {@link #getDefaultCache(HttpConfiguration)}).
     */
    public HttpOfflineResourcesSupport(Http http, HttpConfiguration httpConfiguration) {
        this(http, httpConfiguration, null);
    }

    /**
     * Creates a new {@link HttpOfflineResourcesSupport} using the specified
     * {@link Http} as a decorated and the given {@link HttpConfiguration}.
     * <p/>
     * Uses the given cache, or the default implementation {@link TwoLevelCache}
     * if no cache is provided.
     *
     * @param decoratedHttp             the decorated {@link Http}
     * @param httpConfiguration         A configuration object with the base configuration of
     *                                  the needed {@link Http} object.
     * @param localCache                a cache which stores the available resources for reuse, if
     *                                  null, then a default implementation {@link TwoLevelCache} is
     *                                  used
     */
    HttpOfflineResourcesSupport(Http decoratedHttp, HttpConfiguration httpConfiguration,
                                Cache<String, ExpirableResource<byte[]>> localCache) {
        super(decoratedHttp);
        // When no cache is given, expirableLocalBundleCache is set as a side effect of building
        // the default cache. With a custom cache it stays null until setExpirableLocalBundleCache
        // is called, and until then addPreBundledMapping throws.
        this.cache = (localCache != null ? localCache : getDefaultCache(httpConfiguration));
        this.manifestURI = httpConfiguration.getManifestURI();
        this.charset = httpConfiguration.getCharset();
    }

    private Cache<String, ExpirableResource<byte[]>> getDefaultCache(HttpConfiguration httpConfiguration) {
        // configure disk cache
        try {
            expirableLocalBundleCache = getLocalBundleCache(httpConfiguration);
            return CacheFactory.newTwoLevelCache(getDiskCache(httpConfiguration), expirableLocalBundleCache);
        } catch (Exception e) {
            // Disk or bundle setup errors are wrapped in an unchecked exception, so the
            // constructor fails instead of leaving the object without a cache.
            throw new RuntimeException("Cannot initialize default cache, plase check the config", e);
        }

    }

    private Cache<String, ExpirableResource<byte[]>> getDiskCache(HttpConfiguration httpConfiguration) throws PackageManager.NameNotFoundException, IOException {
        return new DiskCache(httpConfiguration.getDiskCacheStorageFileDir(), httpConfiguration.getDiskCacheMaxStorageInBytes());

    }

    private ExpirableLocalBundleCache<String> getLocalBundleCache(HttpConfiguration httpConfiguration) throws IOException {
        String manifestURL = httpConfiguration.getManifestURI();
        String baseURL = OfflineResourcesUtils.findBaseUrl(manifestURL);
        String cachePrefix = httpConfiguration.getBundledResourcesPath();
        String mappingFileName = httpConfiguration.getLocalMappingFile();
        LocalBundleCache<String> localBundleCache = new LocalBundleCache<String>(cachePrefix, baseURL, mappingFileName);
        return new ExpirableLocalBundleCache<String>(localBundleCache);
    }

    /**
     * Returns the {@link OfflineResourcesManifest} for the configured
     * {@link HttpOfflineResourcesSupport#manifestURI}.
     *
     * @return The {@link OfflineResourcesManifest}.
     */
    public OfflineResourcesManifest getOfflineResourcesManifest() {
        return getOfflineResourcesManifest(manifestURI);
    }

    /**
     * Returns the {@link OfflineResourcesManifest} for the specified url. If the
     * manifest is not found, an empty manifest is returned.
     *
     * @param url The url of the manifest.
     * @return The {@link OfflineResourcesManifest}.
     */
    public OfflineResourcesManifest getOfflineResourcesManifest(String url) throws OfflineResourceNotFound {
        // The empty default is built from the configured manifestURI, not from url, so the same
        // base is used whatever url was asked for. On any fetch or parse error the cached manifest
        // entry is invalidated and the empty manifest is returned. Additional resources
        // are still added to it.
        OfflineResourcesManifest offlineResourcesManifest = new OfflineResourcesManifest(manifestURI);
        boolean resourceFetched = false;
        try {
            Response resp = fetchOfflineResourcesManifestContent(url);
            resourceFetched = true;
            // This call already adds the additional resources, and they are added again below.
            // addOfflineResource is therefore called twice for each one on the success path.
            offlineResourcesManifest = loadOfflineResourcesManifestFromResponse(resp);
        } catch (Exception e) {
            Log.e(LOG_TAG, resourceFetched ? "Error parsing offline resources manifest" : "Error getting offline resources manifest", e);
            // manifest not found an empty one is returned
            cache.invalidate(manifestURI);
        }
        addAdditionalOfflineResourcesIntoManifest(offlineResourcesManifest);
        return offlineResourcesManifest;
    }


    private Response fetchOfflineResourcesManifestContent(String url) throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException,

            HttpErrorException, SerializationException, IOException, URISyntaxException {
        Response resp;
        // The manifest itself is served only from the cache, or the bundled assets through the
        // two-level cache, and never goes out to the network here. Any other url triggers a
        // network GET of manifestURI through this decorator, not a GET of url.
        if (isManifest(url)) {
            Log.i(LOG_TAG, "Loading manifest '" + url + "' from cache or assets");
            ExpirableResource<byte[]> cachedResource = cache.getIfPresent(url);
            if (cachedResource == null) {
                // manifest not found an empty one is returned
                Log.e(LOG_TAG, "Bundled offline resources manifest not found '" + url + "'");
                cache.invalidate(url);
                throw new OfflineResourceNotFound(url);
            } else {
                resp = new Response();
                resp.setResponseData(cachedResource.getValue());
            }
        } else {
            Log.i(LOG_TAG, "Fetching manifest for '" + url + "' with update check for manifest started");

            // This goes through get, so it runs executeRequest again, and executeRequest calls
            // getOfflineResourcesManifest for manifestURI. That reaches the cache branch above, so
            // the recursion is at most one level deep.
            resp = get(new Request(new URI(manifestURI)));
        }
        return resp;
    }

    private OfflineResourcesManifest loadOfflineResourcesManifestFromResponse(Object responseObject) throws JsonSerializationException {
        OfflineResourcesManifest offlineResourcesManifest = new OfflineResourcesManifest(manifestURI);
        // check if the response object is a JSONObject, if is not
        // deserialize it using the given JSON deserializer
        JSONObject json;
        if (responseObject instanceof JSONObject) {
            json = (JSONObject) responseObject;
        } else {
            Response jsonResponse = HttpJsonSupport.deserializeResponseIntoJson((Response) responseObject, charset);
            json = (JSONObject) jsonResponse.getResponseObject();
        }
        offlineResourcesManifest.loadFromJson(json);
        addAdditionalOfflineResourcesIntoManifest(offlineResourcesManifest);
        return offlineResourcesManifest;
    }

    /**
     * Checks if the given url is a resource defined in the specified
     * offlineResourcesManifest and returns the OfflineResource instance.
     *
     * @param url                      The url to be checked.
     * @param offlineResourcesManifest The offline resources manifest.
     * @return Returns the {@link OfflineResource} for the specified URL if it
     * exists in the given offlineResourcesManifest, otherwise null.
     */
    public OfflineResource getOfflineResource(String url, OfflineResourcesManifest offlineResourcesManifest) {

        OfflineResource offlineResource = null;
        if (isOfflineResource(url, offlineResourcesManifest)) {
            offlineResource = offlineResourcesManifest.findOfflineResource(url);
        }
        return offlineResource;
    }

    private boolean isOfflineResource(String url, OfflineResourcesManifest offlineResourcesManifest) {
        return isManifest(url) || offlineResourcesManifest.isOfflineResource(url);
    }

    private boolean isManifest(String url) {
        return manifestURI.equals(url);
    }

    /**
     * Returns the cached version for the specified url. If the url is not found
     * in cache or in assets, then {@link OfflineResourceNotFound} is thrown.
     *
     * @param url The url of the cached resource.
     * @return The cached resource.
     * @throws OfflineResourceNotFound If the specified url is not cached and mapping with
     *                                 local bundled resource does not exist.
     */
    public ExpirableResource<byte[]> getCachedResource(String url) throws OfflineResourceNotFound {

        ExpirableResource<byte[]> cachedResource = cache.getIfPresent(url);
        if (cachedResource == null) {
            // resource not found in cache, an exception is thrown
            Log.i(LOG_TAG, "Cached version of '" + url + "' NOT found in cache or assets bundle");
            throw new OfflineResourceNotFound(url);
        }
        return cachedResource;
    }

    /**
     * A GET request is executed to the specified url. Offline resources are
     * served from the cache.
     *
     * @param request The {@link Request} data.
     * @return Returns the {@link Response} for the given url.
     * @throws ServiceInitializationException
     * @throws HttpTimeoutException
     * @throws HttpCommunicationException
     * @throws IOException
     */
    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException, HttpErrorException,
            SerializationException, IOException {
        AbstractRequestExecutor executor = new GetRequestExecutor(getDecorated());
        return executeRequest(request, executor);
    }

    /**
     * A POST request is executed to the specified url. Offline resources are
     * served from the cache.
     *
     * @param request The {@link Request} data.
     * @return Returns the {@link Response} for the given url.
     * @throws ServiceInitializationException
     * @throws HttpTimeoutException
     * @throws HttpCommunicationException
     * @throws IOException
     */
    @Override
    public Response post(Request request) throws HttpTimeoutException, HttpCommunicationException, ServiceInitializationException, HttpErrorException,
            SerializationException, IOException {
        AbstractRequestExecutor executor = new PostRequestExecutor(getDecorated());
        return executeRequest(request, executor);
    }

    private Response executeRequest(Request request, AbstractRequestExecutor executor) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {
        Response response;
        if (isDecoratorDisabledInRequest(request)) {
            response = executor.executeRequest(request);
            response = HttpModelUtil.createResponseWithRequestId(request.getId(), response);
            return response;
        } else {

            String url = request.getUri().toString();
            Log.i(LOG_TAG, String.format("%s '%s', called by request with id: %s ", executor.getRequestType(), url, request.getId()));

            // The manifest is loaded again on every request that has the decorator enabled.
            // Nothing is memoised, so each call goes to the cache or the network.
            OfflineResourcesManifest offlineResourcesManifest = getOfflineResourcesManifest(url);
            OfflineResource offlineResource = getOfflineResource(url, offlineResourcesManifest);
            if (offlineResource != null) {
                response = getResource(offlineResourcesManifest, offlineResource, request.getHeaders(), request.getId());
            } else {
                response = executor.executeRequest(request);
            }
            response = HttpModelUtil.createResponseWithRequestId(request.getId(), response);
            return response;
        }
    }

    /**
     * Returns a response containing the cached data for the specified
     * offline resource.
     * <p/>
     * If the cached version for the resource url is available, then it will be
     * returned, otherwise {@link OfflineResourceNotFound} will be thrown.
     * <p/>
     * Checking for updates for the resource may be started in background if
     * needed.
     *
     * @param offlineResourcesManifest The offline resources.
     * @return Returns the response for the cached version of the resource.
     */
    private Response getResource(OfflineResourcesManifest offlineResourcesManifest, OfflineResource offlineResource, Map<String, String> originalHeaders,
                                 String requestId) {

        String url = offlineResource.getUrl();

        Log.i(LOG_TAG, "Getting cached version for '" + url + "', called by request with id: " + requestId);

        ExpirableResource<byte[]> cachedResource = null;
        try {
            // On a miss the resource has no cached copy, so an update is started in the background
            // first and the exception is then rethrown to the caller. The caller gets
            // OfflineResourceNotFound while the download runs.
            cachedResource = getCachedResource(url);
        } catch (OfflineResourceNotFound ex) {
            // start update and throw the exception afterwards
            startUpdateInBackground(offlineResourcesManifest, offlineResource, cachedResource, originalHeaders, false, requestId);
            throw ex;
        }

        // ignoreCacheTimeout is false on the request path. Expiry uses the resource's check
        // frequency, and the autoUpdate policy is respected.
        if (shouldCheckForUpdate(offlineResource, cachedResource, false)) {
            startUpdateInBackground(offlineResourcesManifest, offlineResource, cachedResource, originalHeaders, false, requestId);
        } else {
            Log.i(LOG_TAG,
                    "Up-to-date cached version of '" + url + "' found in cache, update check will NOT be started, called by request with id: " + requestId);
            broadcastResourceNotRefreshed(url, requestId);
        }
        byte[] content = cachedResource.getValue();
        String contentType = cachedResource.getContentType();
        return createOfflineResourceResponse(url, content, contentType, cachedResource.getHeaders());
    }

    private Response createOfflineResourceResponse(String url, byte[] content, String contentType, Map<String, String> cachedHeaders) {
        Response response = new Response();
        response.setStatusCode(HttpStatus.SC_OK);
        response.setStatusReasonPhrase("OK");
        response.setResponseData(content);
        response.setHeaders(cachedHeaders);
        // The cached content type takes priority. The url's extension is used only when the cached
        // type is null.
        response.setContentType((contentType == null ? getMimeType(url) : contentType));
        return response;
    }

    /**
     * Checks if an update for "cachedResource" is necessary.
     * <p/>
     * NOTE: an update starts only if the "cachedResource" content is
     * expired AND etag and/or lastModified from manifest are different than
     * serverEtag and/or serverLastModified from cachedResource.
     *
     * @param offlineResource    The {@link OfflineResource}.
     * @param cachedResource     The cached resource.
     * @param ignoreCacheTimeout Whether cache timeout and resource specific configuration will be ignored.
     */
    public boolean shouldCheckForUpdate(OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource, boolean ignoreCacheTimeout) {

        boolean startUpdate = false;

        String url = offlineResource.getUrl();

        if (isResourceExpired(offlineResource, cachedResource, ignoreCacheTimeout)) {

            Log.i(LOG_TAG, "Expired cached version of '" + url + "' found in cache, autoUpdate=" + offlineResource.getAutoUpdate().toString()
                    + (ignoreCacheTimeout ? ", manual check" : ""));

            if (isResourceChangedInManifest(offlineResource, cachedResource)) {

                if (isAutoUpdateEnabledForResource(offlineResource, ignoreCacheTimeout)) {
                    startUpdate = true;

                    Log.i(LOG_TAG,
                            "Expired cached version of '" + url + "' will be updated becase of autoUpdate=" + offlineResource.getAutoUpdate().toString()
                                    + (ignoreCacheTimeout ? " and manual check" : ""));
                } else {
                    Log.i(LOG_TAG, "Expired cached version of '" + url + "' will NOT be updated becase of autoUpdate=" + offlineResource.getAutoUpdate().toString());
                }

            } else {
                Log.i(LOG_TAG,
                        "Expired cached version of '" + url
                                + "' is has same etag and/or last modified as in manifest");
            }
        } else {
            Log.i(LOG_TAG, "Up-to date cached version of '" + url + "' found in cache");

        }
        return startUpdate;
    }

    private boolean isResourceExpired(OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource, boolean ignoreCacheTimeout) {
        boolean expired = false;
        // getLastModified is the local store time set when the entry was written, not the server's
        // Last-Modified. Take a check frequency of 15 minutes: 60 * 15 * 1000 = 900000 ms, so an
        // entry stored at time T expires at T + 900000.
        Date lastModifiedDate = new Date(cachedResource.getLastModified());
        Date expiredDate = null;
        long nowMillis = System.currentTimeMillis();
        long frequencyInMinutes = offlineResource.getCheckFrequency();

        // a manual check frequency means the resource never expires on its own
        if (frequencyInMinutes != UpdatePolicy.CHECK_FREQUENCY_MANUAL) {
            long frequencyInMillis = 60L * frequencyInMinutes * 1000L;
            expiredDate = new Date(lastModifiedDate.getTime() + frequencyInMillis);
            expired = cachedResource.isExpired(nowMillis, frequencyInMillis);
        } else {
            // With frequency 0 the entry expires only when a manual check asks for it, that is
            // when ignoreCacheTimeout is true.
            expired = ignoreCacheTimeout;
        }

        Log.i(LOG_TAG, "Cached version for '" + offlineResource.getUrl() + "' was modified: " + lastModifiedDate + ", expires: "
                + (expiredDate == null ? "never" : expiredDate) + ", " + (expired ? "is expired now" : "is not yet expired") + ", now: "
                + new Date(nowMillis));
        return expired;
    }

    private boolean isResourceChangedInManifest(OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource) {
        boolean changedInManifest = true;
        // check if etag from manifest is different than serverEtag from
        // cachedResource
        String etagFromManifest = offlineResource.getEtag();
        String lastModifiedFromManifest = offlineResource.getLastModified();

        // if the manifest does not contain etag or lastModified information
        // then updateif resource expired
        if (etagFromManifest != null || lastModifiedFromManifest != null) {

            String serverEtag = cachedResource.getServerEtag();
            String serverLastModified = cachedResource.getServerLastModified();

            // Empty server values are turned into null so that they compare equal to a manifest
            // field that is null.
            serverEtag = ("".equals(serverEtag) ? null : serverEtag);
            serverLastModified = ("".equals(serverLastModified) ? null : serverLastModified);

            // A missing etag or last-modified in the manifest counts as a match.
            boolean sameEtag = etagFromManifest == null || TextUtils.equals(etagFromManifest, serverEtag);

            boolean sameLastModified = lastModifiedFromManifest == null || TextUtils.equals(lastModifiedFromManifest, serverLastModified);

            changedInManifest = !(sameEtag && sameLastModified);
        }
        return changedInManifest;
    }

    private boolean isAutoUpdateEnabledForResource(OfflineResource offlineResource, boolean ignoreCacheTimeout) {
        boolean enabled = true;
        // only check auto update when it is not a manual update
        if (!ignoreCacheTimeout) {
            // check if auto update is needed
            UpdatePolicy.AutoUpdate autoUpdate = offlineResource.getAutoUpdate();
            enabled = autoUpdate == UpdatePolicy.AutoUpdate.per_resource || autoUpdate == UpdatePolicy.AutoUpdate.full;
        }
        return enabled;
    }

    /**
     * Start update in background for the specified resource.
     *
     * @param offlineResourcesManifest The offline resources management bean.
     * @param offlineResource          Start an update for this resource.
     * @param cachedResource           The cached resource.
     * @param headers                  The request headers
     * @param requestId                The id of the request which will trigger update for the specified resource.
     */
    public void startUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final OfflineResource offlineResource,
                                        final ExpirableResource<byte[]> cachedResource, final Map<String, String> headers, final String requestId) {

        startUpdateInBackground(offlineResourcesManifest, offlineResource, cachedResource, headers, true, requestId);
    }

    /**
     * The request path calls this with ignoreCacheTimeout set to false. Public callers get true
     * from the public overload.
     */
    private void startUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final OfflineResource offlineResource,
                                         final ExpirableResource<byte[]> cachedResource, final Map<String, String> headers, final boolean ignoreCacheTimeout, final String requestId) {
        Log.i(LOG_TAG, "Starting update check for resource '" + offlineResource.getUrl() + " ' in background");

        // The work runs on the global dispatcher, and this method returns before the update
        // starts. Results are reported only through local broadcasts.
        Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {

            @Override
            public Void call() {
                startUpdate(offlineResourcesManifest, offlineResource, cachedResource, headers, ignoreCacheTimeout, requestId);
                return null;
            }
        });

    }

    /**
     * Start an update for the specified offline resource. Depending on the
     * "autoUpdate" property the update will be started only for the specified
     * offline resource or for all resources in manifest.
     * <p/>
     * NOTE: This method waits for all updates to be downloaded or time-out.
     *
     * @param offlineResourcesManifest The offline resources management bean.
     * @param offlineResource          Start an update for this resource.
     * @param cachedResource           The cached resource.
     * @param headers                  The request headers
     * @param requestId                The id of the request which will trigger update for the specified resource.
     * @see #startUpdateInBackground(OfflineResourcesManifest, OfflineResource,
     * ExpirableResource, Map, String)
     */
    public void startUpdate(OfflineResourcesManifest offlineResourcesManifest, OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource,
                            Map<String, String> headers, String requestId) {
        startUpdate(offlineResourcesManifest, offlineResource, cachedResource, headers, true, requestId);
    }

    private void startUpdate(OfflineResourcesManifest offlineResourcesManifest, OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource,
                             Map<String, String> headers, boolean ignoreCacheTimeout, String requestId) {

        UpdatePolicy.AutoUpdate autoUpdate = offlineResource.getAutoUpdate();
        String url = offlineResource.getUrl();
        Log.i(LOG_TAG, "Checking what kind of update should be started for '" + url + "' with autoUpdate=" + autoUpdate.toString());

        // A resource set to "full" starts an update of every resource in the manifest that needs
        // one, not just this resource.
        switch (autoUpdate) {
            case full:
                Log.i(LOG_TAG, "Starting full update check for '" + url + "' and other resources");

                startFullUpdate(offlineResourcesManifest, headers, ignoreCacheTimeout, requestId);
                break;
            case per_resource:
                Log.i(LOG_TAG, "Starting update check for '" + url + "'");

                updateResource(offlineResourcesManifest, offlineResource, cachedResource, headers, requestId);
                break;

            case off:
                Log.i(LOG_TAG, "Update check for '" + url + "' NOT started because of autoUpdate=\"off\" in manifest");
                break;
            // An autoUpdate value not listed above does nothing.
            default:
        }
    }

    /**
     * Do a full update process for the specified offlineResourcesManifest in background. Updates for all resources in
     * manifest will be fetched for download.
     * <p/>
     * NOTE: This method does not wait for results and returns immediately.
     *
     * @param offlineResourcesManifest the offline resources management bean
     * @param headers                  the request headers
     * @param requestId                the id of the request which will trigger update for the specified resource
     * @see #startFullUpdate(OfflineResourcesManifest, java.util.Map, String)
     */
    public void startFullUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final Map<String, String> headers, String requestId) {
        startFullUpdateInBackground(offlineResourcesManifest, headers, true, requestId);
    }

    private void startFullUpdateInBackground(final OfflineResourcesManifest offlineResourcesManifest, final Map<String, String> headers, final boolean ignoreCacheTimeout, final String requestId) {
        Log.i(LOG_TAG, "Starting full update check in background");
        Dispatch.getGlobalDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() {
                startFullUpdate(offlineResourcesManifest, headers, ignoreCacheTimeout, requestId);
                return null;
            }
        });
    }

    /**
     * Do a full update process for the specified offlineResourcesManifest. Updates for all resources in manifest will
     * be fetched for download. <p/>
     * NOTE: This method waits for all updates to be downloaded.
     *
     * @param offlineResourcesManifest the offline resources management bean
     * @param headers                  the request headers
     * @param requestId                the id of the request which will trigger update for the specified resource
     * @see #startFullUpdateInBackground(OfflineResourcesManifest, java.util.Map, String)
     */
    public void startFullUpdate(OfflineResourcesManifest offlineResourcesManifest, Map<String, String> headers, String requestId) {
        startFullUpdate(offlineResourcesManifest, headers, true, requestId);
    }

    private void startFullUpdate(OfflineResourcesManifest offlineResourcesManifest, Map<String, String> headers, boolean ignoreCacheTimeout, String requestId) {
        int i = 0;
        // The list is built synchronously before any download starts. The manifest is not re-read
        // between updates, and resources are updated one after another, in order.
        List<OfflineResource> resources = getResourcesNeedingUpdate(offlineResourcesManifest, ignoreCacheTimeout);
        Log.i(LOG_TAG, "Full update check started, " + resources.size() + " will be updated");

        for (OfflineResource offlineResource : resources) {
            i++;
            String url = offlineResource.getUrl();
            ExpirableResource<byte[]> cachedResource = null;
            try {
                // A resource with no cached copy is still updated. It then has no conditional
                // headers, and a 304 reply for it would fail inside updateResource.
                cachedResource = getCachedResource(url);
            } catch (OfflineResourceNotFound e) {
                Log.e(LOG_TAG, "Bundled version for '" + url + "' not found, but update will be started anyway");
            }
            Log.i(LOG_TAG, "Updating resource " + i);

            updateResource(offlineResourcesManifest, offlineResource, cachedResource, headers, requestId);

            Log.i(LOG_TAG, "Resource " + i + " updated");

        }
        Log.i(LOG_TAG, "Updated all " + resources.size() + " resources");

    }

    /**
     * Return a list with all resources which needs to be update, based on the
     * configuration in the specified
     * {@link OfflineResourcesManifest#getAllResources()}.
     *
     * @param offlineResourcesManifest offline resources management bean
     * @return list with all resources which needs to be updated
     */
    public List<OfflineResource> getResourcesNeedingUpdate(OfflineResourcesManifest offlineResourcesManifest) {
        return getResourcesNeedingUpdate(offlineResourcesManifest, true);
    }

    private List<OfflineResource> getResourcesNeedingUpdate(OfflineResourcesManifest offlineResourcesManifest, boolean ignoreCacheTimeout) {
        List<OfflineResource> resourcesNeedingUpdate = new ArrayList<OfflineResource>();
        Collection<OfflineResource> resources = offlineResourcesManifest.getAllResources();
        for (OfflineResource offlineResource : resources) {
            String url = offlineResource.getUrl();
            try {

                ExpirableResource<byte[]> cachedResource = getCachedResource(url);
                if (shouldCheckForUpdate(offlineResource, cachedResource, ignoreCacheTimeout)) {
                    resourcesNeedingUpdate.add(offlineResource);
                }
            } catch (OfflineResourceNotFound e) {
                // resources which are not found in the bundle are updated as well
                resourcesNeedingUpdate.add(offlineResource);
                Log.e(LOG_TAG, "Bundled version for '" + url + "' not found");
            }
        }
        return resourcesNeedingUpdate;
    }

    private void updateResource(OfflineResourcesManifest offlineResourcesManifest, OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource,
                                Map<String, String> originalHeaders, String requestId) {

        String url = offlineResource.getUrl();

        Log.i(LOG_TAG, "Update check started for '" + url + "'");

        try {

            // add optimization headers (if-none-match and/or if-modified-since)
            Map<String, String> headers = addOptimizationHeaders(cachedResource, originalHeaders);

            Request request = new Request(requestId, new URI(url));
            request.setHeaders(headers);

            // update the resource
            Response response = super.get(request);
            response = HttpModelUtil.createResponseWithRequestId(request.getId(), response);

            if (response == null) {
                broadcastResourceFailure(url, requestId);
                Log.w(LOG_TAG, "Error while trying to refresh the offline resource " + url + " , called by request with id: " + requestId);
            } else {
                int statusCode = response.getStatusCode();
                Header[] responseHeaders = null;
                byte[] responseBody = response.getResponseData();

                // The status code, headers and body are taken from the raw HttpResponse when the
                // wrapped object is one, because the values copied into Response may not match it.
                // EntityUtils.toByteArray reads the entity once, so the body must not be consumed
                // elsewhere before this point.
                if (response.getResponseObject() instanceof HttpResponse) {
                    //if it is the original response object use it to get the status code
                    HttpResponse httpResponse = (HttpResponse) response.getResponseObject();
                    StatusLine statusLine = httpResponse.getStatusLine();
                    if (statusLine != null) {
                        statusCode = statusLine.getStatusCode();
                    }
                    responseHeaders = httpResponse.getAllHeaders();
                    responseBody = EntityUtils.toByteArray(httpResponse.getEntity());
                } else if ((response instanceof ResponseWithId)) {
                    //if it is a ResponseWithId, get the first non ResponseWithId in the chain
                    ResponseWithId responseWithId = (ResponseWithId) response;
                    while (responseWithId != null && responseWithId.getWrappedResponse() instanceof ResponseWithId) {
                        responseWithId = (ResponseWithId) responseWithId.getWrappedResponse();
                    }

                    if (responseWithId != null) {

                        Response innerResponse = responseWithId.getWrappedResponse();
                        if (innerResponse != null && innerResponse.getHeaders() != null) {
                            responseHeaders = new Header[innerResponse.getHeaders().size()];
                            int i = 0;
                            for (Map.Entry<String, String> headerEntry : innerResponse.getHeaders().entrySet()) {
                                responseHeaders[i++] = new BasicHeader(headerEntry.getKey(), headerEntry.getValue());
                            }
                        }
                    }
                }

                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_NOT_MODIFIED) {
                    Log.e(LOG_TAG, "Recived error " + statusCode + " status code for '" + url + "', called by request with id: " + requestId);
                } else {
                    Log.i(LOG_TAG, "Recived " + statusCode + " status code for '" + url + "', called by request with id: " + requestId);
                }

                // Only 200 with a body or 304 changes the cache. Every other status, and a 200
                // with a null body, leaves the existing cached copy in place and broadcasts a
                // failure.
                if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                    Log.i(LOG_TAG, "Server responded with 304, resource '" + url + "' is not modified on server sice we last checked, called by request with id: " + requestId);

                    // use the existing cached resource but update the lastTimeAccessed
                    storeNotModifiedResponse(offlineResource, cachedResource, responseHeaders);
                    broadcastResourceNotRefreshed(url, requestId);
                } else if (statusCode == HttpStatus.SC_OK && responseBody != null) {

                    storeModifiedResponse(offlineResource, responseBody, responseHeaders);
                    broadcastResourceRefreshed(url, requestId);
                } else {
                    // the update is a failure, the local version will NOT be deleted
                    Log.w(LOG_TAG, "Error while trying to download offline resource '" + url + "', status code " + statusCode + " recived, called by request with id: "
                            + requestId);
                    broadcastResourceFailure(url, requestId);

                }
            }
        } catch (Exception e) {
            broadcastResourceFailure(url, requestId);
            Log.w(LOG_TAG, "Error while trying to download offline resource '" + url + "', called by request with id: " + requestId, e);
        }
    }

    /**
     * Stores the specified url and data into cache with the current time as
     * last modified.
     *
     * @param offlineResource The resource to be stored.
     * @param data            The new data of the resource.
     * @param headers         The response headers.
     */
    public void storeModifiedResponse(OfflineResource offlineResource, byte[] data, Header[] headers) {

        String url = offlineResource.getUrl();

        // The stored timestamp is the current local time, and expiry is measured from it. Etag,
        // last-modified and content type come from the response headers.
        ExpirableResource<byte[]> res = new ExpirableResource<byte[]>(data, System.currentTimeMillis(), ExpirableResource.parseHeaders(headers));

        cache.put(url, res);
        Log.d(LOG_TAG, "Stored in cache '" + url + "', Last modified: " + res.getServerLastModified() + ", Etag: " + res.getServerEtag() + ", ContentType: "
                + res.getContentType());

    }

    /**
     * Stores the specified url again with the old data and updates the
     * last modified timestamp.
     *
     * @param offlineResource The offline resources management bean.
     * @param cachedResource  The old cached resource.
     */
    public void storeNotModifiedResponse(OfflineResource offlineResource, ExpirableResource<byte[]> cachedResource, Header[] responseHeaders) {

        String url = offlineResource.getUrl();
        ExpirableResource<byte[]> res = new ExpirableResource<byte[]>(cachedResource.getValue(), System.currentTimeMillis(), cachedResource.getHeaders());

        cache.put(url, res);
        Log.d(LOG_TAG, "Stored NOT modified in cache '" + url + "', Last modified: " + res.getServerLastModified() + ", Etag: " + res.getServerEtag()
                + ", ContentType: " + res.getContentType());
    }

    /**
     * Adds the "if-none-match" and/or the "if-modified-since" headers to the
     * specified headers, based on the provided <code>resource</code>. The
     * "if-none-match" and "if-modified-since" headers are added based on the
     * serverEtag and the serverLastModified values which where retrieved when
     * the resource was last updated.
     * <p/>
     *
     * @param cachedResource cachedResource
     * @param headers        the request headers, copied before the validators are added
     * @return returns the headers with "if none match" and "if modified since"
     * headers from the specified "headers" and the "if-none-match" and
     * "if-modified-since" headers which has been added based on values
     * from the resource parameter
     */
    private Map<String, String> addOptimizationHeaders(ExpirableResource<byte[]> cachedResource, Map<String, String> headers) {

        Map<String, String> headersToUpdate = headers == null ? null : new HashMap<String, String>(headers);

        if (cachedResource != null) {
            String serverLastModified = cachedResource.getServerLastModified();
            String serverEtag = cachedResource.getServerEtag();

            if (!TextUtils.isEmpty(serverLastModified)) {
                if (headersToUpdate == null) {
                    headersToUpdate = new HashMap<String, String>();
                }
                headersToUpdate.put("If-Modified-Since", serverLastModified);
            }

            if (!TextUtils.isEmpty(serverEtag)) {
                if (headersToUpdate == null) {
                    headersToUpdate = new HashMap<String, String>();
                }
                headersToUpdate.put("If-None-Match", serverEtag);
            }
        }
        return headersToUpdate;
    }

    /**
     * Broadcasts that a resource was not refreshed (because it was not
     * modified).
     *
     * @param resourceURL url of resource that needs to be refreshed
     * @param requestId   the id of the request which will trigger update for the specified resource
     */
    private void broadcastResourceNotRefreshed(final String resourceURL, final String requestId) {

        Intent intent = new Intent(BROADCAST_RESOURCE_NOT_REFRESHED);
        intent.putExtra(BROADCAST_RESOURCE_NAME, resourceURL);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);

        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_NOT_REFRESHED for '" + resourceURL + "', called by request with id: " + requestId);

    }

    /**
     * Broadcasts that a resource failed to be refreshed.
     */
    private void broadcastResourceFailure(final String resourceURL, final String requestId) {

        Intent intent = new Intent(BROADCAST_RESOURCE_FAILURE);
        intent.putExtra(BROADCAST_RESOURCE_NAME, resourceURL);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);

        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_FAILURE for '" + resourceURL + "', called by request with id: " + requestId);

    }

    /**
     * Broadcasts that a resource has been refreshed.
     */
    private void broadcastResourceRefreshed(final String resourceURL, final String requestId) {

        Intent intent = new Intent(BROADCAST_RESOURCE_REFRESHED);
        intent.putExtra(BROADCAST_RESOURCE_NAME, resourceURL);
        intent.putExtra(BROADCAST_RESOURCE_REQUEST_ID, requestId);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).sendBroadcast(intent);

        Log.d(LOG_TAG, "Broadcasted BROADCAST_RESOURCE_REFRESHED for '" + resourceURL + "', called by request with id: " + requestId);
    }

    /**
     * Returns the {@link Cache} with all cached web resources.
     */
    public Cache<String, ExpirableResource<byte[]>> getCache() {
        return cache;
    }

    /**
     * Closes the cache if it is a {@link DiskCache} or a {@link TwoLevelCache}.
     */
    private void tryCloseCache() {

        // The DiskCache test comes first. Caches of any other type are left open.
        if (cache instanceof DiskCache) {
            ((DiskCache) cache).close();
        } else if (cache instanceof TwoLevelCache) {
            ((TwoLevelCache) cache).tryClose();
        }
    }

    /**
     * Cleans up the decorated {@link Http} and closes the
     * {@link HttpOfflineResourcesSupport#cache} if possible.
     */
    @Override
    public void cleanUp() {
        // The decorated Http is cleaned up before the cache is closed.
        super.cleanUp();

        tryCloseCache();

    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // Offline support stays on when a request has no configuration. It is off only when the
        // configuration is present and explicitly disables it.
        return requestConfiguration != null && !requestConfiguration.getEnableOfflineResourcesSupport();
    }

    /**
     * Tries to get the mime type of the specified file url.
     */
    private static String getMimeType(String fileUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);

        // in some cases we get the extension this way
        if ("".equals(extension) && fileUrl != null) {
            int start = fileUrl.lastIndexOf('.');
            int end = fileUrl.length();
            if (start > 0 && start < end) {
                if (end - start <= 4) {
                    extension = fileUrl.substring(start + 1);
                }
            }
        }

        if (extension != null) {
            extension = extension.toLowerCase();
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension is returned as is, for example "xyz", so the content type may not
        // be a real MIME type.
        if (mimeType == null) {
            return extension;
        }
        return mimeType;
    }

    /**
     * Add an additional offline resource to the manifest.
     *
     * @param offlineResource the offline resources which should be added to the {@link OfflineResourcesManifest}.
     */
    public void addAdditionalOfflineResource(OfflineResource offlineResource) {
        additionalOfflineResources.add(offlineResource);
    }

    /**
     * Adds the additional offline resources to the general offline resources manifest.
     *
     * @param offlineResourcesManifest the {@link OfflineResourcesManifest}.
     */
    private void addAdditionalOfflineResourcesIntoManifest(OfflineResourcesManifest offlineResourcesManifest) {
        for (OfflineResource offlineResource : additionalOfflineResources) {
            offlineResourcesManifest.addOfflineResource(offlineResource);
        }
    }

    /**
     * Adds an antry to the local mapping file.
     *
     * @param url      the url of the resource
     * @param filename the filename to be read
     */
    public void addPreBundledMapping(String url, String filename) {

        if (expirableLocalBundleCache == null) {
            throw new RuntimeException("expirableLocalBundleCache must not be null to use addPreBundledMapping()");
        }
        expirableLocalBundleCache.addLocalMapping(url, filename);
    }

    /**
     * Sets the expirable local bundle cache.
     *
     * @param expirableLocalBundleCache the expirable local bundle cache
     */
    protected void setExpirableLocalBundleCache(ExpirableLocalBundleCache<String> expirableLocalBundleCache) {
        this.expirableLocalBundleCache = expirableLocalBundleCache;
    }
}
