package com.albedor.android.girders.core.cache;

import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.io.IOUtils;
import com.albedor.android.girders.core.io.file.FileStorage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link VoidCache} implementation that enables to provide bundled assets.
 *
 */
public class LocalBundleCache<K> extends VoidCache<K, byte[]>
{

	private static final String LOG_TAG = "LocalBundleCache";

	private Map<String, String> localMapping;

	private final String baseUrl;

	private final String assetsDir;

	public LocalBundleCache(String assetsDir, String baseUrl, Map<String, String> localMapping)
	{
		this.assetsDir = assetsDir;
		this.baseUrl = baseUrl;
		this.localMapping = localMapping;
	}

	/**
	 * Constructs the cache.
	 * 
	 * @param assetsDir
	 *            the base directory for all local files contained in the package.
	 * @param baseUrl
	 *            the base URL for the files which live on the web server
	 * @param localMappingFile
	 *            the mapping file with the URL to local path mapping
	 * @throws IOException
	 *             if there was a problem reading the given mapping file
	 */
	public LocalBundleCache(String assetsDir, String baseUrl, String localMappingFile) throws IOException
	{
		// The mapping file is read once here, so an IOException fails construction instead of
		// surfacing on later lookups.
		this(assetsDir, baseUrl, getLoadLocalMapping(assetsDir, localMappingFile));
	}

	/**
	 * Parses "url=filename" lines. The last '=' splits the line, so a URL may contain '=' but a
	 * filename may not. Lines with no '=' or starting with '=' are skipped, and a repeated URL
	 * keeps its last filename. An empty or null file name yields an empty map.
	 */
	public static Map<String, String> getLoadLocalMapping(String assetsDir, String localMappingFile) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();
		if (!TextUtils.isEmpty(localMappingFile))
		{
			String localMappingContent = IOUtils.readString(FileStorage.loadAsset(assetsDir + "/" + localMappingFile),
					"UTF-8");

			// Lines are split on the platform separator, so a file written with another line
			// ending ends up as one line, or keeps a trailing '\r' until the trim below removes
			// it.
			String[] lines = localMappingContent.split(System.getProperty("line.separator"));
			for (String line : lines)
			{
				int pos = line.lastIndexOf('=');
				if (pos > 0)
				{
					String url = line.substring(0, pos);
					String filename = line.substring(pos + 1);
					result.put(url.trim(), filename.trim());
				}
			}
		}
		return result;
	}

	@Override
	public byte[] getIfPresent(Object key)
	{
		if (!(key instanceof String))
		{
			throw new IllegalArgumentException("The key must be String");
		}
		String path = (String) key;
		// Lookup order: full key, then key without baseUrl, then the escaped key as a file name.
		String localPath = localMapping.get(path);
		if (localPath == null)
		{
			// replaceAll treats baseUrl as a regex, so characters such as '.' or '?' in it match
			// more than themselves.
			String filenameFromUrl = path.replaceAll(baseUrl, "");
			localPath = localMapping.get(filenameFromUrl);
			if (localPath == null)
			{
				localPath = escapeUrlForFilename(filenameFromUrl);
			}
		}
		// Inserts exactly one separator between assetsDir and localPath, e.g. "www" + "a.png"
		// becomes "www/a.png". If both sides already carry a slash, the result has two.
		if (!assetsDir.endsWith("/") && !localPath.startsWith("/"))
		{
			localPath = "/" + localPath;
		}
		String fullLocalPath = assetsDir + localPath;
		return loadFromAssets(fullLocalPath);
	}

	/**
	 * Loads a file from the assets folder.
	 * 
	 * @param localPath
	 *            the path of the file, including the asset dir, and relative to the asset folder
	 * @return the content of the file, or NULL if not found
	 */
	private byte[] loadFromAssets(String localPath)
	{
		byte[] data = null;
		if (localPath != null)
		{
			try
			{
				InputStream is = FileStorage.loadAsset(localPath);
				data = IOUtils.readByteArray(is);
				Log.i(LOG_TAG, "File '" + localPath + "' loaded from assets");
			}
			catch (FileNotFoundException e)
			{
				// this is ok to happen
				Log.w(LOG_TAG, "File '" + localPath + "' not found in assets");
			}
			catch (IOException ioe)
			{
				// log and ignore this
				Log.w(LOG_TAG, "Error loading file '" + localPath + "' from assets", ioe);
			}
		}
		return data;
	}

	@Override
	public void put(K key, byte[] value)
	{
	}

	@Override
	public void invalidate(Object key)
	{
	}

	/**
	 * Escapes the URL so that it can be used as a file name.
	 * 
	 * @param filename
	 *            the URL to escape
	 * @return the escaped file name
	 */
	private String escapeUrlForFilename(String filename)
	{
		// Example: "img?id=1&s=2" becomes "img_id=1_s=2".
		return filename.replaceAll("[\\?\\&]", "_");
	}

	/**
	 * Adds a mapping between the given file and URL. An existing mapping for the URL is replaced.
	 * 
	 * @param filename
	 *            the name of the file (relative to assetDir)
	 * @param url
	 *            the URL of the remote file
	 */
	public void addLocalMapping(String url, String filename)
	{
		Log.d(LOG_TAG, String.format("Added file [%s] as pre-bundled file for URL [%s].", filename, url));
		localMapping.put(url.trim(), filename.trim());
	}

}
