package com.albedor.android.girders.core.cache;

/**
 * {@link ExpirableLocalBundleCache} is a {@link VoidCache} implementation which allows setting ExpirableResources
 * in distributed application bundles.
 * <p>
 * The usage is like:
 * <p>
 * Create an instance: ExpirableLocalBundleCache<String> cache=new ExpirableLocalBundleCache<String>(new LocalBundleCache(appInstance));
 * <p>
 * Put entries in the cache: cache.addLocalMapping("http://host.example/url.file","TheUrlMappingTheLocalFile.txt");
 */
public class ExpirableLocalBundleCache<K> extends VoidCache<K, ExpirableResource<byte[]>> {
	// local bundle cache used
	private LocalBundleCache<K> localBundleCache;

	public ExpirableLocalBundleCache(LocalBundleCache<K> localBundleCache) {
		this.localBundleCache = localBundleCache;
	}

	public ExpirableResource<byte[]> getIfPresent(final Object key) {
		final byte[] bytes = localBundleCache.getIfPresent(key);
		// Bundled entries get lastModified 0 and no headers, so any positive maxAge marks them
		// expired.
		return bytes != null ? new ExpirableResource<byte[]>(bytes, 0, null) : null;
	}

	public void addLocalMapping(final String url, final String filename) {
		localBundleCache.addLocalMapping(url, filename);
	}

	// entries come only from the local mappings, so put, invalidate and cleanUp are ignored
	@Override
	public void put(final K key, final ExpirableResource<byte[]> value) {
	}

	@Override
	public void invalidate(final Object key) {
	}

	@Override
	public void invalidateAll(final Iterable<?> keys) {
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public void cleanUp() {
	}
}
