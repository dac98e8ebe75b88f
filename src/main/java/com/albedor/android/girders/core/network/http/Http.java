package com.albedor.android.girders.core.network.http;

import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;

import java.io.IOException;

/**
 * An HTTP client: a plain client or a decorator wrapping another one.
 */
public interface Http {

    /**
     * Performs a GET request.
     * @param request the request to perform
     * @return the response of the server
     */
    Response get(Request request)
    throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException,
           HttpErrorException, SerializationException, IOException;

    /**
     * Performs a POST request.
     * @param request the request to perform
     * @return the response of the server
     */
    Response post(Request request)
    throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException,
           HttpErrorException, SerializationException, IOException;

    /**
     * Releases the resources held by this client.
     */
    void cleanUp();

    /**
     * Returns the layer of this stack whose class is exactly the given one, or null.
     * @param decoratorClass the class to look for
     * @return the matching layer or null
     */
    Http getSubStack(Class<? extends HttpDecorator> decoratorClass);
}
