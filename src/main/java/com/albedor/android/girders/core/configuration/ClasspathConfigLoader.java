package com.albedor.android.girders.core.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;

import java.net.URL;

/**
 * Loads the config objects from the classpath.
 */
public class ClasspathConfigLoader implements ConfigLoader {
	
	@Override
	public Config loadConfigFromResource(String module) {
		Config defaultConfig = null;
		
		// Checks that the resource exists before loading, so a missing module gives null instead
		// of an empty config.
		URL defaultConfigUrl = ConfigParseOptions.defaults().getClassLoader().getResource(module + ".conf");
		if(defaultConfigUrl != null) {
			// Substitutions are resolved by ConfigurationFactory once the imported modules are merged in.
			defaultConfig = ConfigFactory.load(module + ".conf", ConfigParseOptions.defaults(),
					ConfigResolveOptions.defaults().setAllowUnresolved(true));
		}
		
		return defaultConfig;
	}
	
	@Override
	public String name() {
		return "ClasspathConfigLoader";
	}
	
}
