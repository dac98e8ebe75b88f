package com.albedor.android.girders.core.configuration;

/**
 * Thrown when a configuration module cannot be loaded.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 2675920453916483541L;

	/**
	 * Unchecked, so callers of config loading need not declare it.
	 */
	public ConfigurationException(String message) {
		super(message);
	}
}
