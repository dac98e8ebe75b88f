/*
 * Downloads a source URL through the shared HttpOfflineResourcesSupport from
 * UpdateInstaller.HttpOfflineResourcesStack rather than through a raw connection. getConnection
 * performs the whole GET and returns the Response as the connection object. getContent serves the
 * already-read body from memory. getResponseHeaders records the body length and stores the ETag
 * and Last-Modified pair in the shared storage, keyed by the source URL, for
 * OfflineResourceUpdateInstruction to consume.
 */
package com.albedor.android.girders.offline.update;

import android.util.Log;

import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;
import com.albedor.android.girders.core.network.http.RequestConfiguration;
import com.albedor.android.girders.core.network.http.exception.HttpCommunicationException;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.exception.ServiceInitializationException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.android.girders.core.serialization.SerializationException;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class OfflineResourceDownloadInstruction extends DownloadInstruction {

	private static final long serialVersionUID = 8351120859878662940L;

	public OfflineResourceDownloadInstruction(String source, String destination, int size) {
		super(source, destination, size);
	}

	@Override
	protected Object getConnection() throws IOException {
        URL url = new URL(this.source);
		Log.i("Download", "Downloading " + url.toString());
		try {
			Request request = new Request(new URI(url.toExternalForm()));
			RequestConfiguration requestConfiguration = new RequestConfiguration();
			// Offline resources support is switched off in this request's own configuration, in
			// addition to the stack's HttpConfiguration, which has it off as well.
			requestConfiguration.setEnableOfflineResourcesSupport(false);
			request.setRequestConfiguration(requestConfiguration);
			HttpOfflineResourcesSupport httpOfflineResourcesSupport = UpdateInstaller.HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
			
			// The Response returned here is the connection object later passed to getContent and
			// getResponseHeaders.
			return httpOfflineResourcesSupport.get(request);
		} catch (URISyntaxException ue) {
			// getConnection may only throw IOException, so the URI and HTTP checked exceptions are
			// rethrown wrapped as unchecked ones, while an IOException from get passes through
			// unchanged.
			throw new RuntimeException(ue);
		} catch (HttpCommunicationException hce) {
			throw new RuntimeException(hce);
		} catch (HttpTimeoutException hte) {
			throw new RuntimeException(hte);
		} catch (HttpErrorException hee) {
			throw new RuntimeException(hee);
		} catch (ServiceInitializationException se) {
			throw new RuntimeException(se);
		} catch (SerializationException se) {
			throw new RuntimeException(se);
		}
	}

	@Override
	protected InputStream getContent(Object connection) throws IOException {
		// the response is wrapped twice
		ResponseWithId response = (ResponseWithId) ((ResponseWithId) connection).getWrappedResponse();
		// The casts above require getConnection's Response to be a ResponseWithId whose wrapped
		// response is again a ResponseWithId; the body bytes sit in the innermost Response.
		Response httpResponse = response.getWrappedResponse();
		byte[] responseData = httpResponse.getResponseData();
		
		// The body is already in memory, so the returned stream does not depend on any open
		// connection.
		return new ByteArrayInputStream(responseData);
	}

	@Override
	protected void getResponseHeaders(Object connection) {
		ResponseWithId response = (ResponseWithId) ((ResponseWithId) connection).getWrappedResponse();
		Response httpResponse = response.getWrappedResponse();
		// Without response data, the total size is left as it was.
		if(httpResponse.getResponseData() != null) {
			setTotalSize(httpResponse.getResponseData().length);
		}
		
		String etag = httpResponse.getHeader("ETag");
		String lastModified = httpResponse.getHeader("Last-Modified");
		
		// The pair is stored in ETag, Last-Modified order, which is the order
		// OfflineResourceUpdateInstruction reads it back in.
		this.getInstructionsContext().getSharedStorage().put(this.source, new String[] {etag, lastModified});
	}

}
