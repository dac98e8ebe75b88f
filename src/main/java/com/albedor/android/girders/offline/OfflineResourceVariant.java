package com.albedor.android.girders.offline;

import java.util.List;

/**
 * This class represents one of the variants of an {@link OfflineResource}
 * 
 */
public class OfflineResourceVariant extends OfflineResource {

	/**
	 * A variant carries no update policy or nested variants; the accessors for those throw instead
	 * of returning defaults.
	 */
	private final List<String> tags;

	/**
	 * Creates a new offline resource variant
	 * 
	 * @param tags
	 * @param url
	 * @param lastModified
	 * @param etag
	 */
	public OfflineResourceVariant(List<String> tags, String url, String lastModified, String etag) {
		super(url, false, lastModified, etag, null, null);
		this.tags = tags;
	}

	/**
	 * @return the tags
	 */
	public List<String> getTags() {
		return tags;
	}

	@Override
	public List<OfflineResourceVariant> getVariants() {
		// variants are not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public UpdatePolicy.AutoUpdate getAutoUpdate() {
		// update policy is not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public long getCheckFrequency() {
		// update policy is not supported
		throw new UnsupportedOperationException();
	}

}
