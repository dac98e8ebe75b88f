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
 * Executes a request with one HTTP method on a given HTTP stack.
 */
public abstract class AbstractRequestExecutor {

    private final Http http;

    /**
     * @param http the HTTP stack to execute calls with
     */
    public AbstractRequestExecutor(Http http) {
        // Stored as given; subclasses reach it through getHttp. getRequestType should name the one
        // Http method their executeRequest calls, e.g. "POST" for post.
        this.http = http;
    }

    protected Http getHttp() {
        return http;
    }

    /**
     * Executes the request on the HTTP stack.
     * @param request the request to execute
     * @return the response
     */
    public abstract Response executeRequest(Request request) throws HttpTimeoutException, HttpCommunicationException,
            HttpErrorException, ServiceInitializationException, SerializationException, IOException;

    /**
     * @return the HTTP method name, e.g. "GET"
     */
    public abstract String getRequestType();
}
