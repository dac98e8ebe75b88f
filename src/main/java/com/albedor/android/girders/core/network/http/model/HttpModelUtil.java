package com.albedor.android.girders.core.network.http.model;

/**
 * This class contains helper methods related to the HTTP object model.
 */
public final class HttpModelUtil {
	/**
	 * Private constructor for a utility class.
	 */
	private HttpModelUtil() {

	}

	/**
	 * Wrap the given response, in a {@link Response} implementation, which attaches
	 * the request Id to the response.
	 *
	 * @param requestId
	 *            String - the request id to wrap to the response. It can be
	 *            <code>null</code>
	 * @param response
	 *            {@link Response} - response to be set to the new
	 *            {@link ResponseWithId}.
	 * @return {@link Response} an implementation of the {@link Response} interface
	 *         that wraps the attaches the given request id to the given response.
	 *         Can return <code>null</code> if the passed response is also a null
	 *         reference.
	 */
	public static Response createResponseWithRequestId(String requestId, Response response) {
		// A null response stays null instead of being wrapped, so a later call on the wrapper
		// cannot fail on a missing delegate.
		if (response != null) {
			return new ResponseWithId(requestId, response);
		}

		return null;
	}
}
