package com.albedor.android.girders.core.cache;

import ch.boye.httpclientandroidlib.Header;

import com.google.common.net.HttpHeaders;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Resource that has information about the last modification and perhaps object
 * headers (in case of HTTP caching)
 *
 */
public class ExpirableResource<T> {

	private final T value;
	private final long lastModified;
	private Map<String, String> headers;

	public ExpirableResource(final T value, final long lastModified,
			final Map<String, String> headers) {
		this.value = value;
		this.lastModified = lastModified;
		// The headers map is copied and never null, so callers cannot change it through the
		// argument.
		this.headers = headers != null ? new HashMap<String, String>(headers)
				: new HashMap<String, String>();
	}

	/**
	 * Returns a headers map from the passed headers
	 * @param headerList the header list to parse
	 * @return a map of headers
     */
	public static Map<String, String> parseHeaders(final Header[] headerList) {
		Map<String, String> headers;
		if (headerList == null) {
			// A null list gives an immutable empty map, while a non-null list gives a mutable
			// HashMap.
			headers = Collections.<String, String> emptyMap();
		} else {

            headers = new HashMap<String, String>(headerList.length);
			for (Header header : headerList) {
				// A repeated header name keeps only its last value.
				headers.put(header.getName(), header.getValue());
			}
		}
		return headers;
	}

	/**
	 * Checks if the expiration date of the resource has expired.
	 * 
	 * @param timeNow number of milliseconds since the UNIX epoch, see {@link System#currentTimeMillis()}
     * @param maxAge max age of the resource in milliseconds
     * @return true if the resource has expired, false otherwise
     */
	public boolean isExpired(final long timeNow, final long maxAge) {
		// Exactly at lastModified plus maxAge the resource still counts as fresh.
		return timeNow > lastModified + maxAge;
	}

	public T getValue() {
		return value;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getServerLastModified() {
		return headers != null ? headers.get(HttpHeaders.LAST_MODIFIED) : null;
	}

	public String getServerEtag() {
		return headers != null ? headers.get(HttpHeaders.ETAG) : null;
	}

	public String getContentType() {
		return headers != null ? headers.get(HttpHeaders.CONTENT_TYPE) : null;
	}

	public void setContentType(final String contentType) {
		if (headers != null) {
			headers.put(HttpHeaders.CONTENT_TYPE, contentType);
		}
	}

	public String getHeader(final String key) {
		return headers != null ? headers.get(key) : null;
	}

	public Map<String, String> getHeaders() {
		// A copy is returned, so changes to it do not affect this resource.
		return headers != null ? new HashMap<String, String>(headers) : null;
	}
}
