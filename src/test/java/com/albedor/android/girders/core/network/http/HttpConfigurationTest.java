package com.albedor.android.girders.core.network.http;

import static org.junit.Assert.assertEquals;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class HttpConfigurationTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void authenticationFromAModuleThatRefersToAnImportedOne() {
        ConfigurationFactory.clearCachedConfigurations();
        HttpConfiguration http = HttpConfiguration.from(ConfigurationFactory.load("girders_http_test").getConfig("http"));
        HttpConfiguration.AuthCredentials credentials = http.getAuthCredentials().get(0);
        assertEquals("https://secure.example", credentials.getUrl());
        assertEquals("8443", credentials.getPort());
        assertEquals("pw", credentials.getPassword());
        new ApacheClientHTTP(http).cleanUp();
    }
}
