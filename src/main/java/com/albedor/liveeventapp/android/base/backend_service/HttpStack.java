/*
 * Sends HTTP requests through two client chains built from the app's Typesafe Config: a main chain
 * from the "http" section and an optional payment chain from "paymentHttp". Each public method
 * submits a task to the global dispatcher, which builds a Request and sends it, then attaches one
 * shared callback that logs the status code and body. get and form post use the main chain;
 * getJson and postJson use the payment chain. Any exception caught inside a task is logged and the
 * task yields null instead of failing.
 */
package com.albedor.liveeventapp.android.base.backend_service;

import android.util.Log;

import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.concurrent.dispatch.GirdersFuture;
import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.typesafe.config.Config;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a simple HTTP stack
 * Used to communicate with all servers.
 *
 */
public class HttpStack {

    /**
     * Used both as the request charset and to encode post bodies, so the declared charset and the
     * actual bytes match.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Class.toString adds a "class " prefix before the full class name.
     */
    private static final String LOG_TAG = HttpStack.class.toString();

    private Http http = null;
    private Http paymentHttp = null;

    /**
     * @param config
     *            the configuration used to initialize the backend
     */
    public HttpStack(final Config config) {
        // Each call passes through the layers from the outside in: error handling first, then JSON
        // support, then the HTTPS client.
        HttpConfiguration configuration = HttpConfiguration.from(config.getConfig("http"));
        this.http = new ApacheClientHTTPS(configuration);
        this.http = new HttpJsonSupport(this.http, configuration);
        this.http = new HttpErrorHandlingSupport(this.http);

        // Without a paymentHttp section this chain stays null; getJson and postJson then throw a
        // NullPointerException inside the task, which the RuntimeException handler logs before
        // returning null.
        if (config.hasPath("paymentHttp")) {
            HttpConfiguration paymentConfiguration = HttpConfiguration.from(config.getConfig("paymentHttp"));
            this.paymentHttp = new ApacheClientHTTPS(paymentConfiguration);
            this.paymentHttp = new HttpJsonSupport(this.paymentHttp, paymentConfiguration);
            this.paymentHttp = new HttpErrorHandlingSupport(this.paymentHttp);
        }

        // here you can add auth, url translation, retry etc. decorators
    }

    /**
     * Performs an HTTP get
     *
     * @param url
     *            the url to send the get request to
     * @return the response
     */
    public FutureCallbackWrapper<Response> get(final String url) {
        // Sends through the main chain with no extra headers.
        GirdersFuture<Response> future = prepareGetFutureWithGlobalDispatcher(url, false);
        return future.resultTo(callback);
    }

    /**
     * Performs an HTTP get on payment service
     *
     * @param url
     *            the url to send the get request to
     * @return the response
     */
    public FutureCallbackWrapper<Response> getJson(final String url) {
        // Sets a JSON Content-Type header and sends through the payment chain, not the main one.
        GirdersFuture<Response> future = prepareGetFutureWithGlobalDispatcher(url, true);
        return future.resultTo(callback);
    }

    /**
     * @param url
     *            the url to send the post request to
     * @param postParameters
     *            the post parameters to be send
     * @return the response
     */
    public FutureCallbackWrapper<Response> post(final String url, final Map<String, String> postParameters) {
        // Runs on the caller's thread before the task is submitted, so a null map throws here
        // rather than inside the task.
        List<NameValuePair> nameValuePairs = convertToNameValuePair(postParameters);

        GirdersFuture<Response> future = preparePostFutureWithGlobalDispatcher(url, nameValuePairs);
        return future.resultTo(callback);
    }

    public FutureCallbackWrapper<Response> postJson(String url, String rawPostData) {
        // Unlike post, the body is sent as given, with no form encoding.
        GirdersFuture<Response> future = prepareJsonPostFutureWithGlobalDispatcher(url, rawPostData);
        return future.resultTo(callback);
    }

    private GirdersFuture<Response> prepareJsonPostFutureWithGlobalDispatcher(final String url, final String rawPostData) {
        return Dispatch.getGlobalDispatcher().execute(new Callable<Response>() {

            @Override
            public Response call() {
                try {
                    Request request = new Request(new URI(url));
                    request.setCharset(CHARSET);

                    // Turns the string into UTF-8 bytes, so for example "é" is sent as two bytes.
                    StringEntity entity = new StringEntity(rawPostData, CHARSET);
                    request.setPostData(EntityUtils.toByteArray(entity));

                    // Adds to any existing header map so headers already on the request are kept;
                    // otherwise creates a new map.
                    if (request.getHeaders() != null) {
                        request.getHeaders().put("Content-type", "application/json");
                    } else {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-type", "application/json");
                        request.setHeaders(headers);
                    }

                    // Depends on paymentHttp being configured.
                    return paymentHttp.post(request);
                } catch (HttpTimeoutException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpCommunicationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (ServiceInitializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpErrorException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (SerializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                }
                // Reached only when one of the handlers above caught an exception.
                return null;
            }
        });
    }

    private GirdersFuture<Response> preparePostFutureWithGlobalDispatcher(final String url, final List<NameValuePair> params) {
        return Dispatch.getGlobalDispatcher().execute(new Callable<Response>() {

            @Override
            public Response call() {
                try {
                    Request request = new Request(new URI(url));
                    request.setCharset(CHARSET);

                    // Encodes the pairs as a form body, for example {"q": "a b"} becomes q=a+b.
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, CHARSET);
                    request.setPostData(org.apache.http.util.EntityUtils.toByteArray(entity));
                    // Set explicitly because the body bytes were copied out of the entity, which
                    // drops its own content type.
                    request.setContentType("application/x-www-form-urlencoded");

                    return http.post(request);
                } catch (HttpTimeoutException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpCommunicationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (ServiceInitializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpErrorException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (SerializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                }
                return null;
            }
        });
    }

    private GirdersFuture<Response> prepareGetFutureWithGlobalDispatcher(final String url, final boolean withJson) {
        return Dispatch.getGlobalDispatcher().execute(new Callable<Response>() {

            @Override
            public Response call() {
                try {
                    Request request = new Request(new URI(url));
                    request.setCharset(CHARSET);

                    // One flag picks both the JSON header and the payment chain, so the two always
                    // go together.
                    if (withJson) {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json");
                        request.setHeaders(headers);
                    }

                    // A plain get goes through the main chain with only the charset set.
                    return withJson ? paymentHttp.get(request) : http.get(request);
                } catch (HttpTimeoutException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpCommunicationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (ServiceInitializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (HttpErrorException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (SerializationException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                } catch (RuntimeException e) {
                    Log.e(LOG_TAG, "There was a communication problem", e);
                }
                // Reached only after a handler above has logged the failure.
                return null;
            }
        });
    }

    /**
     * The pairs follow the map's iteration order, so a HashMap gives no fixed parameter order in
     * the body.
     */
    private List<NameValuePair> convertToNameValuePair(final Map<String, String> postParameters) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return nameValuePairs;
    }

    /**
     * Field initializers run before the constructor body, so this is set before any request method
     * can be called. One instance serves every request, as it keeps no state.
     */
    private FutureCallback<Response> callback = new FutureCallback<Response>() {

        @Override
        public void onSuccess(final Response result) {
            try {
                // Expects the chain to return ResponseWithId; any other type, or a null result
                // from a failed task, throws here and ends up in the RuntimeException handler
                // below.
                ResponseWithId responseWithId = (ResponseWithId) result;
                int statusCode = responseWithId.getWrappedResponse().getStatusCode();

                Log.d(LOG_TAG, String.format("Response for request with id [%s] has status code [%s]", responseWithId.getRequestId(), statusCode));

                Log.d(LOG_TAG, "=============== RESPONSE ===============");
                // Logs the whole body at debug level, decoded with the platform default charset.
                Log.d(LOG_TAG, new String(result.getResponseData()));
                Log.d(LOG_TAG, "==============================");
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "There was a communication problem", e);
            }
        }

        @Override
        public void onFailure(final Throwable t) {
            // Gets only failures that escape the task itself, since exceptions caught inside the
            // task come through onSuccess as null.
            Log.e(LOG_TAG, "There was a communication problem", t);
        }
    };
}
