/*
 * After a download, hands the new ETag and Last-Modified of a source URL to the shared
 * HttpOfflineResourcesSupport. It reads the pair that a download instruction stored under the same
 * source key and wraps it in an ExpirableResource passed to storeNotModifiedResponse.
 */
package com.albedor.android.girders.offline.update;

import android.content.Context;

import com.albedor.android.girders.core.cache.ExpirableResource;
import com.albedor.android.girders.core.concurrent.instruction_executor.AbstractInstruction;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

import java.util.HashMap;
import java.util.Map;

public class OfflineResourceUpdateInstruction extends AbstractInstruction {

	private static final long serialVersionUID = 3509347101447807067L;

	public OfflineResourceUpdateInstruction(String source) {
		super(source, null);
	}

	@Override
	public boolean execute(Context context) {
		
	    String[] etagAndLastModified = (String[]) this.getInstructionsContext().getSharedStorage().get(this.source);
		// Without a stored two-element pair, nothing is recorded, yet execute still returns true.
		if(etagAndLastModified != null && etagAndLastModified.length == 2) {
			String etag = etagAndLastModified[0];
			String lastModified = etagAndLastModified[1];
			
			HttpOfflineResourcesSupport httpOfflineResourcesSupport = UpdateInstaller.HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
			OfflineResourcesManifest manifest = httpOfflineResourcesSupport.getOfflineResourcesManifest();
			OfflineResource offlineResource = httpOfflineResourcesSupport.getOfflineResource(source, manifest);
			
			Map<String, String> headersMap = new HashMap<String, String>(2);
			headersMap.put("ETag", etag);
			headersMap.put("Last-Modified", lastModified);
			// The resource carries a single zero byte as data and the current time as its
			// timestamp; only the headers come from the download.
			ExpirableResource<byte[]> cachedResource = new ExpirableResource<byte[]>(new byte[] {0}, System.currentTimeMillis(), headersMap);
	        httpOfflineResourcesSupport.storeNotModifiedResponse(offlineResource, cachedResource, null);
		}
		
		return true;
	}

}
