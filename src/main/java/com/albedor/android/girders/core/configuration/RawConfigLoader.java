/*
 * Finds a res/raw resource whose name equals the module and parses it as UTF-8 config text without
 * resolving substitutions. It returns null if the resource is missing or cannot be parsed, so
 * ConfigurationFactory can report that nothing was found.
 */
package com.albedor.android.girders.core.configuration;

import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.IOUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class RawConfigLoader implements ConfigLoader {
	private static final String LOG_TAG = "RawConfigLoader";
	
	@Override
	public Config loadConfigFromResource(String module) {
		// getIdentifier returns 0 when no raw resource has this name, so the check below skips
		// straight to the warning.
		int resourceId = GirdersApp.getInstance().getResources().getIdentifier(module, "raw", GirdersApp.getInstance().getPackageName());
		
		if (resourceId > 0) {
			Reader reader = null;
			InputStream inputStream = GirdersApp.getInstance().getResources().openRawResource(resourceId);
			
			if(inputStream != null) {
				Config result = null;
				try {
					reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
					// Substitutions are resolved by ConfigurationFactory once the imported modules are merged in.
					result = ConfigFactory.parseReader(reader);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Failed to read configuration for: " + module, e);
				} finally {
					IOUtils.close(reader);
				}
				// On a parse error this returns null from inside the branch, so only the error is
				// logged and the warning below is not.
				return result;
			}
		}

		Log.w(LOG_TAG, "Cannot load default config file for module " + module + ", please check the raw folder");
		return null;
	}
	
	@Override
	public String name() {
		return "RawConfigLoader";
	}
}
