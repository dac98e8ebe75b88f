/*
 * Serves requests whose URI scheme starts with "assets" from the app's bundled assets, and
 * forwards every other request to the wrapped Http through a GET or POST executor. get and post
 * each build an executor around the decorated instance and hand it to executeRequest.
 * executeRequest picks one of three routes: pass-through when the request's configuration turns
 * local resource support off, asset loading when the scheme matches, and pass-through otherwise.
 * An asset response carries the request id and the asset bytes and never reaches the decorated
 * Http.
 */
package com.albedor.android.girders.offline.decorator;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.io.file.FileStorage;
import com.albedor.android.girders.core.network.http.AbstractRequestExecutor;
import com.albedor.android.girders.core.network.http.GetRequestExecutor;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.PostRequestExecutor;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Provides support for loading bundled assets.
 * 
 */
public class HttpLocalResourceSupport extends HttpDecorator implements ThreadSafe {


    /**
     * The prefix of the scheme that local support will check for.
     */
    private static final String SCHEME_PREFIX = "assets";

    /**
     * {@inheritDoc}
     * 
     * @param decorated
     */
    public HttpLocalResourceSupport(Http decorated) {
        super(decorated);
    }

    /**
     * If local resource support is enabled and a local resource is requested this method
     * will serve it from the bundled assets, otherwise the request passes through.
     * 
     * @param request
     * 
     */
    @Override
    public Response get(Request request) throws ServiceInitializationException, HttpCommunicationException,
            HttpTimeoutException, HttpErrorException, SerializationException, IOException {

        // The executor is built on every call but used only on the pass-through routes; the asset
        // route ignores it.
        final GetRequestExecutor getRequestExecutor = new GetRequestExecutor(getDecorated());

        return executeRequest(request, getRequestExecutor);
    }

    @Override
    public Response post(Request request) throws HttpTimeoutException, HttpCommunicationException,
            ServiceInitializationException, HttpErrorException, SerializationException, IOException {

        final PostRequestExecutor postRequestExecutor = new PostRequestExecutor(getDecorated());

        return executeRequest(request, postRequestExecutor);
    }

    private Response executeRequest(Request request, final AbstractRequestExecutor requestExecutor) throws IOException,
            HttpTimeoutException, HttpCommunicationException, HttpErrorException, ServiceInitializationException,
            SerializationException {
        Response response;
        
        // Checked first, so a request that disables local resource support goes to the decorated
        // Http even when its scheme is an assets one.
        if (isDecoratorDisabledInRequest(request)) {
            response = requestExecutor.executeRequest(request);
        } else if (isLocalResourceRequested(request.getUri())) {
        	InputStream is = FileStorage.loadAsset(request.getUri().getHost() + request.getUri().getPath());
        	byte[] readByteArray;
        	try {
        		readByteArray = IOUtils.readByteArray(is);
        	} finally {
        		// Closing in finally releases the asset stream even when reading fails, and the
        		// read error still propagates.
        		is.close();
        	}
            // A fresh Response gets the request id so the caller can match it to its request; no
            // status or headers are set here.
            response = HttpModelUtil.createResponseWithRequestId(request.getId(), new Response());
            response.setResponseData(readByteArray);
        }
        else {
            response = requestExecutor.executeRequest(request);
        }
        return response;
    }

    /**
     * Checks if local resource is requested.
     * 
     * @param uri
     * 
     * @return true if a local resource is requested, false otherwise.
     */
    protected boolean isLocalResourceRequested(URI uri) {
        // Uses startsWith rather than equals, so any scheme that begins with "assets" counts as
        // local.
        return uri.getScheme().startsWith(SCHEME_PREFIX);
    }


    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        final RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // A request with no configuration keeps the decorator active; only an explicit false
        // disables it.
        return requestConfiguration != null && !requestConfiguration.getEnableLocalResourceSupport();
    }

}
