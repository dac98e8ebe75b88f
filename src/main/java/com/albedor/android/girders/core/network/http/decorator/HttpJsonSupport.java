package com.albedor.android.girders.core.network.http.decorator;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.albedor.android.girders.core.serialization.json.JsonSerializationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * This decorator will introduce a support for JSON objects. When a response is received, its
 * is converted into a {@link JSONObject}, and the {@link Response#getResponseObject()} is set to
 * that value. If an error occurs, a {@link JsonSerializationException} is thrown.
 */
public class HttpJsonSupport extends HttpDecorator implements ThreadSafe {

    private static final String LOG_TAG = "HttpJsonSupport";
    /**
     * The charset is taken once from the configuration at construction, and every response is
     * decoded with it.
     */
    private final String charset;
    /**
     * Constructor.
     *
     * @param decorated
     *      The Decorated HTTP client.
     */
    public HttpJsonSupport(Http decorated, HttpConfiguration config) {
        super(decorated);
        charset = config.getCharset();
    }

    @Override
    public Response get(Request request)
        throws ServiceInitializationException,
               HttpCommunicationException,
               HttpTimeoutException,
               HttpErrorException,
               SerializationException,
               IOException {

        // The lower layers run first, so the response reaching this point has already passed any
        // error handling placed beneath this decorator.
        Response resp = super.get(request);
        if (!isDecoratorDisabledInRequest(request)){
            resp = deserializeResponseIntoJson(resp, charset);
        }
        return resp;
    }

    @Override
    public Response post(Request request)
    throws HttpTimeoutException,
           HttpCommunicationException,
           ServiceInitializationException,
           HttpErrorException,
           SerializationException,
           IOException {

        Response resp = super.post(request);
        if (!isDecoratorDisabledInRequest(request)){
            resp = deserializeResponseIntoJson(resp, charset);
        }
        return resp;
    }

    /**
     * Take the original object as JSON, and store it in the response object. If the conversion
     * fails, a {@link JsonSerializationException} is thrown.
     * @param resp
     *          HTTP response
     * @param charset
     *          character set
     * @return Response
     *          the original response appended with "object"
     * @throws JsonSerializationException
     *           thrown in case of issues with the JSON serialization.
     */
    public static Response deserializeResponseIntoJson(Response resp, String charset)
        throws JsonSerializationException {

        // A missing body is reported as a serialization failure rather than passed on with no
        // response object.
        if ( resp.getResponseData() == null ) {
            throw new JsonSerializationException("The original object was null", null);
        }
        InputStream inputStream = new ByteArrayInputStream(resp.getResponseData());
        String jsonString = null;

        // Every failure, including an unsupported charset name or invalid JSON, is wrapped in
        // JsonSerializationException. jsonString is still null if decoding failed, and it holds
        // the text if parsing failed.
        try {
            jsonString = new String(IOUtils.readByteArray(inputStream), charset);
            // Only a top-level JSON object is accepted. A body that is a JSON array fails here.
            resp.setResponseObject(new JSONObject(jsonString));
            return resp;
        } catch (Exception e) {
            // enrich the exception with additional data
            Log.w(LOG_TAG, "Cannot deserialize JSON object", e);
            throw new JsonSerializationException(e, jsonString);
        }
    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // JSON support stays on when the request has no configuration.
        return requestConfiguration != null && !requestConfiguration.getEnableJsonSupport();
    }
}
