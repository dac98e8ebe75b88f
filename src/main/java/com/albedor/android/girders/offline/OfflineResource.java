package com.albedor.android.girders.offline;

import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.format.DateUtils;
import com.albedor.android.girders.core.serialization.json.JsonUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One manifest entry. The url is absolute and is the key used in the manifest map. Variants and
 * the update policy may be null.
 */
public class OfflineResource {

	private static final String LOG_TAG = "OfflineResource";

	private final String url;
	private final boolean isPackage;
	private final String lastModified;
	private final String etag;
	private final UpdatePolicy updatePolicy;
	private final List<OfflineResourceVariant> variants;

	public OfflineResource(String url, boolean isPackage, String lastModified, String etag, UpdatePolicy updatePolicy,
			List<OfflineResourceVariant> variants) {
		super();
		this.url = url;
		this.isPackage = isPackage;
		this.lastModified = lastModified;
		this.etag = etag;
		this.updatePolicy = updatePolicy;
		this.variants = variants;
	}

	/**
	 * De-serialize a {@link OfflineResource} object.
	 * 
	 * @param offlineResourceJson
	 *            the json object to get te data from
	 * @param defaultUpdatePolicy
	 *            the default update policy from the manifest
	 * @param manifestUrl
	 *            the manifest URL
	 * @return a new instance of {@link OfflineResource}
	 */
	public static OfflineResource fromJson(JSONObject offlineResourceJson, UpdatePolicy defaultUpdatePolicy,
			URI manifestUrl) {
		// Returns null for a missing object or a missing href; the caller skips such entries.
		if (offlineResourceJson == null) {
			return null;
		}

		String href = null;
		try {
			href = offlineResourceJson.getString("href");
		}
		catch (JSONException e) {
			Log.e(LOG_TAG, "Cannot find 'href' tag for the offline resource '" + href
					+ "', resource will be skiped");
			return null;
		}

		String url = href;
		if (!OfflineResourcesUtils.isAbsolute(href)) {
			url = manifestUrl.resolve(href).toString();
		}

		boolean isPackage = JsonUtils.getOptionalBoolean(offlineResourceJson, "package", false);

		// get the variants
		// in case of error processing variants, continue with the default level
		// to not skip the package as if some variants are wrong then default package might be still be
		// available
		JSONArray jsonVariants = JsonUtils.getOptionalArray(offlineResourceJson, "variants");
		List<OfflineResourceVariant> variants = null;
		// An empty or absent array leaves variants null, not empty. Bad entries are skipped, so
		// the list may still end up empty.
		if ((jsonVariants != null) && (jsonVariants.length() > 0)) {
			variants = new ArrayList<OfflineResourceVariant>();
			int len = jsonVariants.length();
			for (int i = 0; i < len; i++) {
				JSONObject jsonVariant = jsonVariants.optJSONObject(i);
				if (jsonVariant == null) {
					Log.e(LOG_TAG, "Error geting variant");
					continue;
				}
				String variantHref = JsonUtils.getOptionalString(jsonVariant, "href");
				if (TextUtils.isEmpty(variantHref)) {
					Log.e(LOG_TAG, "Invalid variant without href");
					continue;
				}
				String variantEtag = JsonUtils.getOptionalString(jsonVariant, "etag");
				String variantLastModified = JsonUtils.getOptionalString(jsonVariant, "lastModified");
				JSONArray jsonVariantTags = JsonUtils.getOptionalArray(jsonVariant, "tags");
				List<String> tags = new ArrayList<String>();
				if (jsonVariantTags != null) {
					int tagCount = jsonVariantTags.length();
					for (int j = 0; j < tagCount; j++) {
						// optString gives an empty string for missing or null entries, and those
						// are dropped.
						String tag = jsonVariantTags.optString(j);
						if (!TextUtils.isEmpty(tag)) {
							tags.add(tag);
						}
					}
				}
				OfflineResourceVariant offlineResourceVariant = new OfflineResourceVariant(tags, variantHref,
						variantLastModified, variantEtag);
				variants.add(offlineResourceVariant);
			}
		}

		String lastModified = JsonUtils.getOptionalString(offlineResourceJson, "lastModified");
		// With no top-level value, the first variant's value is used instead.
		if ((lastModified == null) && (variants != null) && !variants.isEmpty()) {
			lastModified = variants.get(0).getLastModified();
		}

		String etag = JsonUtils.getOptionalString(offlineResourceJson, "etag");
		if ((etag == null) && (variants != null) && !variants.isEmpty()) {
			etag = variants.get(0).getEtag();
		}

		// get the update policy
		UpdatePolicy updatePolicy = UpdatePolicy.fromJson(offlineResourceJson);
		// get attributes to create the resource object (use defaults from the top-level
		// if missing in the definition)
		boolean updatePolicyChanged = false;
		long checkFrequency = updatePolicy.getCheckFrequency();
		// A negative frequency means it is unset, so the manifest default applies. A null
		// defaultUpdatePolicy would throw here.
		if (checkFrequency < 0) {
			checkFrequency = defaultUpdatePolicy.getCheckFrequency();
			updatePolicyChanged = true;
		}
		UpdatePolicy.AutoUpdate autoUpdate = updatePolicy.getAutoUpdate();
		if (autoUpdate == null) {
			autoUpdate = defaultUpdatePolicy.getAutoUpdate();
			updatePolicyChanged = true;
		}
		if (updatePolicyChanged) {
			updatePolicy = new UpdatePolicy(checkFrequency, autoUpdate);
		}

		return new OfflineResource(url, isPackage, lastModified, etag, updatePolicy, variants);
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the isPackage
	 */
	public boolean isPackage() {
		return isPackage;
	}

	/**
	 * @return the lastModified
	 */
	public String getLastModified() {
		return lastModified;
	}

	/**
	 * @return the etag
	 */
	public String getEtag() {
		return etag;
	}

	/**
	 * @return the checkFrequency
	 */
	public long getCheckFrequency() {
		// A null policy reads as a frequency of 0.
		return updatePolicy != null ? updatePolicy.getCheckFrequency() : 0;
	}

	/**
	 * @return the autoUpdate
	 */
	public UpdatePolicy.AutoUpdate getAutoUpdate() {
		// A missing policy or auto-update setting reads as off.
		return (updatePolicy != null) && (updatePolicy.getAutoUpdate() != null) ? updatePolicy.getAutoUpdate()
				: UpdatePolicy.AutoUpdate.off;
	}

	/**
	 * @return the variants
	 */
	public List<OfflineResourceVariant> getVariants() {
		return variants;
	}

	/**
	 * Gets {@link #lastModified} as {@link Date}.
	 * 
	 * @return the date
	 */
	public Date getLastModifiedDate() {
		Date date = null;
		if (lastModified != null) {
			date = DateUtils.parseDate(lastModified, DateUtils.FORMAT_ISO_8601);
		}
		return date;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OfflineResource [");
		sb.append("url=");
		sb.append(url);
		sb.append(", ");
		sb.append("package=");
		sb.append(isPackage);
		sb.append(", ");
		sb.append("lastModified=");
		sb.append(lastModified);
		sb.append(", ");
		sb.append("etag=");
		sb.append(etag);
		sb.append(", ");
		sb.append("checkFrequency=");
		sb.append(updatePolicy != null ? updatePolicy.getCheckFrequency() : 0);
		sb.append(", ");
		sb.append("autoUpdate=");
		sb.append(updatePolicy != null ? updatePolicy.getAutoUpdate() : null);
		sb.append("]");
		return sb.toString();
	}

}
