package com.albedor.android.girders.offline;

import android.util.Log;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the resources of one manifest keyed by absolute url. The manifest itself is also included
 * as a resource so that it can update itself.
 */
public final class OfflineResourcesManifest {

	private static final String LOG_TAG = "OfflineResourcesManifest";

	private final String manifestUrl;
	private final Map<String, OfflineResource> resources = new HashMap<String, OfflineResource>();
	private UpdatePolicy defaultUpdatePolicy;

	public OfflineResourcesManifest(String fullUrl) {
		super();
		this.manifestUrl = fullUrl;
	}

	/**
	 * De-serialize a {@link OfflineResourcesManifest}
	 * 
	 * @param offlineResourcesManifestJson
	 *            the JSON object from which the data will be loaded
	 */
	public void loadFromJson(JSONObject offlineResourcesManifestJson) {
		// Without a url nothing is cleared, so earlier resources are kept.
		if (manifestUrl == null) {
			Log.e(LOG_TAG, "Error loading offline resource manifest, no URI for manifest.");
			return;
		}
		// The map is cleared before the null check, so null JSON empties it, and
		// defaultUpdatePolicy keeps its previous value.
		resources.clear();
		Log.i(LOG_TAG, "Loaded offline resources manifest '" + manifestUrl + "'");
		if (offlineResourcesManifestJson == null) {
			Log.e(LOG_TAG, "Error loading offline resource manifest, no data found for manifest '" + manifestUrl
					+ "'");
			return;
		}
		// get the default update policy for this manifest file
		defaultUpdatePolicy = UpdatePolicy.fromJson(offlineResourcesManifestJson);

		// get the array of offline resources
		JSONArray offlineResourcesJsonArray = null;
		try {
			offlineResourcesJsonArray = offlineResourcesManifestJson.getJSONArray("resources");
		}
		catch (JSONException e) {
			Log.w(LOG_TAG, "No offline resources are defined in the manifest file");
		}
		if (offlineResourcesJsonArray != null) {
			// convert the url to URI, used inside the resource JSON to resolve
			// relative references
			URI manifestURI = URI.create(manifestUrl);
			// add each of the resources in this file
			int arrayLength = offlineResourcesJsonArray.length();
			for (int i = 0; i < arrayLength; i++) {
				try {
					// A non-object entry throws a ClassCastException, which is caught below, so
					// only that entry is skipped. Duplicate urls overwrite earlier ones.
					JSONObject offlineResourceJson = (JSONObject) offlineResourcesJsonArray.get(i);
					OfflineResource offlineResource = OfflineResource.fromJson(offlineResourceJson,
							defaultUpdatePolicy, manifestURI);
					if (offlineResource != null) {
						resources.put(offlineResource.getUrl(), offlineResource);
					}
				}
				catch (Exception ex) {
					Log.e(LOG_TAG, "Cannot create offline resource", ex);
				}
			}
		}

		// register the local manifest as a resource, to be able to update it
		// we will overwrite the auto-update to be able to use the standard way
		// of treating auto updating resources
		UpdatePolicy manifestUpdatePolicy = new UpdatePolicy(defaultUpdatePolicy.getCheckFrequency(),
				UpdatePolicy.AutoUpdate.per_resource);
		addOfflineResource(new OfflineResource(manifestUrl, false, null, null, manifestUpdatePolicy, null));

	}

	/**
	 * Adds the offline resource to the resources map. The method should be used only to register static applications
	 * resources.
	 * 
	 * @param offlineResource
	 *            the resource to add
	 */
	public void addOfflineResource(OfflineResource offlineResource) {
		String resourceUrl = offlineResource.getUrl();
		Log.d(LOG_TAG, String.format("Registered offline resource for URL [%s]", resourceUrl));
		this.resources.put(resourceUrl, offlineResource);
	}

	/**
	 * @return the full url of this manifest
	 */
	public String getManifestURI() {
		return manifestUrl;
	}

	/**
	 * @return the defaultUpdatePolicy
	 */
	public UpdatePolicy getDefaultUpdatePolicy() {
		return defaultUpdatePolicy;
	}

	/**
	 * Looks for a resource definition in the collection of resources.
	 * 
	 * @param url
	 *            the url of the resource
	 * @return the definition of the resource
	 */
	public OfflineResource findOfflineResource(String url) {
		return resources.get(url);
	}

	/**
	 * @return all the resources defined in this manifest
	 */
	public Collection<OfflineResource> getAllResources() {
		// Live view of the map; later loads change it.
		return resources.values();
	}

	/**
	 * Checks if the given url is a known offline resource.
	 * 
	 * @param url
	 * @return true if it is known
	 */
	public boolean isOfflineResource(String url) {
		// Throws if manifestUrl is null.
		return (manifestUrl.equals(url) || (findOfflineResource(url) != null));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OfflineResourcesManifest [");
		sb.append(manifestUrl);
		sb.append("]");
		return sb.toString();
	}

}
