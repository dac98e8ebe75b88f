/*
 * Builds Guava caches: an in-memory cache bounded by maximumSize with optional expiry after write,
 * and a two-level cache from a first cache and a second cache, where only the first is checked for
 * null.
 */
package com.albedor.android.girders.core.cache;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CacheFactory {
	public static <K, V> Cache<K, V> newInMemoryCache() {
		long maxHeap = Runtime.getRuntime().maxMemory();
		// The limit is an eighth of the maximum heap figure, with expiry 0 so entries never time
		// out; for example a 64 MiB heap gives a maximumSize of 8388608.
		return newInMemoryCache(maxHeap / 8, 0);
	}

	public static <K, V> Cache<K, V> newInMemoryCache(final long maxSize,
			final int expirationMin) {
		@SuppressWarnings("unchecked")
		CacheBuilder<K, V> builder = (CacheBuilder<K, V>) CacheBuilder
				.newBuilder().maximumSize(maxSize);
		// Zero or negative means no time limit, so entries leave only by size eviction.
		if (expirationMin > 0) {
			builder = builder.expireAfterWrite(expirationMin, TimeUnit.MINUTES);
		}
		return builder.build();
	}

	public static <K, V> TwoLevelCache<K, V> newTwoLevelCache(
			final Cache<K, V> l1cache, final Cache<K, V> l2Cache) {
		Preconditions.checkNotNull(l1cache);
		return new TwoLevelCache<K, V>(l1cache, l2Cache);
	}
}
