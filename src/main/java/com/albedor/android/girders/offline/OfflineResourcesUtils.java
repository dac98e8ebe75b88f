package com.albedor.android.girders.offline;

import android.util.Log;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Offline resources related utility methods.
 * 
 */
public final class OfflineResourcesUtils {

    private static final String LOG_TAG = "OfflineResourcesUtils";

    /**
     * Utility class.
     */
    private OfflineResourcesUtils() {}

    /**
     * <p>
     * Finds the following base url:
     * <code>http://some.server.com/dir1/dir1.1/</code>.
     * </p>
     * <p>
     * The base url will be used to resolve urls in the resource that has been downloaded from
     * the {@code url} location.
     * </p>
     * 
     * @param url the url of the downloaded resource.
     * @return the base url or the {@code url} if it is invalid.
     */
    public static String findBaseUrl(String url) {
        try {
            // A null url makes the URI constructor throw NullPointerException, which is not caught
            // here.
            final URI theUrl = new URI(url);
            final String scheme = theUrl.getScheme();
            final String host = theUrl.getHost();
            if (scheme == null || host == null)
                throw new URISyntaxException(url, "Invalid url, scheme or host is not defined");
            final int port = theUrl.getPort();
            final String path = theUrl.getPath();
            // strip the filename from the path:
            final int lastSlash = path.lastIndexOf('/');
            // Drops the last segment and its slash: "/dir1/dir1.1/page.html" gives "/dir1/dir1.1"
            // and "/dir1/" gives "/dir1". Query and fragment are dropped as well.
            final String pathWithoutFilename = lastSlash >= 0 ? path.substring(0, lastSlash) : path;
            // The rebuilt url has no trailing slash, so callers appending a relative path must add
            // one, as createUrl does.
            url = new StringBuilder(url.length())
                .append(scheme)
                .append("://").append(host).append(port != -1 ? ":" + port : "")
                .append(pathWithoutFilename)
                .toString();
        } catch (final URISyntaxException e) {
            // On failure the input url comes back unchanged.
            Log.w(LOG_TAG, url + " is not valid url");
        }
        return url;
    }

    /**
     * Checks if a provided url is an absolute url or it is a relative, in which case this method
     * will return false.
     * 
     * @param url URL to be checked.
     * @return if the URL is an absolute one.
     */
    public static boolean isAbsolute(final String url) {
        boolean isAbsolute = false;
        try {
            // Only a URI with a scheme counts as absolute. An unparsable string is treated as
            // relative and gives false.
            isAbsolute = (new URI(url)).isAbsolute();
        } catch (final URISyntaxException e) {
            Log.w(LOG_TAG, "Can not check if url is absolute: " + url + " is not an url.", e);
        }
        return isAbsolute;
    }

    /**
     * Creates a new URL by appending the relative url of the resource to the base url of its host.
     * 
     * @param baseUrl the base of the host that will be used for appending the relative url.
     * @param path the relative url of the resource.
     * @return the new absolute url.
     */
    public static String createUrl(String baseUrl, String path) {
        
        Preconditions.checkNotNull(baseUrl);
        Preconditions.checkNotNull(path);
        
        String result = baseUrl;
        try {
            final URL base = new URL(baseUrl);

            result =
                    new StringBuilder(baseUrl.length())
                        .append(base.getProtocol()).append("://")
                        .append(base.getHost()).append(base.getPort() != -1 ? (":" + base.getPort()) : "")
                        .append(base.getPath())
                        .append(base.getPath().endsWith("/") ? "" : "/")
                        .append(path)
                        .append(base.getQuery() != null ? "?" + base.getQuery() : "")
                        .append(base.getRef() != null ? "#" + base.getRef() : "")
                        .toString();
        } catch (final MalformedURLException e) {
            // On a malformed base url, baseUrl is returned unchanged without the path.
            Log.w(LOG_TAG, baseUrl + " and " + path + " can not form valid url");
        }
        return result;
    }
}
