/*
 * Sends GET and POST requests through a pooled HttpClient from httpclientandroidlib and converts
 * the replies into the library's Response model. The constructor builds the client from an
 * HttpConfiguration, covering pool limits, timeouts, charset, redirects, optional compression and
 * per-host credentials. It also sets up a cookie store whose changes are copied into the Android
 * WebView cookie manager. get and post validate the request, copy its headers and hand it to
 * executeRequest. executeRequest logs the request, runs it inside a child of the shared cookie
 * context, maps timeouts and other failures to distinct exceptions, and reads back the body,
 * status and headers.
 */
package com.albedor.android.girders.core.network.http;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpRequest;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.auth.AuthScope;
import ch.boye.httpclientandroidlib.auth.Credentials;
import ch.boye.httpclientandroidlib.auth.UsernamePasswordCredentials;
import ch.boye.httpclientandroidlib.client.CookieStore;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.client.params.HttpClientParams;
import ch.boye.httpclientandroidlib.client.protocol.ClientContext;
import ch.boye.httpclientandroidlib.client.protocol.RequestAcceptEncoding;
import ch.boye.httpclientandroidlib.client.protocol.ResponseContentEncoding;
import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.entity.ByteArrayEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.impl.client.BasicCookieStore;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.conn.SchemeRegistryFactory;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.BasicHttpContext;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;
import com.albedor.android.girders.core.network.http.decorator.HttpDecorator;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.HttpModelUtil;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is a real HTTP client. It relies on the httpclient library from
 * apache.
 * 
 */
public class ApacheClientHTTP implements Http, ThreadSafe {

	private static final String LOG_TAG = "Http";
	private static final String DEFAULT_ENCODING = "UTF-8";
	/**
	 * Can be replaced through setHttpClient; the constructor's casts to DefaultHttpClient only
	 * apply to the client it creates itself.
	 */
	private HttpClient httpClient;
	private HttpContext localContext;
	
	public ApacheClientHTTP() {
		this(HttpConfiguration.from(null));
	}

	public ApacheClientHTTP(HttpConfiguration configuration) {
		this(configuration, null, null, null);
	}
	
	/**
	 * Protected so that subclasses can pass key material; this class hands it only to
	 * createClientConnectionManager and createSchemeRegistry.
	 */
	protected ApacheClientHTTP(HttpConfiguration configuration, KeyStore keystore, String keystorePassword, KeyStore truststore) {
		httpClient = new DefaultHttpClient(createClientConnectionManager(configuration,
				keystore, keystorePassword, truststore), createHttpParams(configuration));
		initializeCookieSynchronization();
		// Adds Accept-Encoding to outgoing requests and decodes compressed response bodies.
		if (configuration.getSupportEncodedStreams()) {
			((DefaultHttpClient) httpClient).addRequestInterceptor(new RequestAcceptEncoding());
			((DefaultHttpClient) httpClient).addResponseInterceptor(new ResponseContentEncoding());
		}
		if (configuration.getEnableHttpAuthentication()) {
			for (HttpConfiguration.AuthCredentials credentials : configuration.getAuthCredentials()) {
				Credentials creds = new UsernamePasswordCredentials(credentials.getUsername(),
						credentials.getPassword());
				String url = credentials.getUrl();
				// A url of "ANY" matches every host, and a port of "ANY" matches every port. Any
				// other port must parse as an integer: "8080" gives 8080, and a non-numeric value
				// throws NumberFormatException out of the constructor.
				if ("ANY".equals(url)) {
					url = AuthScope.ANY_HOST;
				}
				int port;
				if ("ANY".equals(credentials.getPort())) {
					port = AuthScope.ANY_PORT;
				} else {
					port = Integer.parseInt(credentials.getPort());
				}

				// Logs the user name but not the password.
				Log.i(LOG_TAG, "Authentication for url: " + url + " " + credentials.getUsername());
				((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(
						new AuthScope(url, port), creds);
			}
		}
	}
	
	/**
	 * One pool shared by all requests, capped per route and in total by the configuration.
	 */
	protected ClientConnectionManager createClientConnectionManager(HttpConfiguration configuration, KeyStore keystore, String keystorePassword, KeyStore truststore) {
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(createSchemeRegistry(configuration, keystore, keystorePassword, truststore));
		cm.setDefaultMaxPerRoute(configuration.getMaxConnectionsPerRoute());
		cm.setMaxTotal(configuration.getMaxConnectionsTotal());
		return cm;
	}
	
	/**
	 * Subclasses can override this to use the keystore arguments; this version returns the
	 * library's default http and https registry.
	 */
	protected SchemeRegistry createSchemeRegistry(HttpConfiguration configuration, KeyStore keystore, String keystorePassword, KeyStore truststore) {
		return SchemeRegistryFactory.createDefault();
	}
	
	/**
	 * Builds the client parameters: redirect handling, HTTP/1.1 with the configured charset,
	 * Expect: 100-continue for bodies, and stale checks on pooled connections before reuse. It
	 * also sets the connection and socket timeouts, which executeRequest later reports as
	 * HttpTimeoutException.
	 */
	protected HttpParams createHttpParams(HttpConfiguration configuration) {
		final HttpParams params = new BasicHttpParams();

		HttpClientParams.setRedirecting(params, configuration.getHandleRedirections());

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, configuration.getCharset());
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpConnectionParams.setStaleCheckingEnabled(params, true);
		HttpConnectionParams.setConnectionTimeout(params, configuration.getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(params, configuration.getSocketTimeout());
		
		return params;
	}

	/**
	 * Performs a GET request for the given request.
	 * 
	 * @param request
	 *            the request to perform.
	 * @return the response of the server.
	 * @throws HttpCommunicationException
	 *             when the communication failed.
	 */
	@Override
	public Response get(Request request) throws ServiceInitializationException,
			HttpCommunicationException, HttpTimeoutException, IOException {

		// A null request or URI throws ServiceInitializationException before any connection is
		// made.
		validateRequest(request);

		HttpGet httpGet = new HttpGet(request.getUri());

		addHeadersToRequest(httpGet, request.getHeaders());

		Response response = executeRequest(httpGet);

		return HttpModelUtil.createResponseWithRequestId(request.getId(), response);
	}

	/**
	 * Performs a POST request for the given request.
	 * 
	 * @param request
	 *            the request to perform.
	 * @return the response of the server.
	 * @throws HttpTimeoutException
	 * @throws HttpCommunicationException
	 *             when the communication failed.
	 * @throws ServiceInitializationException
	 * @throws IOException 
	 */
	@Override
	public Response post(Request request) throws HttpTimeoutException,
			HttpCommunicationException, ServiceInitializationException, IOException {

		validateRequest(request);

		HttpPost httpPost = new HttpPost(request.getUri());
		addHeadersToRequest(httpPost, request.getHeaders());

		// Without post data, the POST is sent with no body.
		if (request.getPostData() != null) {

			ContentType contentType = null;

			// A charset is only attached when a content type is set. Content type
			// "application/json" with no charset gives "application/json; charset=UTF-8". With no
			// content type, the bytes are sent with the entity's default type.
			if (request.getContentType() != null) {
				String charset = DEFAULT_ENCODING;
				if (request.getCharset() != null) {
					charset = request.getCharset();
				}
				contentType = ContentType.create(request.getContentType(), charset);
			}
			if (contentType != null) {
				httpPost.setEntity(new ByteArrayEntity(request.getPostData(), contentType));
			} else {
				httpPost.setEntity(new ByteArrayEntity(request.getPostData()));
			}
		}

		Response response = executeRequest(httpPost);

		return HttpModelUtil.createResponseWithRequestId(request.getId(), response);
	}

	private void validateRequest(Request request) throws ServiceInitializationException {
		if (request == null) {
			throw new ServiceInitializationException("The request can't be null");
		}

		if (request.getUri() == null) {
			throw new ServiceInitializationException("The URL must not be null");
		}
	}

	/**
	 * Uses addHeader, so when a header is already set on the request it is kept and the second
	 * value is appended rather than replacing it.
	 */
	private void addHeadersToRequest(HttpRequest request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}
	}

	private Response executeRequest(HttpUriRequest request) throws HttpTimeoutException,
			HttpCommunicationException, IOException {

		// Only POST bodies are logged, and any other request type is logged as GET.
		boolean post = false;

		HttpEntity entity = null;

		if (request instanceof HttpPost) {
			post = true;
			HttpPost httpPostRequest = (HttpPost) request;
			entity = httpPostRequest.getEntity();
		}

		Log.d(LOG_TAG, "========= HTTP " + (post ? "POST" : "GET") + " REQUEST =======");
		Log.d(LOG_TAG, request.getURI().toString());
		Log.d(LOG_TAG, "Headers: " + Arrays.toString(request.getAllHeaders()));

		if (post && entity != null) {
			String postData = null;
			// The body is read here only for the log. A ByteArrayEntity can be read again, so
			// sending it afterwards still works, and a read failure only makes the log show
			// "null".
			try {
				postData = EntityUtils.toString(entity);
			} catch (Exception e) {
				Log.v(LOG_TAG, "Error reading post data.", e);
			}
			Log.d(LOG_TAG,
					"POST DATA: " + entity.getContentEncoding() + ", " + entity.getContentType());
			if (postData == null) {
				postData = "null";
			}
			Log.d(LOG_TAG, postData);
		}

		Log.d(LOG_TAG, "=========================");

		HttpResponse httpResponse;

		try {
			// localContext carries the cookie store that mirrors cookies into the WebView. It is
			// set by initializeCookieSynchronization, which both the constructor and setHttpClient
			// call. Each request gets its own child context, so concurrent requests share the
			// cookie store but not the state the client writes per request.
			if (localContext != null) {
				httpResponse = httpClient.execute(request, new BasicHttpContext(localContext));
			} else {
				httpResponse = httpClient.execute(request);
			}
		} catch (SocketTimeoutException e) {
			// Socket and connection timeouts become HttpTimeoutException. These catches come
			// before the general one, which turns every other failure, runtime ones included, into
			// HttpCommunicationException.
			Log.e(LOG_TAG, "Error sending request: socket time out");
			Log.d(LOG_TAG, "", e);
			throw new HttpTimeoutException(e);
		} catch (ConnectTimeoutException e) {
			Log.e(LOG_TAG, "Error sending request: connection time out");
			Log.d(LOG_TAG, "", e);
			throw new HttpTimeoutException(e);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error sending request");
			Log.d(LOG_TAG, "Error sending request", e);
			throw new HttpCommunicationException(e);
		}

		return loadResponseFromHttpResponse(httpResponse);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	/**
	 * Replacing the client also builds a new cookie store and context, so cookies held in the
	 * previous store are not carried over; the WebView's own cookies stay.
	 */
	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
		initializeCookieSynchronization();
	}

	@Override
	public Http getSubStack(Class<? extends HttpDecorator> decoratorClass) {
		// Returns this only when the requested class is exactly this object's runtime class; a
		// superclass or any other class gives null.
		return !this.getClass().equals(decoratorClass) ? null : this;
	}

	@Override
	public void cleanUp() {
		// do nothing
	}

	/**
	 * Builds a Response from the entity's content type and bytes, the status line and the headers.
	 * A null httpResponse gives an empty Response, a missing status line gives status code 0, and
	 * a failure while reading the body gives null.
	 */
	private Response loadResponseFromHttpResponse(HttpResponse httpResponse) {
		Response response = new Response();

		if (httpResponse != null) {

			if (httpResponse.getEntity() != null) {

				if (httpResponse.getEntity().getContentType() != null) {
					response.setContentType(httpResponse.getEntity().getContentType().getValue());
				}
				try {
					response.setResponseData(EntityUtils.toByteArray(httpResponse.getEntity()));
				} catch (IOException e) {
					Log.w(LOG_TAG, e);
					return null;
				}
			}

			if (httpResponse.getStatusLine() != null) {
				response.setStatusCode(httpResponse.getStatusLine().getStatusCode());
			} else {
				response.setStatusCode(0);
			}

			if (httpResponse.getStatusLine() != null) {
				response.setStatusReasonPhrase(httpResponse.getStatusLine().getReasonPhrase());
			}

			if (httpResponse.getAllHeaders() != null) {
				// Headers are flattened into a map, so when two headers share a name only the
				// later value is kept.
				Map<String, String> headers = new HashMap<String, String>();
				for (Header header : httpResponse.getAllHeaders()) {
					headers.put(header.getName(), header.getValue());
				}

				response.setHeaders(headers);
			}
		}

		return response;
	}

	private void initializeCookieSynchronization() {
		// Must run before the overrides below call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(GirdersApp.getInstance());

		// Mirrors every cookie change into the WebView cookie manager
		CookieStore baseCookieStore = new BasicCookieStore() {

			private static final long serialVersionUID = 2385288246234633335L;

			// Purges expired cookies from the WebView and syncs before purging this store.
			@Override
			public boolean clearExpired(Date date) {
				CookieManager.getInstance().removeExpiredCookie();
				CookieSyncManager.getInstance().sync();
				return super.clearExpired(date);
			}

			@Override
			public void clear() {
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.getInstance().sync();
				super.clear();
			}

			@Override
			public void addCookie(final Cookie cookie) {

				// Builds a Set-Cookie style string for the WebView. A cookie a=1 for domain host
				// with path / and no expiry gives "a=1; domain=host; path=/", and the expires part
				// is added only when an expiry date exists.
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain="
						+ cookie.getDomain();
				cookieString += addExpiryDate(cookie.getExpiryDate());
				cookieString += addToCookieString("path", cookie.getPath());

				CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
				CookieSyncManager.getInstance().sync();
				super.addCookie(cookie);
			}

			private String addExpiryDate(Date date) {
				// Creates a new formatter on each call, since SimpleDateFormat is not safe to
				// share between threads; the date is written in GMT with English day and month
				// names.
				DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				return date != null ? addToCookieString("expires", df.format(date)) : "";
			}

			private String addToCookieString(String name, String value) {
				// A null or empty value adds nothing, so the attribute is left out.
				return (value != null && value.length() > 0) ? "; " + name + "=" + value : "";
			}
		};

		// Parent context for every request, holding only the cookie store.
		this.localContext = new BasicHttpContext();
		this.localContext.setAttribute(ClientContext.COOKIE_STORE, baseCookieStore);
	}
}
