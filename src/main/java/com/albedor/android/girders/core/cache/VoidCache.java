/*
 * Provides a Guava Cache base in which every operation defined here throws
 * UnsupportedOperationException, while getIfPresent is left for subclasses to supply. A subclass
 * then acts as a lookup-only source and overrides just what it supports, such as turning put or
 * invalidate into no-ops. Any method it does not override still fails fast instead of silently
 * doing nothing.
 */
package com.albedor.android.girders.core.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * Stays abstract because getIfPresent is not implemented here.
 */
public abstract class VoidCache<K, V> implements Cache<K, V>
{
	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#get(java.lang.Object, java.util.concurrent.Callable)
	 */
	@Override
	public V get(K key, Callable<? extends V> valueLoader) throws ExecutionException
	{
		// The loader is never run, so a wrapper that calls get with a loader on this cache gets
		// this exception rather than a loaded value.
		throw new UnsupportedOperationException("Should not call get() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#getAllPresent(java.lang.Iterable)
	 */
	@Override
	public ImmutableMap<K, V> getAllPresent(Iterable<?> keys)
	{
		throw new UnsupportedOperationException("Should not call getAllPresent() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void put(K key, V value)
	{
		// Subclasses that are handed values by a wrapping cache must override this, or each put
		// from that wrapper throws.
		throw new UnsupportedOperationException("Should not call put() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#putAll(java.util.Map)
	 */
	@Override
	public void putAll(Map<? extends K, ? extends V> m)
	{
		throw new UnsupportedOperationException("Should not call putAll() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidate(java.lang.Object)
	 */
	@Override
	public void invalidate(Object key)
	{
		throw new UnsupportedOperationException("Should not call invalidate() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidateAll(java.lang.Iterable)
	 */
	@Override
	public void invalidateAll(Iterable<?> keys)
	{
		throw new UnsupportedOperationException("Should not call invalidateAll() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidateAll()
	 */
	@Override
	public void invalidateAll()
	{
		throw new UnsupportedOperationException("Should not call invalidateAll() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#size()
	 */
	@Override
	public long size()
	{
		// No count is tracked, so a wrapper that reads size from this cache gets this exception.
		throw new UnsupportedOperationException("Should not call size() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#stats()
	 */
	@Override
	public CacheStats stats()
	{
		// Being a RuntimeException, this can be caught by callers that catch RuntimeException
		// around stats(), letting them fall back to another cache's stats.
		throw new UnsupportedOperationException("Should not call stats() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#asMap()
	 */
	@Override
	public ConcurrentMap<K, V> asMap()
	{
		throw new UnsupportedOperationException("Should not call asMap() on this Cache");
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#cleanUp()
	 */
	@Override
	public void cleanUp()
	{
		throw new UnsupportedOperationException("Should not call cleanUp() on this Cache");
	}
}
