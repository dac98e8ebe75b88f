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

/**
 * This class is an HTTP client decorator base class. It can be use to decorate existing HTTP clients.
 */
public abstract class HttpDecorator implements Http {

    /**
     * Never null after construction, because the constructor rejects null.
     */
    private Http decorated = null;

    /**
     * Checks whether the decorator disabled in the request.
     *
     * @return <code>true</code> if the decorator disabled, <code>false</code> otherwise
     */
    public abstract boolean isDecoratorDisabledInRequest(Request request);

    /**
     * Constructor.
     *
     * @param decorated
     *      The Decorated HTTP client.
     */
    public HttpDecorator(Http decorated) {
        // Every delegating method dereferences this field, so null is rejected here rather than
        // failing on the first call.
        if (decorated == null){
            throw new IllegalArgumentException("The decorated object must not be null");
        }
        this.decorated = decorated;
    }

    @Override
    public Response get(Request request)
    throws ServiceInitializationException, HttpCommunicationException, HttpTimeoutException,
           HttpErrorException, SerializationException, IOException {
        return decorated.get(request);
    }

    @Override
    public Response post(Request request)
    throws HttpTimeoutException,
           HttpCommunicationException,
           ServiceInitializationException,
           HttpErrorException,
           SerializationException,
           IOException {
        return decorated.post(request);
    }

    @Override
    public void cleanUp() {
        decorated.cleanUp();
    }

    /**
     * Returns the first layer, starting from this one and going downward, whose exact runtime
     * class equals the argument. Subclasses do not match. If no decorator matches, the lookup is
     * passed down to the innermost client.
     */
    @Override
    public Http getSubStack(Class<? extends HttpDecorator> decoratorClass) {
        Http subStack = getClass().equals(decoratorClass) ? this : null;
        if (subStack == null) {
            subStack = decorated.getSubStack(decoratorClass);
        }
        return subStack;
    }

    /**
     * Returns the decorated HTTP client.
     *
     * @return
     *      The decorated HTTP client.
     */
    public Http getDecorated() {
        return decorated;
    }

}
