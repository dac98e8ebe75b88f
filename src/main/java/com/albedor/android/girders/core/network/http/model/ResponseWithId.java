package com.albedor.android.girders.core.network.http.model;

import java.util.Map;

/**
 * Response implementation that wraps another response and attaches a request Id to it.
 */
public class ResponseWithId extends Response {

	/**
	 * Only the id lives here; every other field is read from and written to the wrapped response.
	 */
	private String requestId;
	/**
	 * Must not be null: every delegating accessor dereferences it without a check.
	 */
	private Response wrappedResponse;

	/**
	 * Create a {@link ResponseWithId} instance. The response data set toward this object
	 * will be delegated and set to the {@link Response} passed as parameter.
	 *
	 * @param requestId
	 *            String - the id to wrap to the response
	 * @param response
	 *            {@link Response} - response to be set to the new
	 *            {@link ResponseWithId}.
	 */
	public ResponseWithId(String requestId, Response response) {
		this.requestId = requestId;
		this.wrappedResponse = response;
	}

	/**
	 * Returns the request id attached to this response.
	 *
	 * @return the requestId
	 */
	@Override
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId
	 *            the requestId to set
	 */
	@Override
	public void setRequestId(String requestId) {
		// Changes only this wrapper's id; the wrapped response's own id is never touched.
		this.requestId = requestId;
	}

	/**
	 * Returns the response object from the wrapped {@link Response}.
	 */
	@Override
	public Object getResponseObject() {
		return wrappedResponse.getResponseObject();
	}

	/**
	 * Sets the response object to the wrapped {@link Response}.
	 */
	@Override
	public void setResponseObject(Object responseObject) {
		// Writes through to the wrapped response, so anyone holding the inner object sees the
		// change too.
		wrappedResponse.setResponseObject(responseObject);
	}

	/**
	 * Returns the content type by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public String getContentType() {
		return wrappedResponse.getContentType();
	}

	/**
	 * Sets the content type by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public void setContentType(String contentType) {
		wrappedResponse.setContentType(contentType);
	}

	/**
	 * Returns the response data by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public byte[] getResponseData() {
		return wrappedResponse.getResponseData();
	}

	/**
	 * Sets the response data by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public void setResponseData(byte[] responseData) {
		wrappedResponse.setResponseData(responseData);
	}

	/**
	 * Returns the status code by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public int getStatusCode() {
		return wrappedResponse.getStatusCode();
	}

	/**
	 * Sets the status code by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public void setStatusCode(int statusCode) {
		wrappedResponse.setStatusCode(statusCode);
	}

	/**
	 * Returns the status reason phrase by delegating it to the wrapped
	 * {@link Response}.
	 */
	@Override
	public String getStatusReasonPhrase() {
		return wrappedResponse.getStatusReasonPhrase();
	}

	/**
	 * Sets the status reason phrase by delegating it to the wrapped
	 * {@link Response}.
	 */
	@Override
	public void setStatusReasonPhrase(String statusReasonPhrase) {
		wrappedResponse.setStatusReasonPhrase(statusReasonPhrase);
	}

	/**
	 * Returns the header by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public String getHeader(String key) {
		// Headers are not copied; lookups always go to the wrapped response's current headers.
		return wrappedResponse.getHeader(key);
	}

	/**
	 * Sets the header by delegating it to the wrapped {@link Response}.
	 */
	@Override
	public void setHeaders(Map<String, String> headers) {
		wrappedResponse.setHeaders(headers);
	}

	@Override
	public Map<String, String> getHeaders() {
		return wrappedResponse.getHeaders();
	}

	/**
	 * Gets the wrapped response.
	 *
	 * @return the wrapped response
	 */
	public Response getWrappedResponse() {
		// Gives the inner response, for callers that need the object without the attached id.
		return this.wrappedResponse;
	}
}
