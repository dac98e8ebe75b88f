package com.albedor.android.girders.core.cache;

import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.albedor.android.girders.core.concurrent.dispatch.Function;
import com.albedor.android.girders.core.concurrent.dispatch.GirdersFuture;
import com.albedor.android.girders.core.concurrent.dispatch.Protector;
import com.albedor.android.girders.core.concurrent.dispatch.ThreadSafe;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * This class will allow you to use two caches, one for level one, and one for level two. The level two cache will be
 * read only when retrieving something and the level one cache does not have the data. If the level one cache reaches
 * its capacity, it will evict elements. This will allow to be full with the most used items.
 * 
 * 
 */
public class TwoLevelCache<K, V> implements Cache<K, V>, ThreadSafe
{
	private static final String LOG_TAG = "TwoLevelCache";

	private Protector<ProtectedCaches> protector;

	/**
	 * Wraps a single cache with no second level. level1Cache is not null-checked here, unlike in
	 * the two-cache constructor.
	 */
	public TwoLevelCache(Cache<K, V> level1Cache)
	{
		final ProtectedCaches protectedCaches = new ProtectedCaches(level1Cache, null);
		protector = new Protector<ProtectedCaches>() {
			@Override
			protected ProtectedCaches getProtectee()
			{
				return protectedCaches;
			}
		};
	}

	public TwoLevelCache(Cache<K, V> level1Cache, Cache<K, V> level2Cache)
	{
		Preconditions.checkNotNull(level1Cache);
		final ProtectedCaches protectedCaches = new ProtectedCaches(level1Cache, level2Cache);
		protector = new Protector<ProtectedCaches>() {
			@Override
			protected ProtectedCaches getProtectee()
			{
				return protectedCaches;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#getIfPresent(java.lang.Object)
	 */
	@Override
	public V getIfPresent(final Object key)
	{
		V toReturn = null;
		try
		{
			toReturn = protector.execute(new Function<ProtectedCaches, V>() {
				@Override
				public V call(ProtectedCaches input)
				{
					// A level-2 hit is copied into level 1, so the next read of the same key stops
					// at level 1.
					V val = input.level1Cache.getIfPresent(key);
					if (val == null && input.level2Cache != null)
					{
						val = input.level2Cache.getIfPresent(key);
						if (val != null)
						{
							// we found the value on the second level cache. put on the first cache
							input.level1Cache.put((K) key, val);
						}
					}
					return val;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing getIfPresent", e);
		}
		return toReturn;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#get(java.lang.Object, java.util.concurrent.Callable)
	 */
	@Override
	public V get(final K key, final Callable<? extends V> valueLoader) throws ExecutionException
	{
		V toReturn = null;
		try
		{
			toReturn = protector.call(new Function<ProtectedCaches, V>() {

				@Override
				public V call(ProtectedCaches input) throws ExecutionException
				{
					return loadValueWithLoader(key, valueLoader, input);
				}
			});
		}
		catch (ExecutionException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing get", e);
		}
		return toReturn;
	}

	/**
	 * Runs the same lookup as get but hands back the future. Null is returned if scheduling itself
	 * failed.
	 */
	public GirdersFuture<V> getAsync(final K key, final Callable<? extends V> valueLoader) throws ExecutionException
	{
		GirdersFuture<V> future = null;
		try
		{
			future = protector.execute(new Function<ProtectedCaches, V>() {

				@Override
				public V call(ProtectedCaches input) throws ExecutionException
				{
					return loadValueWithLoader(key, valueLoader, input);
				}
			});
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing getAsync", e);
		}
		return future;
	}

	/**
	 * The loader only ever fills the lowest level present. With two levels, level 1 is then filled
	 * from the result, so both hold the value.
	 */
	private static <K, V> V loadValueWithLoader(K key, Callable<? extends V> valueLoader,
			TwoLevelCache<K, V>.ProtectedCaches input) throws ExecutionException
	{
		V result;
		result = input.level1Cache.getIfPresent(key);
		if (result == null)
		{
			if (input.level2Cache != null)
			{
				result = input.level2Cache.getIfPresent(key);
				if (result == null)
				{
					// neither cache has the data. load it with the loader
					result = input.level2Cache.get(key, valueLoader);
				}
				// found the data on the 2nd level cache
				input.level1Cache.put(key, result);
			}
			else
			{
				// this is the only cache. load it with the loader
				result = input.level1Cache.get(key, valueLoader);
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#getAllPresent(java.lang.Iterable)
	 */
	@Override
	public ImmutableMap<K, V> getAllPresent(final Iterable<?> keys)
	{
		ImmutableMap<K, V> presentEntries = null;
		try
		{
			presentEntries = protector.execute(new Function<ProtectedCaches, ImmutableMap<K, V>>() {

				@Override
				public ImmutableMap<K, V> call(ProtectedCaches input)
				{
					// When level 1 has no hits, level 2 is queried for all keys. Those results are
					// returned but not copied into level 1, unlike the partial-hit branch.
					ImmutableMap<K, V> result = input.level1Cache.getAllPresent(keys);
					// get from level 2 if needed
					if (input.level2Cache != null)
					{
						if (result != null && !result.isEmpty())
						{
							// get the remaining keys not found in level 1
							Iterable<?> notFoundInLvl1 = Iterables.filter(keys,
									Predicates.not(Predicates.<Object>in(result.keySet())));
							ImmutableMap<K, V> resultFromLvl2 = input.level2Cache.getAllPresent(notFoundInLvl1);
							// put these entries in lvl1
							input.level1Cache.putAll(resultFromLvl2);
							// add these entries to the result
							result = ImmutableMap.<K, V>builder().putAll(result).putAll(resultFromLvl2).build();
						}
						else
						{
							result = input.level2Cache.getAllPresent(keys);
						}
					}
					return result;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing getAllPresent", e);
		}
		return presentEntries;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#put(java.lang.Object, java.lang.Object)
	 */
	@Override
	public void put(final K key, final V value)
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					// Writes go through to both levels so level 2 keeps a superset of level 1,
					// which size() relies on.
					input.level1Cache.put(key, value);
					if (input.level2Cache != null)
					{
						input.level2Cache.put(key, value);
					}
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing put", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#putAll(java.util.Map)
	 */
	@Override
	public void putAll(final Map<? extends K, ? extends V> m)
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					input.level1Cache.putAll(m);
					if (input.level2Cache != null)
					{
						input.level2Cache.putAll(m);
					}
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing put", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidate(java.lang.Object)
	 */
	@Override
	public void invalidate(final Object key)
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					// if the level2 is not null we remove from both of them, level 1 will get the value from the
					// second level when asked again
					if (input.level2Cache != null)
					{
						input.level2Cache.invalidate(key);
					}
					input.level1Cache.invalidate(key);
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing invalidate", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidateAll(java.lang.Iterable)
	 */
	@Override
	public void invalidateAll(final Iterable<?> keys)
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					if (input.level2Cache != null)
					{
						input.level2Cache.invalidateAll(keys);
					}
					input.level1Cache.invalidateAll(keys);
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing invalidateAll", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#invalidateAll()
	 */
	@Override
	public void invalidateAll()
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					if (input.level2Cache != null)
					{
						input.level2Cache.invalidateAll();
					}
					input.level1Cache.invalidateAll();
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing invalidateAll", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#size()
	 */
	@Override
	public long size()
	{
		long size = 0;
		try
		{
			size = protector.execute(new Function<ProtectedCaches, Long>() {

				@Override
				public Long call(ProtectedCaches input)
				{
					// level 2 will have all the entries. even if a value is in level 1, it will be also in level two
					// return size only of level 2 when it is defined
					return input.level2Cache != null ? input.level2Cache.size() : input.level1Cache.size();
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing size", e);
		}
		return size;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#stats()
	 */
	@Override
	public CacheStats stats()
	{
		CacheStats combinedStats = null;
		try
		{
			combinedStats = protector.execute(new Function<ProtectedCaches, CacheStats>() {

				@Override
				public CacheStats call(ProtectedCaches input)
				{
					CacheStats ret = null;
					if (input.level2Cache != null)
					{
						// combine stats
						CacheStats lvl1Stats = null;
						CacheStats lvl2Stats = null;
						try
						{
							lvl1Stats = input.level1Cache.stats();
						}
						catch (RuntimeException e)
						{
							// log as warning not all caches support this method
							Log.w(LOG_TAG, "Level 1 cache did not provide stats", e);
						}
						try
						{
							lvl2Stats = input.level2Cache.stats();
						}
						catch (RuntimeException e)
						{
							if (lvl1Stats == null)
							{
								// both did not provide stats => display error
								Log.e(LOG_TAG, "Both caches did not provide stats.", e);
								// If level 1 failed too there is nothing to combine, so the error
								// propagates and stats() returns null.
								throw e;
							}
							// log as warning not all caches support this method
							Log.w(LOG_TAG, "Level 2 cache did not provide stats", e);
						}
						if (lvl1Stats != null && lvl2Stats != null)
						{
							// Hits from both levels are summed. Misses, loads and evictions come
							// from level 2 only, since a level-1 miss falls through to level 2.
							ret = new CacheStats(lvl1Stats.hitCount() + lvl2Stats.hitCount(), lvl2Stats.missCount(),
									lvl2Stats.loadSuccessCount(), lvl2Stats.loadExceptionCount(),
									lvl2Stats.totalLoadTime(), lvl2Stats.evictionCount());
						}
						else if (lvl1Stats != null)
						{
							ret = lvl1Stats;
						}
						else if (lvl2Stats != null)
						{
							ret = lvl2Stats;
						}
					}
					// With no level 2, or neither level giving stats, level 1 is asked directly
					// and may throw.
					return ret != null ? ret : input.level1Cache.stats();
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing stats", e);
		}
		return combinedStats;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#asMap()
	 */
	@Override
	public ConcurrentMap<K, V> asMap()
	{
		ConcurrentMap<K, V> mergedMap = null;
		try
		{
			mergedMap = protector.execute(new Function<ProtectedCaches, ConcurrentMap<K, V>>() {

				@Override
				public ConcurrentMap<K, V> call(ProtectedCaches input)
				{
					ConcurrentMap<K, V> toReturn;
					if (input.level2Cache != null)
					{
						// combine the 2 maps
						ConcurrentMap<K, V> lvl1AsMap = null;
						ConcurrentMap<K, V> lvl2AsMap = null;
						try
						{
							// try to get lvl2 as map
							lvl2AsMap = input.level2Cache.asMap();
						}
						catch (RuntimeException e)
						{
							// log as warning not all caches support this method
							Log.w(LOG_TAG, "Level 2 cache can not be converted to map", e);
						}
						try
						{
							lvl1AsMap = input.level1Cache.asMap();
						}
						catch (RuntimeException e)
						{
							if (lvl2AsMap == null)
							{
								// both did not provide maps => display error
								Log.e(LOG_TAG, "Both caches can not be converted to maps.", e);
								// Neither map is usable, so asMap() ends up returning null.
								throw e;
							}
							// log as warning not all caches support this method
							Log.w(LOG_TAG, "Level 1 cache can not be converted to map", e);
						}
						if (lvl2AsMap != null)
						{
							// Level-1 entries are written into level 2's map view, so level 1
							// values win and are written into level 2 itself when that view is
							// live.
							toReturn = lvl2AsMap;
							if (lvl1AsMap != null)
							{
								toReturn.putAll(lvl1AsMap);
							}
						}
						else
						{
							toReturn = lvl1AsMap;
						}
					}
					else
					{
						toReturn = input.level1Cache.asMap();
					}
					return toReturn;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing asMap", e);
		}
		return mergedMap;
	}

	/*
	 * (non-Javadoc)
	 * @see com.google.common.cache.Cache#cleanUp()
	 */
	@Override
	public void cleanUp()
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					if (input.level2Cache != null)
					{
						input.level2Cache.cleanUp();
					}
					input.level1Cache.cleanUp();
					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.w(null, "Problem executing cleanUp", e);
		}
	}

	/**
	 * Cleanly tries to close both caches. This just calls the close method on both caches if they are instances of
	 * {@link DiskCache} else it does nothing.
	 * 
	 */
	public void tryClose()
	{
		try
		{
			protector.execute(new Function<ProtectedCaches, Void>() {

				@Override
				public Void call(ProtectedCaches input)
				{
					// Only DiskCache instances are closed. Other cache types are left open.
					if (input.level2Cache != null && input.level2Cache instanceof DiskCache)
					{
						((DiskCache) input.level2Cache).close();
					}
					if (input.level1Cache instanceof DiskCache)
					{
						((DiskCache) input.level1Cache).close();
					}

					return null;
				}
			}).getResult();
		}
		catch (Exception e)
		{
			Log.i(null, "Problem executing tryClose", e);
		}
	}

	/**
	 * Holder guarded by the Protector. Fields are reached only inside protector calls.
	 */
	private class ProtectedCaches
	{
		private Cache<K, V> level1Cache;
		private Cache<K, V> level2Cache;

		public ProtectedCaches(Cache<K, V> level1Cache, Cache<K, V> level2Cache)
		{
			this.level1Cache = level1Cache;
			this.level2Cache = level2Cache;
		}
	}
}
