package com.albedor.android.girders.core.configuration;

/**
 * The mode the configuration is loaded in. The key names the config section whose values
 * override the top-level ones.
 */
public enum ConfigurationMode {
	/**
	 * The key is used as a config path, so it must match the section name exactly.
	 */
	PRODUCTION("production");

	private final String key;

	ConfigurationMode(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
