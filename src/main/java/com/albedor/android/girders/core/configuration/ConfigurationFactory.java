/*
 * Loads a configuration by module name and caches it. A module's source is the first loader that
 * returns it, in this order: custom, classpath, then res/raw. The subtree for the stored
 * configuration mode is laid over the module. Modules listed under "modules" are loaded
 * recursively and merged as fallbacks. Substitutions are resolved only after all merging, and the
 * finished result is cached under the module name.
 */
package com.albedor.android.girders.core.configuration;

import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import com.albedor.android.girders.core.GirdersApp;
import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a facility for loading and combining configurations from various sources.
 */
public class ConfigurationFactory {
	
	private static final String LOG_TAG = "ConfigurationFactory";
	
	private static final String APP_CONFIG_KEY = "application";
	
	private static final String CONFIGURATION_MODE_KEY = "configuration.mode";
	
	/**
	 * Holds only resolved, merged results. A change of mode takes effect only after
	 * clearCachedConfigurations.
	 */
	private static Map<String, Config> cachedConfigs;
	
	static {
		cachedConfigs = new HashMap<String, Config>();
	}
	
	private static RawConfigLoader rawConfigLoader = null;
	private static ClasspathConfigLoader classpathConfigLoader = null;
	
	private static ConfigLoader customConfigLoader = null;
	
	static {
		rawConfigLoader = new RawConfigLoader();
		classpathConfigLoader = new ClasspathConfigLoader();
	}
	
	/**
	 * Loads the application configuration.
	 *
	 * @return the loaded config.
	 */
	public static synchronized Config load() {
		return load(APP_CONFIG_KEY);
	}
	
	public static synchronized Config load(String module) {
		// An imported module loaded by a recursive call is cached too, and the same thread may
		// re-enter this method because its lock is reentrant.
		if(!cachedConfigs.containsKey(module)) {
			Config result = loadConfigModule(module);
			if(result == null) {
				throw new ConfigurationException("Configuration file " +module+ " not found in classpath or the res/raw folder");
			}
			
			// For example, if the mode key is "debug" and the module has debug { url = x } and url
			// = y, the result has url = x, and keys missing from debug fall back to the whole
			// module.
			result = loadModeConfig(result);
			
			Config moduleConfigs = null;
			List<String> imports = null;
			if(result.hasPath("modules")) {
				imports = result.getStringList("modules");
			}
			
			// For modules = [a, b], the reversed order gives b.withFallback(a), so b wins over a
			// and the module's own keys win over both.
			if(imports != null && !imports.isEmpty()) {
				// reverse, so lower elements have the highest priority
				moduleConfigs = loadAllModuleConfigs(Lists.reverse(imports));
			}
			
			if(moduleConfigs != null) {
				result = result.withFallback(moduleConfigs);
			}
			// Resolving here lets substitutions refer to keys that come from imported modules,
			// which is why the loaders parse without resolving.
			result = result.resolve();
			
			cachedConfigs.put(module, result);
		}
		return cachedConfigs.get(module);
	}
	
	private static Config loadModeConfig(Config result) {
		ConfigurationMode configurationMode = readConfigurationMode();
		String mode = configurationMode.getKey();
		
		if(!TextUtils.isEmpty(mode) && result.hasPath(mode)) {
			result = result.getConfig(mode).withFallback(result);
		}
		return result;
	}
	
	private static Config loadAllModuleConfigs(List<String> imports) {
		Config moduleConfigs = null;
		if(imports != null && imports.size() > 0) {
			for(String i : imports) {
				Config moduleConfig = load(i);
				if(moduleConfigs == null) {
					moduleConfigs = moduleConfig;
				} else {
					moduleConfigs = moduleConfigs.withFallback(moduleConfig);
				}
			}
		}
		return moduleConfigs;
	}
	
	/**
	 * It loads the config file from resources, only if it is defined.
	 *
	 * @param module the module name.
	 * @return the config loaded or null.
	 */
	private static Config loadConfigModule(String module) {
		// customConfigLoader is null until set, and a null loader returns null here, so the
		// classpath loader is then tried first.
		Config result = loadConfigResourceWithLoader(customConfigLoader, module);
		if(result == null) {
			result = loadConfigResourceWithLoader(classpathConfigLoader, module);
		}
		
		if(result == null) {
			result = loadConfigResourceWithLoader(rawConfigLoader, module);
		}
		
		return result;
	}
	
	private static Config loadConfigResourceWithLoader(ConfigLoader loader, String module) {
		Config result = null;
		try {
			if(loader != null) {
				result = loader.loadConfigFromResource(module);
				if(result != null) {
					Log.d(LOG_TAG, "Configuration for module " + module + " loaded with configLoader " + loader.name());
				} else {
					Log.d(LOG_TAG, "Cannot load config module " + module + " with configLoader " + loader.name());
				}
			}
		} catch (Exception e) {
			// Any exception from a loader is only logged, and the null result makes
			// loadConfigModule try the next loader.
			Log.d(LOG_TAG, "Cannot load config module " + module + " with configLoader " + loader.name(), e);
			// loader is not able to read this module
		}
		return result;
	}
	
	private static ConfigurationMode readConfigurationMode() {
		// If no mode is stored, the default is the PRODUCTION name. A stored name that matches no
		// constant makes valueOf throw, and the catch below falls back to PRODUCTION.
		String mode = GirdersApp.getInstance().getSharedPreferencesStorage()
				.readString(CONFIGURATION_MODE_KEY, ConfigurationMode.PRODUCTION.name());
		
		ConfigurationMode result;
		
		try {
			result = ConfigurationMode.valueOf(mode);
		} catch (RuntimeException e) {
			Log.i(LOG_TAG, "Cannot parse configuration mode, set to PRODUCTION");
			result = ConfigurationMode.PRODUCTION;
		}
		return result;
	}
	
	public static void setConfigurationMode(ConfigurationMode mode) {
		GirdersApp.getInstance().getSharedPreferencesStorage().storeString(CONFIGURATION_MODE_KEY, mode.name());
	}
	
	/**
	 * Required after setConfigurationMode, because cached configs keep the mode that was active
	 * when they were loaded.
	 */
	public static synchronized void clearCachedConfigurations() {
		cachedConfigs.clear();
	}
	
	protected static void setCustomConfigLoader(ConfigLoader configLoader) {
		customConfigLoader = configLoader;
	}
	
}
