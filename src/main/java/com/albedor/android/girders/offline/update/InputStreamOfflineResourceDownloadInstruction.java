/*
 * Downloads a source URL over a plain URLConnection. getConnection opens the connection, and
 * getContent and getResponseHeaders cast that same object back to URLConnection to read the body
 * stream and the headers. The header step stores the ETag and Last-Modified values in the
 * instructions' shared storage under the source URL, where OfflineResourceUpdateInstruction later
 * reads them.
 */
package com.albedor.android.girders.offline.update;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class InputStreamOfflineResourceDownloadInstruction extends DownloadInstruction {

	private static final long serialVersionUID = 7212557224245499218L;

	public InputStreamOfflineResourceDownloadInstruction(String source, String destination, int size) {
		super(source, destination, size);
	}

	@Override
	protected Object getConnection() throws IOException {
        URL url = new URL(this.source);
		Log.i("Download", "Downloading " + url.toString());
        
		return url.openConnection();
	}

	@Override
	protected InputStream getContent(Object connection) throws IOException {
		URLConnection urlConnection = (URLConnection) connection;
		return urlConnection.getInputStream();
	}

	@Override
	protected void getResponseHeaders(Object connection) {
		URLConnection urlConnection = (URLConnection) connection;
		// getContentLength returns -1 when the server sends no length.
		setTotalSize(urlConnection.getContentLength());
		
		String etag = urlConnection.getHeaderField("ETag");
		String lastModified = urlConnection.getHeaderField("Last-Modified");
		
		this.getInstructionsContext().getSharedStorage().put(this.source, new String[] {etag, lastModified});
	}

}
