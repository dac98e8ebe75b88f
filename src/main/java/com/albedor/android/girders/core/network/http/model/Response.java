/*
 * Mutable holder filled in field by field through setters; the object fields read null and
 * statusCode reads 0 until set. Headers are stored as one map with a single value per name.
 * getHeader searches that map linearly instead of looking up a key, so the case of the name does
 * not matter.
 */
package com.albedor.android.girders.core.network.http.model;

import java.util.Map;

/**
 * An HTTP response: status, headers, the raw body and the object parsed from it, if any.
 */
public class Response {

	private String requestId;
	private Object responseObject;
	private String contentType;
	private byte[] responseData;
	private int statusCode;
	private String statusReasonPhrase;
	private Map<String, String> headers;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getResponseData() {
		return responseData;
	}

	public void setResponseData(byte[] responseData) {
		this.responseData = responseData;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusReasonPhrase() {
		return statusReasonPhrase;
	}

	public void setStatusReasonPhrase(String statusReasonPhrase) {
		this.statusReasonPhrase = statusReasonPhrase;
	}

	/**
	 * Returns the value of the named header, matching the name case-insensitively, or null.
	 */
	public String getHeader(String name) {
		// A null map gives null, and so does a null name, because equalsIgnoreCase returns false
		// for null; null keys are skipped. If both "Content-Type" and "content-type" are present,
		// getHeader("CONTENT-TYPE") returns whichever the map iterates first.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
		}
		return null;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}
}
