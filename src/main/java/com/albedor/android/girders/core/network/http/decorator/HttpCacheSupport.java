package com.albedor.android.girders.core.network.http.decorator;

import ch.boye.httpclientandroidlib.HttpStatus;

import com.google.common.cache.Cache;
import com.albedor.android.girders.core.cache.CacheFactory;
import com.albedor.android.girders.core.cache.CacheUtil;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.AbstractRequestExecutor;
import com.albedor.android.girders.core.network.http.GetRequestExecutor;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.PostRequestExecutor;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

/**
 * A decorator that provides a support for an HTTP based cache identified by an ID. If the response for the ID is found
 * in the cache, the request will not be sent and the response will be returned immediately,<br />
 * <p>
 * It is also possible to disable the cache entirely by registering this decorator only in specific stacks - see
 * {@link HttpDecorator}. It is also possible to disable the cache per call. A default instance can be construed using
 * {@link #HttpCacheSupport(Http, HttpConfiguration)}.
 * <p>
 * The {@link HttpCacheSupport} stores the answers in-memory. If a
 * call with the same ID is performed, and the response is in the cache, the request will not reach out to the
 * lower-layer {@link Http} object but only the cached response will be returned right away. If the request is
 * executed simultaneously with a different thread for the same ID, a barrier will be raised and only one of both will
 * be passed at a time. Once the first request is done and the answer is put in the cache, the second request will get
 * the answer directly from the cache.
 */
public class HttpCacheSupport extends HttpDecorator implements ThreadSafe {

    /**
     * Maps each cache identifier to a fair single-permit semaphore, so requests with the same
     * identifier run one after another while different identifiers never wait on each other.
     */
    private IdenticalRequestsSemaphore identicalRequestsSemaphore;
    /**
     * Keyed by the request's cache identifier, not the request ID. The stored response keeps the
     * ID of whichever request filled the entry.
     */
    private Cache <String, Response> responseCache;

    /**
     * Returns the server's response cache of this HTTP client.
     *
     * @return
     *      The client cache.
     */
    public Cache<String, Response> getCache() {
        return responseCache;
    }

    /**
     * Constructor.
     *
     * @param decorated
     *      The Decorated HTTP client.
     */
    public HttpCacheSupport(Http decorated, HttpConfiguration config) {
        this(decorated, config, null, null);
    }

    /**
     * Package-private so that a cache and a semaphore can be injected. Passing null for either
     * creates a default instance.
     */
    HttpCacheSupport(Http decorated,
                     HttpConfiguration config,
                     Cache <String, Response> responseCache,
                     IdenticalRequestsSemaphore identicalRequestsSemaphore) {
        super(decorated);
        this.identicalRequestsSemaphore =
                identicalRequestsSemaphore == null ? new IdenticalRequestsSemaphore() : identicalRequestsSemaphore;
        this.responseCache = responseCache == null ? CacheFactory.newInMemoryCache() : responseCache;
    }

    /**
     * Sends a GET request to the given URI with the given request parameters. The response for the same ID needs to be
     * retrieved from the cache. If it is not found, the request will be executed.
     */
    @Override
    public Response get(Request request)
    throws ServiceInitializationException,
           HttpCommunicationException,
           HttpTimeoutException,
           HttpErrorException,
           SerializationException,
           IOException {
        return executeIdenticalRequestsNonConcurrently(request, new GetRequestExecutor(getDecorated()));
    }

    /**
     * Sends a POST request to the given URI with the given request parameters. The response for the same ID needs to be
     * retrieved from the cache. If it is not found, the request will be executed.
     */
    @Override
    public Response post(Request request)
    throws HttpTimeoutException,
           HttpCommunicationException,
           ServiceInitializationException,
           HttpErrorException,
           SerializationException,
           IOException {
        return executeIdenticalRequestsNonConcurrently(request, new PostRequestExecutor(getDecorated()));
    }

    private Response executeIdenticalRequestsNonConcurrently(final Request request, AbstractRequestExecutor
            requestExecutor)
    throws HttpTimeoutException,
           HttpCommunicationException,
           ServiceInitializationException,
           HttpErrorException,
           SerializationException,
           IOException {
        Response response;
        // A request that opts out neither reads nor writes the cache, and it is not serialized
        // with other requests that share its identifier.
        if (isDecoratorDisabledInRequest(request)) {
            response = requestExecutor.executeRequest(request);
        } else {
            String requestIdentifier = request.getCacheIdentifier();
            try {
                // The cache lookup and the fill both happen while the permit is held. A second
                // caller with the same identifier waits here and then finds the first caller's
                // response already cached, so only one network call is made.
                identicalRequestsSemaphore.acquire(requestIdentifier);
                response = executeRequests(request, requestExecutor);
            } finally {
                identicalRequestsSemaphore.release(requestIdentifier);
            }
        }

        return response;
    }

    private Response executeRequests(Request request, AbstractRequestExecutor requestExecutor)
    throws HttpTimeoutException,
           HttpCommunicationException,
           HttpErrorException,
           ServiceInitializationException,
           SerializationException,
           IOException {

        // Looking up again after acquiring the permit is what turns a waiting duplicate request
        // into a cache hit.
        Response resp = responseCache.getIfPresent(request.getCacheIdentifier());
        if (resp == null) {
            resp = requestExecutor.executeRequest(request);
            if (shouldCacheResponse(resp)) {
                responseCache.put(request.getCacheIdentifier(), resp);
            }
        }
        // Every returned response carries this request's ID, including cache hits. Cache hits come
        // from an entry that may have been stored under another request's ID.
        return HttpModelUtil.createResponseWithRequestId(request.getId(), resp);
    }

    /**
     * Only responses with 200 status code should be cached. For more sophisticated strategies one can override this
     * method.
     *
     * @param resp
     *         The response to be checked.
     *
     * @return <code>true</code> if the response should be cached, <code>false</code> otherwise.
     */
    protected boolean shouldCacheResponse(Response resp) {
        // Null responses and any status other than exactly 200 are never stored. For example, a
        // 204 or a 304 is fetched again on every call.
        return resp != null && resp.getStatusCode() == HttpStatus.SC_OK;
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        // Entries are invalidated before the cache is closed, so no stale response outlives the
        // cleanup.
        responseCache.invalidateAll();
        responseCache.cleanUp();
        CacheUtil.tryCloseCache(responseCache);
    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // A request with no configuration counts as enabled, so caching is on by default.
        return requestConfiguration != null && !requestConfiguration.isEnableCacheSupport();
    }
}
