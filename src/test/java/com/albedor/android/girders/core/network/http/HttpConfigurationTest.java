/*
 * Tests that HTTP configuration, whether loaded from a named configuration module or parsed
 * inline, supplies authentication credentials. It also checks that a stack built from that
 * configuration passes Basic authentication against a local TestServer, while a stack built
 * without credentials is refused with a 401 error.
 */
package com.albedor.android.girders.core.network.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.albedor.android.girders.TestServer;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.typesafe.config.ConfigFactory;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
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
        // Clears the configuration cache first, so the module load below reads the files again
        // instead of reusing a result cached by an earlier test.
        ConfigurationFactory.clearCachedConfigurations();
        HttpConfiguration http = HttpConfiguration.from(ConfigurationFactory.load("girders_http_test").getConfig("http"));
        // The module's authentications list must hold at least one entry, or get(0) throws before
        // any assertion runs.
        HttpConfiguration.AuthCredentials credentials = http.getAuthCredentials().get(0);
        assertEquals("https://secure.example", credentials.getUrl());
        assertEquals("8443", credentials.getPort());
        assertEquals("pw", credentials.getPassword());
        // Building a client from this configuration shows that ApacheClientHTTP accepts
        // credentials resolved through an imported module; cleanUp releases the client straight
        // away.
        new ApacheClientHTTP(http).cleanUp();
    }

    @Test
    public void configuredUsersPassBasicAuthenticationAndOthersGet401() throws Exception {
        // The keys are complete Authorization header values built by basic(), so only a byte-exact
        // header maps to a user name.
        Map<String, String> users = Map.of(basic("alice:pw1"), "alice", basic("bob:pw2"), "bob");
        try (TestServer server = new TestServer(request -> {
            // The handler looks the header up by its lowercase name. A request without it falls
            // back to the empty string, which is no key, so user stays null and the request gets
            // 401.
            String user = users.get(request.getOrDefault("authorization", ""));
            // The WWW-Authenticate challenge names the Basic scheme, which is the standard way for
            // a server to ask the client to answer with credentials.
            return user == null
                    ? new TestServer.Reply(401, "{}".getBytes(UTF_8)).header("WWW-Authenticate", "Basic realm=\"event\"")
                    : new TestServer.Reply(200, ("{\"user\":\"" + user + "\"}").getBytes(UTF_8));
        })) {
            Request request = new Request(URI.create(server.url("/private")));
            int port = request.getUri().getPort();
            for (String[] user : new String[][] {{"alice", "pw1"}, {"bob", "pw2"}}) {
                // Each user gets a new stack whose configuration lists only that user's
                // credentials. Alice's call must therefore return alice's JSON and Bob's call must
                // return bob's.
                Http http = new HttpFactory().newHttpStack(ConfigFactory.parseString("enableHttpAuthentication = true\n"
                        + "authentications = [{ url = \"127.0.0.1\", port = " + port + ", username = " + user[0]
                        + ", password = " + user[1] + " }]"));
                assertEquals("{\"user\":\"" + user[0] + "\"}", new String(http.get(request).getResponseData(), UTF_8));
                http.cleanUp();
            }
            // A stack built with default configuration has no credentials, so the server's
            // challenge goes unanswered.
            Http anonymous = new HttpFactory().newHttpStack();
            try {
                anonymous.get(request);
                fail("no credentials, no access");
            } catch (HttpErrorException e) {
                // The error exception carries the HTTP status, here 401.
                assertEquals(401, e.getStatusCode());
            }
        }
    }

    /**
     * Produces "Basic " followed by the Base64 of the UTF-8 bytes of "user:password", which is the
     * same form the server's map keys use.
     */
    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(UTF_8));
    }
}
