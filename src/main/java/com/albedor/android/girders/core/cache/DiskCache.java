/*
 * Keeps ExpirableResource<byte[]> entries on disk through DiskLruCache in a subdirectory of the
 * app's cache directory. Each entry has three files: index 0 holds the last-modified time as
 * decimal text, index 1 the raw value bytes, and index 2 the header map written with Java
 * serialization. Every public key is first hashed by fixKey, so reads, writes and removals must
 * pass the same key text. I/O failures are logged rather than thrown, so a failed read looks like
 * a miss. The stats, asMap and loader-based get methods throw UnsupportedOperationException.
 */
package com.albedor.android.girders.core.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.google.common.collect.ImmutableMap;
import com.jakewharton.disklrucache.DiskLruCache;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.encryption.DigestUtils;
import com.albedor.android.girders.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * Implementation of the {@link Cache}interface which stores the results on the
 * disk
 */
public class DiskCache implements Cache<String, ExpirableResource<byte[]>> {
	private final static String LOG_TAG = "DiskCache";

	// underlaying DiskCache
	private DiskLruCache diskLruCache;

	/**
	 * Kept so that invalidateAll can reopen the cache with the same version it was opened with.
	 */
	private final int appVersion;

	public DiskCache(String storageFileDir, long maxStorageInBytes)
			throws IOException, PackageManager.NameNotFoundException {
		PackageInfo packageInfo = GirdersApp.getInstance().getPackageManager()
				.getPackageInfo(GirdersApp.getInstance().getPackageName(), 0);
		// The requested size is capped at a quarter of the free space on the data partition, as
		// computed by calculateMaxStorageInBytes.
		maxStorageInBytes = calculateMaxStorageInBytes(maxStorageInBytes);
		Log.i(LOG_TAG, "DiskCache max size set to " + maxStorageInBytes);
		final File diskCacheDir = getDiskCacheDir(GirdersApp.getInstance(),
				storageFileDir);
		if (diskCacheDir != null) {
			Log.i(LOG_TAG,
					"Data for the cache will be stored in "
							+ diskCacheDir.getAbsolutePath());
		}

		appVersion = packageInfo.versionCode;
		// The value count of 3 must match indices 0 to 2 used in writeResource and readResource,
		// and the reopen in invalidateAll.
		diskLruCache = DiskLruCache.open(diskCacheDir, appVersion,
				3,// we have resources in 3 files : the last modified time,
					// the content and the headers
				maxStorageInBytes);
	}

	@Override
	public ExpirableResource<byte[]> getIfPresent(final Object key) {
		// The key's toString is hashed, so it must produce the same text that was passed to put.
		String keyStr = fixKey(key.toString());
		ExpirableResource<byte[]> retVal = null;
		DiskLruCache.Snapshot snap = null;
		try {
			snap = diskLruCache.get(keyStr);
			retVal = readResource(snap);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot read the resource with key " + keyStr, e);
		} finally {
			// The snapshot is closed even when reading fails; the result stays null on a miss or
			// an IOException.
			IOUtils.close(snap);
		}
		return retVal;
	}

	@Override
	public void put(String key, final ExpirableResource<byte[]> value) {
		key = fixKey(key);
		DiskLruCache.Editor edit = null;
		try {
			edit = diskLruCache.edit(key);
			// DiskLruCache returns null while another editor holds this key; the exception routes
			// this to the log with edit still null, so no abort is tried.
			if (edit == null) {
				throw new IOException("Another edit of the resource is in progress");
			}
			writeResource(edit, value);
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot write the resource", e);
			// An edit left open would lock the key; a commit that failed has released it already.
			try {
				if (edit != null) {
					edit.abort();
				}
			} catch (IOException | IllegalStateException ignored) {
			}
		} catch (IllegalStateException e) {
			// commit refuses a new entry without a value or headers, and has aborted the edit
			Log.w(LOG_TAG, "Cannot write the resource", e);
		}
	}

	protected void writeResource(final DiskLruCache.Editor edit,
			final ExpirableResource<byte[]> res) throws IOException {
		// Stored as text and read back with Long.parseLong, so the format must stay a plain
		// decimal long.
		edit.set(0, String.valueOf(res.getLastModified()));
		if (res.getValue() != null) {
			OutputStream os = edit.newOutputStream(1);
			os.write(res.getValue());
			os.close();
		}
		Map<String, String> headers = res.getHeaders();
		if (headers != null) {
			OutputStream os = edit.newOutputStream(2);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Headers are serialized into a memory buffer first, then copied to the entry's
			// stream.
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(headers);
			oos.close();
			bos.writeTo(os);
			bos.close();
			os.close();
		}
		// The commit makes the entry readable; a flush failure after it is only logged because the
		// entry is already committed.
		edit.commit();
		try {
			diskLruCache.flush();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot writte to disk cache", e);
		}
	}

	@SuppressWarnings("unchecked")
	protected ExpirableResource<byte[]> readResource(final DiskLruCache.Snapshot snapshot)
			throws IOException {
		ExpirableResource<byte[]> retVal = null;
		if (snapshot == null) {
			retVal = null;
		} else {
			// Reading assumes all three files were written; commit refuses a new entry with a null
			// value or headers, so every stored entry has them.
			long lastModified = Long.parseLong(snapshot.getString(0));
			byte[] res = IOUtils.readByteArray(snapshot.getInputStream(1));
			InputStream headerIs = snapshot.getInputStream(2);
			Map<String, String> headers;
			ObjectInputStream oos = new ObjectInputStream(headerIs);
			try {
				// ClassNotFoundException is wrapped as IOException so getIfPresent logs it and
				// returns null.
				headers = (Map<String, String>) oos.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
			retVal = new ExpirableResource<byte[]>(res, lastModified, headers);
		}
		return retVal;
	}

	@Override
	public ExpirableResource<byte[]> get(final String key,
			final Callable<? extends ExpirableResource<byte[]>> valueLoader)
			throws ExecutionException {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ImmutableMap<String, ExpirableResource<byte[]>> getAllPresent(
			final Iterable<?> keys) {
		Map<String, ExpirableResource<byte[]>> res = new HashMap<String, ExpirableResource<byte[]>>();
		for (Object objKey : keys) {
			ExpirableResource<byte[]> val = getIfPresent(objKey);
			if (val != null) {
				// Result keys are the callers' original key strings, not the hashed file keys.
				res.put(objKey.toString(), val);
			}
		}
		return ImmutableMap.copyOf(res);
	}

	@Override
	public void putAll(
			final Map<? extends String, ? extends ExpirableResource<byte[]>> m) {
		for (Map.Entry<? extends String, ? extends ExpirableResource<byte[]>> entry : m
				.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void invalidate(final Object key) {
		String keyStr = fixKey(key.toString());
		try {
			diskLruCache.remove(keyStr);
		} catch (IOException e) {
			Log.i(LOG_TAG, "Error while invalidating the key " + keyStr, e);
		}
	}

	@Override
	public void invalidateAll(final Iterable<?> keys) {
		for (Object key : keys) {
			invalidate(key);
		}
	}

	@Override
	public void invalidateAll() {
		try {
			// Deletes the whole cache directory, then opens an empty cache in its place.
			diskLruCache.delete();
			// The directory and size limit are read from the deleted instance so the new, empty
			// cache uses the same place and limit.
			diskLruCache = DiskLruCache.open(diskLruCache.getDirectory(), appVersion, 3,
					diskLruCache.getMaxSize());
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error clearing cache");
		}
	}

	@Override
	public long size() {
		// DiskLruCache reports the bytes stored, not a count of entries.
		return diskLruCache.size();
	}

	@Override
	public CacheStats stats() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public ConcurrentMap<String, ExpirableResource<byte[]>> asMap() {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void cleanUp() {
		try {
			diskLruCache.flush();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot writte to disk cache", e);
		}
	}

	/**
	 * The previous underlying cache is replaced without being closed.
	 */
	protected void setUnderlayingCache(final DiskLruCache diskLruCache) {
		this.diskLruCache = diskLruCache;
	}

	/**
	 * On applications exit the underlaying cache should be closed
	 */
	public void close() {
		try {
			diskLruCache.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "Cannot close disk cache", e);
		}
	}

	// Returns the given subdirectory of the app's internal cache directory.
	public static File getDiskCacheDir(final Context context, final String cacheFileDir) {
		return new File(context.getCacheDir().getPath() + File.separator + cacheFileDir);
	}

	public long calculateMaxStorageInBytes(final long maxStorage) {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are widened to long before multiplying to avoid int overflow; for example
		// 1,000,000 free blocks of 4096 bytes gives 4,096,000,000 / 4 = 1,024,000,000 bytes.
		return Math.min(maxStorage, (long) stat.getFreeBlocks() * (long) stat.getBlockSize() / 4);
	}

	public static String fixKey(final String key) {
		// Hashing turns arbitrary keys such as URLs into lowercase hex, which fits DiskLruCache's
		// restricted key characters; the bytes use the platform default charset.
		final byte[] digestedKey = DigestUtils.sha256Digest(key.getBytes(Charset.defaultCharset()));
		final StringBuilder sb = new StringBuilder();
		for (byte b : digestedKey) {
			// %02x formats a byte as unsigned with two digits, so a byte of -1 becomes "ff" and a
			// byte of 5 becomes "05".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

}
