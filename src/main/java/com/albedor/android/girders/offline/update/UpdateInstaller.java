/*
 * Replaces outdated offline files by building a queue of file instructions and handing it to the
 * InstructionsExecutor service. The caller supplies pairs of source URL and final destination
 * path, and getOutdatedFiles keeps only those that the shared HttpOfflineResourcesSupport reports
 * as needing an update. startUpdate sets updateId, which names both the queue and a temporary
 * directory under "update/". finishUpdate clears updateId and deletes that tree, and
 * isUpdateInProgress reflects only this field. Downloads and the later header updates all use the
 * same lazily built HttpOfflineResourcesStack singleton.
 */
package com.albedor.android.girders.offline.update;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.concurrent.instruction_executor.AbstractInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.DeleteInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.DownloadInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.ExtractInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor;
import com.albedor.android.girders.core.concurrent.instruction_executor.MoveInstruction;
import com.albedor.android.girders.core.network.http.ApacheClientHTTPS;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.offline.OfflineResource;
import com.albedor.android.girders.offline.OfflineResourcesManifest;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateInstaller {

	private static final String LOG_TAG = "UpdateInstaller";
	private static final String UPDATE_TEMP_DIR = "update/";

    /**
     * Every candidate file, as a source URL mapped to its final destination path; hasUpdate and
     * getUpdatedFiles filter this list.
     */
    private List<Map.Entry<URL, String>> allFiles;
    private String updateId = null;
	
    public UpdateInstaller(List<Map.Entry<URL, String>> files) {
        allFiles = files;
    }
    
	public void startUpdate(Context context) {
		List<Map.Entry<URL, String>> files = getOutdatedFiles();

		startUpdate(context, files);
	}
    
	private List<Map.Entry<URL, String>> getOutdatedFiles() {
        HttpOfflineResourcesSupport httpOfflineResourcesSupport = HttpOfflineResourcesStack.getInstance().getHttpOfflineResourcesSupport();
        OfflineResourcesManifest offlineResourcesManifest = httpOfflineResourcesSupport.getOfflineResourcesManifest();
        List<OfflineResource> resourcesNeedUpdate = httpOfflineResourcesSupport.getResourcesNeedingUpdate(offlineResourcesManifest);
        List<Map.Entry<URL, String>> updatedFiles = new ArrayList<Map.Entry<URL,String>>(allFiles.size());
        for (Map.Entry<URL, String> file : allFiles) {
        	URL url = file.getKey();
        	for (OfflineResource offlineResource : resourcesNeedUpdate) {
				if(url.toExternalForm().equals(offlineResource.getUrl())) {
					updatedFiles.add(file);
					break;
				}
			}
		}
		return updatedFiles;
	}

	public void startUpdate(Context context, List<Map.Entry<URL, String>> files) {
		// Each call makes a new id: with timestamp 123 the id is "update/123", and every temporary
		// path below starts with it.
		this.updateId = generateUpdateId();
		ArrayList<AbstractInstruction> instructions = new ArrayList<AbstractInstruction>();
		Set<String> destinations = new HashSet<String>();
		ArrayList<AbstractInstruction> updateOfflineResourcesInstructions = new ArrayList<AbstractInstruction>();
		
		for (Map.Entry<URL, String> file : files) {
			URL updatedFileUrl = file.getKey();
			String urlString = updatedFileUrl.toExternalForm();
			String filename = getFilename(urlString);
			String destination = this.updateId + "/" + filename;
			
			DownloadInstruction downloadInstruction = getResourceDownloadInstruction(urlString, destination);
			instructions.add(downloadInstruction);
			
			OfflineResourceUpdateInstruction offlineResourceUpdateInstruction = new OfflineResourceUpdateInstruction(urlString);
			updateOfflineResourcesInstructions.add(offlineResourceUpdateInstruction);
			
			String finalDestination = file.getValue();
			String extractedDestination = this.updateId + "/" + finalDestination;
			instructions.add(new ExtractInstruction(destination, extractedDestination));
			// The set collapses files that share a final destination, so each destination is
			// replaced once, after every archive aimed at it has been extracted.
			destinations.add(finalDestination);
			instructions.add(new DeleteInstruction(destination, false));
		}
		for (String finalDestination : destinations) {
			String extractedDestination = this.updateId + "/" + finalDestination;
			// The old destination is deleted only after every download and extraction already
			// queued, and then the extracted copy is moved into its place.
			instructions.add(new DeleteInstruction(finalDestination, true));
			instructions.add(new MoveInstruction(extractedDestination, finalDestination));
		}
		
		// Header-recording instructions go last, after every move, and each reads the ETag and
		// Last-Modified that its download stored under the same URL.
		instructions.addAll(updateOfflineResourcesInstructions);
		
		Intent intent = new Intent(context, InstructionsExecutor.class);
		intent.setPackage(InstructionsExecutor.PACKAGE);
		intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, this.updateId);
		intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST, instructions);
		intent.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, this.updateId);
		context.startService(intent);
	}

    /**
     * Allows subclasses to handle the download strategy.
     *
     * @return Default implementation: OfflineResourceDownloadInstruction
     */
	protected DownloadInstruction getResourceDownloadInstruction(String urlString, String destination) {
		// The default routes downloads through the shared offline resources stack;
		// BigFileUpdateInstaller swaps in a URLConnection stream instead.
		return new OfflineResourceDownloadInstruction(urlString, destination, 0);
	}

	public void finishUpdate() {
		// The id is cleared before cleanup, so isUpdateInProgress turns false even if deletion
		// fails.
		this.updateId = null;
		try {
			File update = new File(GirdersApp.getInstance().getFilesDir(), UPDATE_TEMP_DIR);
			if(update.exists()) {
				deleteRecursive(update);
			}
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error cleaning temporary files");
		}
	}

	public boolean isUpdateInProgress() {
		return this.updateId != null;
	}
	
	public String getUpdateId() {
		return this.updateId;
	}

	public boolean hasUpdate() {
		int numberFiles = getUpdatedFiles().size();
		return numberFiles > 0;
	}
	
	public List<Map.Entry<URL, String>> getUpdatedFiles() {
		return getOutdatedFiles();
	}
	
	private String generateUpdateId() {
		return UPDATE_TEMP_DIR + System.currentTimeMillis();
	}
	
	private String getFilename(String urlString) {
		int pos = urlString.lastIndexOf('/');
		return urlString.substring(pos + 1);
	}
	
	private boolean deleteRecursive(File fileOrDirectory) {
		boolean result = true;
	    // Children are deleted first because File.delete fails on a non-empty directory; a failed
	    // child is remembered, but the walk continues.
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	boolean childDeleteSuccess = deleteRecursive(child);
	        	if(!childDeleteSuccess) {
	        		result = false;
	        	}
	        }
	    }
	    
	    boolean success = fileOrDirectory.delete();
	    return success && result;
	}

	public static final class HttpOfflineResourcesStack {

		private static HttpOfflineResourcesStack httpOfflineResourcesStack = null;
		private HttpOfflineResourcesSupport httpOfflineResourcesSupport = null;
		
		private HttpOfflineResourcesStack() {
			// The configuration comes from HttpConfiguration.from(null), and offline resources
			// support is turned off before the client and the decorator are built on it.
			HttpConfiguration httpConfiguration = HttpConfiguration.from(null);
			httpConfiguration.setEnableOfflineResourcesSupport(false);
			
	        ApacheClientHTTPS http = new ApacheClientHTTPS(httpConfiguration);
	        this.httpOfflineResourcesSupport = new HttpOfflineResourcesSupport(http, httpConfiguration);
		}
		
		public static synchronized HttpOfflineResourcesStack getInstance() {
			// Synchronizing on the class keeps concurrent first calls from building two stacks, so
			// every caller shares one HttpOfflineResourcesSupport.
			if(httpOfflineResourcesStack == null) {
				httpOfflineResourcesStack = new HttpOfflineResourcesStack();
			}
			
			return httpOfflineResourcesStack;
		}
		
		public HttpOfflineResourcesSupport getHttpOfflineResourcesSupport() {
			return httpOfflineResourcesSupport;
		}
	}
}
