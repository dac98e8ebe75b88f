/*
 * Keeps UpdateInstaller's whole update sequence, but downloads each file through a plain
 * URLConnection stream instead of the shared offline resources Http stack.
 */
package com.albedor.android.girders.offline.update;

import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;

import java.net.URL;
import java.util.List;
import java.util.Map;

public class BigFileUpdateInstaller extends UpdateInstaller {

	public BigFileUpdateInstaller(List<Map.Entry<URL, String>> files) {
		super(files);
	}
	
	@Override
	protected DownloadInstruction getResourceDownloadInstruction(String urlString, String destination) {
		return new InputStreamOfflineResourceDownloadInstruction(urlString, destination, 0);
	}
	
}
