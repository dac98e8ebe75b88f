package com.albedor.android.girders.core.network.http.decorator;

import android.util.Log;
import android.util.Pair;

import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.albedor.android.girders.core.serialization.xml.XmlSerializationException;
import com.albedor.android.girders.core.serialization.xml.XmlSerializer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.filter.Filter;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;

/**
 * This decorator will introduce a support for XML deserialization of the responses. Responses are deserialized
 * into the registered response models using the {@link XmlSerializer}, with a custom {@link Persister} if one was
 * created in the constructor.
 */
public class HttpXmlSupport extends HttpDecorator implements ThreadSafe {
    private static final String LOG_TAG = "HttpXmlSupport";
    /**
     * Null when the single-argument constructor is used. In that case XmlSerializer's own default
     * persister is used.
     */
    private final Persister persister;

    /**
     * Constructs a new instance of this object with pre-defined persister
     * @param decorated
     *          Parent to be decorated
     */
    public HttpXmlSupport(Http decorated) {
        super(decorated);
        persister = null;
    }

    /**
     * Constructs a new instance of this object, which will create a new {@link org.simpleframework.xml.core.Persister}
     * using the provided parameters
     *
     * @param decorated
     *          Parent to be decorated
     * @param filter
     *          Filter to be used
     * @param matcher
     *          Matcher to be used
     * @param format
     *          Format to be used
     */
    public HttpXmlSupport(Http decorated, Filter filter, Matcher matcher, Format format) {
        super(decorated);
        persister = XmlSerializer.createPersister(filter, matcher, format);
    }

    @Override
    public Response get(Request request)
            throws ServiceInitializationException,
            HttpCommunicationException,
            HttpTimeoutException,
            HttpErrorException,
            SerializationException,
            IOException {

        Response response = getDecorated().get(request);
        return consumeResponse(request, response);
    }

    @Override
    public Response post(Request request)
    throws HttpTimeoutException,
            HttpCommunicationException,
            ServiceInitializationException,
            HttpErrorException,
            SerializationException,
            IOException {
        Response response = getDecorated().post(request);
        return consumeResponse(request, response);
    }

    private Response consumeResponse(Request request, Response response)
            throws NullPointerException, XmlSerializationException {

        // only if the decorator is enabled
        if (!isDecoratorDisabledInRequest(request)) {

            // A null response throws NullPointerException here. A content type that is declared,
            // non-empty and does not contain "xml" is rejected before any parsing happens.
            validateUnconsumedResponse(response);

            // A result of null means no registered model matched, and that is reported as an error
            // rather than returned as an empty result.
            Object responseObject = deserializeXml(request, response, request.getResponseModels());
            if (responseObject == null) {
                throw new XmlSerializationException("Failed deserializing the response into any of the registered models.", response);
            }

            response.setResponseObject(responseObject);
        }

        return response;
    }

    /**
     * Check if the response is valid
     *
     * @param response response to validate
     * @throws XmlSerializationException
     *              thrown if the content type of the response entity is specified and it is not XML.
     */
    private void validateUnconsumedResponse(Response response)
            throws XmlSerializationException {

        if (response == null) {
            throw new NullPointerException("The HTTP response was null");
        }

        // check the content type
        String contentType = response.getContentType();
        // The match is a case-sensitive substring check. Both "application/xml" and "text/xml;
        // charset=UTF-8" pass, while "XML" in capitals would not.
        if (contentType != null && !contentType.contains("xml") && !contentType.isEmpty()) {
            throw new XmlSerializationException("The content type of the response is not XML.", response);
        }
    }

    /**
     * Checks all available models to find one that matches the given response entity. The key objects here are the
     * response entity parsed and the {@link Pair} provided. If the deserialization does not complain, the first found
     * object model is returned as the object model.
     *
     * @param response response to be deserialized
     * @param responseModels list of potential models
     * @return
     *      The deserialized instance of the class of this object model for this entity.
     *
     * @throws XmlSerializationException
     *      thrown in case of any technical problem during the serialization.
     */
    private Object deserializeXml(Request request, Response response, List<Pair<Class<?>, Boolean>> responseModels)
            throws XmlSerializationException {

        try {
            Object responseObject = null;
            byte[] responseEntityData = response.getResponseData();

            // logging
            logResponse(request, responseEntityData);

            // convert each model one by one
            for (Iterator<Pair<Class<?>, Boolean>> iterator = responseModels.iterator(); iterator.hasNext(); ) {

                Pair<Class<?>, Boolean> modelEntry = iterator.next();
                try {
                    // Models are tried in the order given. A model is parsed only when the
                    // document's root element matches its @Root name or its simple class name. The
                    // first non-null result wins.
                    if (checkForRootName(modelEntry.first, new String(responseEntityData, "UTF-8"))) {
                        responseObject = persister != null ?
                                XmlSerializer.fromXml(responseEntityData, modelEntry.first, modelEntry.second, persister) :
                                XmlSerializer.fromXml(responseEntityData, modelEntry.first, modelEntry.second);
                    }
                    if (responseObject != null) {
                        break;
                    }
                } catch (XmlSerializationException e) {
                    // A model that fails is logged and skipped so the next model can be tried. Any
                    // other exception aborts the whole loop through the outer catch.
                    Log.d(LOG_TAG, "Failed serializing into model: " + responseObject, e);
                }
            }
            return responseObject;
        } catch (Exception e) {
            throw new XmlSerializationException(e, response);
        }
    }

    private void logResponse(Request request, byte[] responseEntityData) {

        // A null body throws here, and that exception is wrapped by the caller's catch as an
        // XmlSerializationException.
        String data = new String(responseEntityData, Charset.forName("UTF-8"));
        Log.d(LOG_TAG, "========= RESPONSE from '" + request.getUri().toString() + "' called by request with id: " +
                request.getId());
        String[] lines = data.split("\n");
        for (String line : lines) {
            Log.d(LOG_TAG, line);
        }
        Log.d(LOG_TAG, "=========================");
    }

    @Override
    public boolean isDecoratorDisabledInRequest(Request request) {
        RequestConfiguration requestConfiguration = request.getRequestConfiguration();
        // XML support stays on when the request has no configuration.
        return requestConfiguration != null && !requestConfiguration.getEnableXmlSupport();
    }

    /**
     * Checks whether the root element of the xml document matches the class's annotated root name or simple name
     *
     * @param clazz The class to be checked for root name definition.
     * @param response content of xml document
     * @param <T> object data type
     * @return true if the root element matches the annotated or simple class name
     */
    public <T> boolean checkForRootName(Class<T> clazz, String response) {

        // The comparison ignores case. The @Root name is tried first, then the simple class name.
        // For example, a class Foo annotated with @Root(name="bar") matches both <bar> and <foo>.
        boolean result = false;

        if (response != null && clazz != null) {
            String annotatedName = null;
            Root annotation = clazz.getAnnotation(Root.class);

            if (annotation != null) {
                annotatedName = annotation.name();
                if (annotatedName != null) {
                    annotatedName = annotatedName.toLowerCase();
                }
            }

            // class name
            String clazzName = clazz.getSimpleName().toLowerCase();
            String strRootElement = findRootElement(response);

            if (strRootElement != null) {
                strRootElement = strRootElement.toLowerCase();

                if (annotatedName != null && annotatedName.equals(strRootElement)) {
                    result = true;
                } else {
                    result = clazzName.equals(strRootElement);
                }
            }
        }
        return result;
    }

    /**
     * Finds root element of the provided xml document
     * @param response xml document
     * @return root element
     */
    protected String findRootElement(final String response) {

        String subString = response;

        // look for <
        int index = subString.indexOf('<');

        // skip all <? and <!
        while (index != -1 &&
                (subString.charAt(index + 1) == '?' || subString.charAt(index + 1) == '!')) {
            index = subString.indexOf('<', index + 1);
        }

        if (index != -1) {
            int end = findRootEndIndex(subString, index);
            if (end > 0) {
                subString = subString.substring(index + 1, end);

                // check if name space is present and strip it
                int nsPosition = subString.indexOf(':');
                // Only the local name is kept. For example, "<ns:Item ..." yields "Item".
                if (nsPosition > 0) {
                    subString = subString.substring(nsPosition + 1);
                }

                return subString;
            }
        }
        return null;
    }

    /**
     * Reads the index of the end of the root element
     * @param subString xml to analyze
     * @param start offset
     * @return end position
     */
    private int findRootEndIndex(final String subString, int start) {
        // The tag name ends at whichever whitespace character or '>' comes first. A delimiter that
        // does not occur yields -1 and is ignored by findMin.
        int[] indexDelimiters = {
                subString.indexOf(' ', start + 1),
                subString.indexOf('>', start + 1),
                subString.indexOf('\n', start + 1),
                subString.indexOf('\t', start + 1),
                subString.indexOf('\r', start + 1)
        };
        return findMin(indexDelimiters);
    }

    /**
     * Gets the minimum index.
     *
     * @param pos index array
     * @return minimal index
     */
    private int findMin(int... pos) {
        // Returns the smallest positive index. A value of -1 or 0 only survives if every entry is
        // non-positive. For example, {-1, 7, 5, -1, -1} gives 5.
        int currMin = pos[0];
        for (int i = 1; i < pos.length; i++) {
            if (currMin > 0 && pos[i] > 0) {
                currMin = Math.min(currMin, pos[i]);
            } else {
                currMin = Math.max(currMin, pos[i]);
            }
        }

        return currMin;
    }
}
