/*
 * Wraps another Http so that each GET and POST first runs through the decorated client, then hands
 * the request and the received response to handleResponse, whose return value becomes the caller's
 * result. Subclasses supply handleResponse and may throw HttpErrorException to turn a received
 * response into an error.
 */
package com.albedor.android.girders.core.network.http.decorator;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

public abstract class HttpResponseHandler extends HttpDecorator {

    public HttpResponseHandler(Http decorated) {
        super(decorated);
    }

    @Override
    public Response get(Request request)
        throws ServiceInitializationException,
               HttpCommunicationException,
               HttpTimeoutException,
               HttpErrorException,
               SerializationException,
               IOException {

        // handleResponse runs only after the lower layer returns normally; any exception thrown
        // below propagates unchanged and skips it.
        return handleResponse(request, super.get(request));
    }

    @Override
    public Response post(Request request)
    throws HttpTimeoutException,
           HttpCommunicationException,
           ServiceInitializationException,
           HttpErrorException,
           SerializationException,
           IOException {
        return handleResponse(request, super.post(request));
    }

    /**
     * The request is passed along so implementations can read its configuration, for example
     * through isDecoratorDisabledInRequest, and return the response untouched.
     */
    protected abstract Response handleResponse(Request request, Response response)
    throws HttpErrorException;

}
