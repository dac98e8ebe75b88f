/*
 * Runs a request as an HTTP POST by passing it to the Http stack given at construction, and
 * reports POST as its request type. Nothing here catches, retries or maps failures, so any
 * timeout, communication, error-status, initialization, serialization or I/O exception from the
 * stack reaches the caller unchanged.
 */
package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

/**
 * <code>RequestExecutor</code> implementation for POST requests
 */
public class PostRequestExecutor extends AbstractRequestExecutor {

    /**
     * creates a new <code>PostRequestExecutor</code> instance
     * @param http the HTTP stack to execute calls with
     */
    public PostRequestExecutor(Http http) {
        // The stack goes to the base class, and executeRequest reaches it again through getHttp.
        super(http);
    }

    /* (non-Javadoc)
     * @see com.albedor.android.girders.core.network.http.AbstractRequestExecutor
     * #executeRequest(com.albedor.android.girders.core.network.http.model.Request)
     */
    @Override
    public Response executeRequest(Request request) throws HttpTimeoutException, HttpCommunicationException,
            HttpErrorException, ServiceInitializationException, SerializationException, IOException {
        // The stack's result is returned unchanged, so any decoding or error handling depends on
        // how that stack was built.
        return getHttp().post(request);
    }

    /* (non-Javadoc)
     * @see com.albedor.android.girders.core.network.http.AbstractRequestExecutor#getRequestType()
     */
    @Override
    public String getRequestType() {
        // This fixed label must stay in step with the post call in executeRequest; change both
        // together.
        return "POST";
    }
}
