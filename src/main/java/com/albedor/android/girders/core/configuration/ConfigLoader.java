package com.albedor.android.girders.core.configuration;

import com.typesafe.config.Config;

/**
 * Loads a configuration module from one kind of source.
 */
public interface ConfigLoader {

	/**
	 * @param module the module name, e.g. "application"
	 * @return the loaded config, or null if this loader has no such module
	 */
	Config loadConfigFromResource(String module);

	/**
	 * @return the loader name, for logging
	 */
	String name();
}
