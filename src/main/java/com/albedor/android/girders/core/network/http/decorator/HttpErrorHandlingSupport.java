package com.albedor.android.girders.core.network.http.decorator;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpStatusCodeCategory;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.nio.charset.Charset;

/**
 * HTTP client decorator which adds an error handling support when performing a HTTP request. Any status code from the
 * categories <code>CLIENT_ERROR</code>, <code>SERVER_ERROR</code> and <code>UNKNOWN</code> will trigger an
 * {@link HttpErrorException} exception.
 * <p>
 * To disable this decorator, regardless of the {@link HttpDecorator} configuration, one can disable it by setting the
 * {@link RequestConfiguration#setHandleHttpErrors(boolean)} to <code>false</code>.
 */
public class HttpErrorHandlingSupport extends HttpResponseHandler implements ThreadSafe {
    /**
     * Status codes whose category is CLIENT_ERROR, SERVER_ERROR or UNKNOWN are turned into an
     * HttpErrorException after the body is logged. All other categories pass through unchanged.
     */
    private final static String LOG_TAG = "HttpErrorHandlingSupport";

    public HttpErrorHandlingSupport(Http decorated) {
        super(decorated);
    }

    @Override
    protected Response handleResponse(Request request, Response response) throws HttpErrorException {

        // check, whether the error handling is enabled
        if (isDecoratorDisabledInRequest(request)) {
            return response;
        }

        // check the HTTP code
        int statusCode = response.getStatusCode();
        // UNKNOWN also counts as an error, so any status code the category table does not
        // recognise will throw.
        HttpStatusCodeCategory category = HttpStatusCodeCategory.getStatusCodeCategory(statusCode);
        if (category == HttpStatusCodeCategory.CLIENT_ERROR || category == HttpStatusCodeCategory.SERVER_ERROR ||
                category == HttpStatusCodeCategory.UNKNOWN) {

            // an error occurred - log for now
            Log.e(LOG_TAG, "HTTP error received with code: " + statusCode + " called by request with id: " +
                    request.getId());

            // display body, if any
            byte[] responseData = response.getResponseData();
            if (responseData != null) {
                // The body is always decoded as UTF-8 for logging, whatever charset the response
                // declares. Only its presence is checked, so an empty body logs a single empty
                // line before the separator.
                String[] lines = new String(responseData, Charset.forName("UTF-8")).split("\n");
                for (String line : lines) {
                    Log.d(LOG_TAG, line);
                }
                Log.d(LOG_TAG, "=========================");
            }

            // This is thrown after logging. Callers receive only the reason phrase and the status
            // code, not the body.
            throw new HttpErrorException(response.getStatusReasonPhrase(), statusCode);
        }

        return response;
    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // A missing configuration means error handling stays enabled.
        return requestConfiguration != null && !requestConfiguration.getHandleHttpErrors();
    }

}
