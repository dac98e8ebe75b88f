package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.util.Log;

import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.network.http.HttpConfiguration;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download file from the web and place in to the application files directory.
 */
public class DownloadInstruction extends AbstractProgressInstruction {

    private static final int BUFFER = 8 * 1024; // 8K

    private static final long serialVersionUID = 9085513930627845004L;

    private HttpConfiguration.AuthCredentials httpAuthCredentials;

    private int totalSize;

    /**
     * Create download instruction to to download a remote asset.
     * @param source URL of the file to download
     * @param totalSize total file size. Intended to be used when the server doesn't return a
     *            Content-Length header
     * @param destination where to store the downloaded file. Path is relative to the application
     *            files directory
     */
    public DownloadInstruction(String source, String destination, int totalSize) {
        super(source, destination);
        this.totalSize = totalSize;
    }

    @Override
    public boolean execute(Context context) throws IOException {
        long start = System.currentTimeMillis();

        // Kept as Object so subclasses overriding getConnection and getContent can use another
        // connection type.
        Object connection = getConnection();

        InputStream inputStream = getContent(connection);

        // Must run after the connection is open and before the copy, so copyWithProgress gets the
        // server's length when it sends one.
        getResponseHeaders(connection);

        OutputStream os;
        try {
            os = new FileOutputStream(getDestinationFile());
        } catch (IOException e) {
            IOUtils.close(inputStream);
            throw e;
        }

        copyWithProgress(context, inputStream, os, BUFFER, totalSize);

        long end = System.currentTimeMillis();
        long time = end - start;
        Log.v("TIME", "Downloading '" + source + "' took " + time + " ms" + " with buffer size " + BUFFER);

        return true;
    }

    protected InputStream getContent(Object connection) throws IOException {
        URLConnection uconn = (URLConnection) connection;
        return uconn.getInputStream();
    }

    protected Object getConnection() throws IOException {
        URL url = new URL(source);

        Log.i("Download", "Downloading " + url.toString());

        if (null != httpAuthCredentials) {
            // This replaces the process-wide default authenticator, so it answers only this
            // download's host and gives other hosts no credentials.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (!url.getHost().equalsIgnoreCase(getRequestingHost())) {
                        return null;
                    }
                    return new PasswordAuthentication(httpAuthCredentials.getUsername(), //
                            httpAuthCredentials.getPassword().toCharArray());
                }
            });
        }

        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Caches are disabled so the file always comes from the server.
        urlConnection.setUseCaches(false);
        urlConnection.connect();
        return urlConnection;
    }

    /**
     * Use the getContentLength()
     * @param connection The connection
     */
    protected void getResponseHeaders(Object connection) {
        URLConnection uconn = (URLConnection) connection;
        // HTTP supports transfers of undefined length by omitting the Content-Length header;
        // in that case the size given in the constructor is kept
        int contentLength = uconn.getContentLength();
        if (contentLength >= 0) {
            totalSize = contentLength;
        }
    }

    public HttpConfiguration.AuthCredentials getHttpAuthCredentials() {
        return httpAuthCredentials;
    }

    public void setHttpAuthCredentials(HttpConfiguration.AuthCredentials httpAuthCredentials) {
        this.httpAuthCredentials = httpAuthCredentials;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
