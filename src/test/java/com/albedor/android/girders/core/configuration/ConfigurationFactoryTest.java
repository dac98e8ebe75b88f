/*
 * Checks how ConfigurationFactory loads and caches configurations. It covers the default
 * application module from raw resources, a named classpath module built from a mode section and
 * imports, cached instances that live until cleared, the fallback when the stored mode is unknown,
 * and the error for a missing module. clearCache runs before every test, so no test sees a
 * configuration cached by another.
 */
package com.albedor.android.girders.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.typesafe.config.Config;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = GirdersApp.class)
public class ConfigurationFactoryTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Before
    public void clearCache() {
        ConfigurationFactory.clearCachedConfigurations();
    }

    @Test
    public void loadsApplicationModuleFromResRaw() {
        Config config = ConfigurationFactory.load();
        // Loading with no argument yields the HTTP defaults, such as a 30000 socket timeout and
        // UTF-8 charset.
        assertEquals(30000, config.getInt("core.http.default-http-config.socketTimeout"));
        assertEquals("UTF-8", config.getString("core.http.default-http-config.charset"));
    }

    @Test
    public void loadsClasspathModuleWithModeSectionAndImports() {
        Config config = ConfigurationFactory.load("girders_test");
        // Each expected value comes from the girders_test module's resources: "greeting" from its
        // production section, "onlyA" and "shared" from its imports.
        assertEquals("prod", config.getString("greeting"));
        assertEquals(10, config.getInt("timeout"));
        assertEquals("a", config.getString("onlyA"));
        assertEquals("b", config.getString("shared"));
    }

    @Test
    public void cachesUntilCleared() {
        Config first = ConfigurationFactory.load("girders_test");
        // A second load returns the very same instance from the cache; after clearing, a new
        // instance is built.
        assertSame(first, ConfigurationFactory.load("girders_test"));
        ConfigurationFactory.clearCachedConfigurations();
        assertNotSame(first, ConfigurationFactory.load("girders_test"));
    }

    @Test
    public void unknownStoredModeFallsBackToProduction() {
        // "NOPE" is stored as the configuration mode; loading still takes the production section,
        // so greeting stays "prod".
        GirdersApp.getInstance().getSharedPreferencesStorage().storeString("configuration.mode", "NOPE");
        assertEquals("prod", ConfigurationFactory.load("girders_test").getString("greeting"));
    }

    @Test
    public void missingModuleThrows() {
        try {
            // A module with no resource throws ConfigurationException; fail() is reached only if
            // load returns.
            ConfigurationFactory.load("no_such_module");
            fail();
        } catch (ConfigurationException expected) {
        }
    }
}
