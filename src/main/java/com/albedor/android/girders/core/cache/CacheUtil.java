package com.albedor.android.girders.core.cache;

import com.google.common.cache.Cache;

public final class CacheUtil {

	private CacheUtil() {
	}

	/**
	 * Tries to close the underlying data structures for the cache. Does nothing
	 * if there is no such data structure.
	 */
	public static void tryCloseCache(Cache cache) {
		// Caches of other types are left untouched.
		if (cache instanceof DiskCache) {
			((DiskCache) cache).close();
		} else if (cache instanceof TwoLevelCache) {
			((TwoLevelCache) cache).tryClose();
		}
	}
}
