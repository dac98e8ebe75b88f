package com.albedor.android.girders.core.network.http.model;

import android.util.Base64;
import android.util.Pair;

import com.albedor.android.girders.core.encryption.DigestUtils;
import com.albedor.android.girders.core.network.http.RequestConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An HTTP request: the URI, optional headers and POST data, and the per-request configuration.
 */
public class Request {

	private final String id;
	private final URI uri;
	/**
	 * Null until set; getHeaders returns this very map, so callers may add to it.
	 */
	private Map<String, String> headers;
	private byte[] postData;
	private String contentType;
	/**
	 * Null means UTF-8.
	 */
	private String charset;
	/**
	 * Null means every decorator is enabled.
	 */
	private RequestConfiguration requestConfiguration;
	/**
	 * Final and created empty, so it never needs a null check; callers add models to the returned
	 * list directly.
	 */
	private final List<Pair<Class<?>, Boolean>> responseModels = new ArrayList<Pair<Class<?>, Boolean>>();

	/**
	 * Creates a request with a newly generated id.
	 *
	 * @param uri the URI to call
	 */
	public Request(URI uri) {
		// A random UUID, so ids differ per request even for identical URIs; pass an id explicitly
		// to reuse one.
		this(UUID.randomUUID().toString(), uri);
	}

	/**
	 * @param id the request id, attached to the response; may be null
	 * @param uri the URI to call
	 */
	public Request(String id, URI uri) {
		this.id = id;
		this.uri = uri;
	}

	public String getId() {
		return id;
	}

	public URI getUri() {
		return uri;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Stored as given; later changes to the map show up in the request.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public byte[] getPostData() {
		return postData;
	}

	/**
	 * Not copied; changing the array afterwards changes both the body and the cache identifier.
	 */
	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public RequestConfiguration getRequestConfiguration() {
		return requestConfiguration;
	}

	public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
		this.requestConfiguration = requestConfiguration;
	}

	/**
	 * The models an XML response may be read into, in the order they are tried; never null.
	 * Each pair holds the model class and whether it is read strictly.
	 */
	public List<Pair<Class<?>, Boolean>> getResponseModels() {
		return responseModels;
	}

	/**
	 * Key under which the response is cached: the URI, plus the SHA-256 of the POST data if there
	 * is any. Unlike the id, many requests can share it.
	 */
	public String getCacheIdentifier() {
		// String.valueOf gives "null" for a null URI rather than throwing. Headers, charset and
		// content type are not part of the key, so requests differing only there share a cache
		// entry.
		String identifier = String.valueOf(uri);
		// An empty body still differs from none: the hash of zero bytes is appended, while null
		// adds nothing.
		if (postData != null) {
			// NO_WRAP keeps the key on one line; a 32-byte SHA-256 gives 44 Base64 characters.
			identifier += "#" + Base64.encodeToString(DigestUtils.sha256Digest(postData), Base64.NO_WRAP);
		}
		return identifier;
	}
}
