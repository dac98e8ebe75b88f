/*
 * Runs the HTTP stack against an in-process JDK HTTP server bound to a random local port. It
 * checks what reaches the wire and what comes back: methods, content types and bodies of GET, form
 * and JSON requests, JSON parsing of replies, error statuses that become exceptions unless a
 * per-request configuration turns this off, cookie scoping under concurrent requests, socket
 * timeouts, and how the identical-request semaphore behaves when a waiter is interrupted.
 * startServer gives each test a fresh server and stopServer stops it. Handlers store the last
 * request they saw in shared fields, which the test thread reads after its call returns.
 */
package com.albedor.android.girders.core.network.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.util.EntityUtils;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.decorator.IdenticalRequestsSemaphore;
import com.albedor.android.girders.core.network.http.exception.HttpErrorException;
import com.albedor.android.girders.core.network.http.exception.HttpTimeoutException;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.serialization.json.JsonSerializationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Builds the stack as the app's HttpStack does: HTTPS client, JSON support, error handling outermost. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = GirdersApp.class)
public class HttpStackTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    private HttpServer server;
    /**
     * These fields are volatile because handlers write them on server pool threads and the test
     * thread reads them. Each reply overwrites them, so they hold only the latest request; cookie
     * is written only by the /a/check handler.
     */
    private volatile String method, contentType, body, cookie;

    @Before
    public void startServer() throws Exception {
        ConfigurationFactory.clearCachedConfigurations();
        // Port 0 lets the system pick a free port, which request() reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a blocked handler such as /slow or /a/slow sit waiting while other
        // requests are still served, which the cookie test depends on.
        server.setExecutor(Executors.newCachedThreadPool());
        // HttpServer routes a request to the context with the longest matching path prefix. This
        // context therefore also serves "/echo?q=1" and "/echo/other".
        server.createContext("/echo", ex -> reply(ex, 200, "{\"got\":\"" + ex.getRequestMethod() + "\"}"));
        server.createContext("/missing", ex -> reply(ex, 404, "{\"error\":\"gone\"}"));
        server.createContext("/text", ex -> reply(ex, 200, "not json"));
        // The handler sleeps 1500 ms, far longer than the 300 ms socket timeout used in
        // slowServerTimesOut.
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, "{}");
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Records the request, reads its whole body, then sends the status with a Content-Length equal
     * to the reply's byte count before writing it. close ends the exchange, so this must run
     * exactly once per request.
     */
    private void reply(HttpExchange ex, int status, String json) throws java.io.IOException {
        method = ex.getRequestMethod();
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        byte[] out = json.getBytes(UTF_8);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Valid only after startServer has bound the server, because the URI takes its port from the
     * live address.
     */
    private Request request(String path) {
        return new Request(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path));
    }

    /**
     * A null Config makes HttpConfiguration fall back to its defaults, as
     * configurationLayersOverDefaults shows. The HTTPS client is used here with plain http URLs.
     */
    private static Http stack(Config http) {
        HttpConfiguration configuration = HttpConfiguration.from(http);
        Http h = new ApacheClientHTTPS(configuration);
        h = new HttpJsonSupport(h, configuration);
        return new HttpErrorHandlingSupport(h);
    }

    @Test
    public void configurationLayersOverDefaults() {
        // from(null) yields the defaults: a 30000 ms socket timeout and the UTF-8 charset.
        HttpConfiguration defaults = HttpConfiguration.from(null);
        assertEquals(30000, defaults.getSocketTimeout());
        assertEquals("UTF-8", defaults.getCharset());
        // Only socketTimeout and authentication are set, so connectionTimeout keeps its default of
        // 15000. The port is given as the string "8080" and is read back as a string.
        HttpConfiguration custom = HttpConfiguration.from(ConfigFactory.parseString(
                "http { socketTimeout = 300, enableHttpAuthentication = true,"
                + " authentications = [{ url = ANY, port = \"8080\", username = u, password = p }] }").getConfig("http"));
        assertEquals(300, custom.getSocketTimeout());
        assertEquals(15000, custom.getConnectionTimeout());
        assertEquals("p", custom.getAuthCredentials().get(0).getPassword());
        assertEquals("8080", custom.getAuthCredentials().get(0).getPort());
    }

    @Test
    public void getParsesJson() throws Exception {
        // The query string rides along on the /echo context, and the handler answers with the
        // method it saw.
        Response response = stack(null).get(request("/echo?q=1"));
        assertEquals("GET", method);
        assertEquals(200, response.getStatusCode());
        assertEquals("GET", ((JSONObject) response.getResponseObject()).getString("got"));
    }

    @Test
    public void formPostSendsEncodedBody() throws Exception {
        Request request = request("/echo");
        request.setCharset("UTF-8");
        // The form entity percent-encodes the UTF-8 bytes of ü, giving name=J%C3%BCrg&n=1. Turning
        // it into raw bytes means the content type must be set on the request separately.
        request.setPostData(EntityUtils.toByteArray(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("name", "J\u00fcrg"), new BasicNameValuePair("n", "1")), "UTF-8")));
        request.setContentType("application/x-www-form-urlencoded");
        Response response = stack(null).post(request);
        assertEquals("POST", method);
        // The server sees the request charset appended to the form content type that was set on
        // the request.
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", contentType);
        assertEquals("name=J%C3%BCrg&n=1", body);
        assertEquals("POST", ((JSONObject) response.getResponseObject()).getString("got"));
    }

    @Test
    public void jsonPostSendsHeaderAndBody() throws Exception {
        Request request = request("/echo");
        request.setCharset("UTF-8");
        request.setPostData("{\"a\":\"\u00e9\"}".getBytes(UTF_8));
        // This time the content type is passed as a header spelled "Content-type", and the server
        // receives exactly "application/json" with no charset added, unlike the form case.
        request.setHeaders(new java.util.HashMap<>(Collections.singletonMap("Content-type", "application/json")));
        Response response = stack(null).post(request);
        assertEquals("application/json", contentType);
        assertEquals("{\"a\":\"\u00e9\"}", body);
        assertEquals("POST", ((JSONObject) response.getResponseObject()).getString("got"));
    }

    @Test
    public void errorStatusThrowsUnlessDisabledInRequest() throws Exception {
        try {
            stack(null).get(request("/missing"));
            fail();
        } catch (HttpErrorException e) {
            assertEquals(404, e.getStatusCode());
        }
        Request request = request("/missing");
        // With handleHttpErrors off, the 404 comes back as a normal Response, and its body is
        // still parsed as JSON.
        RequestConfiguration rc = new RequestConfiguration();
        rc.setHandleHttpErrors(false);
        request.setRequestConfiguration(rc);
        Response response = stack(null).get(request);
        assertEquals(404, response.getStatusCode());
        assertEquals("gone", ((JSONObject) response.getResponseObject()).getString("error"));
    }

    @Test
    public void nonJsonBodyFailsUnlessJsonDisabled() throws Exception {
        try {
            stack(null).get(request("/text"));
            fail();
        } catch (JsonSerializationException expected) {
        }
        Request request = request("/text");
        RequestConfiguration rc = new RequestConfiguration();
        // With JSON support off, the non-JSON body is returned as raw bytes instead of failing to
        // parse.
        rc.setEnableJsonSupport(false);
        request.setRequestConfiguration(rc);
        assertEquals("not json", new String(stack(null).get(request).getResponseData(), UTF_8));
    }

    @Test
    public void concurrentRequestsKeepTheirOwnCookieOrigin() throws Exception {
        // The two latches fix the order of events. slowArrived signals that the /a/slow handler is
        // running, and otherDone keeps that handler from replying until the second request has
        // finished.
        CountDownLatch slowArrived = new CountDownLatch(1), otherDone = new CountDownLatch(1);
        server.createContext("/a/slow", ex -> {
            slowArrived.countDown();
            try {
                otherDone.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The cookie has no Path attribute, so the client derives its path from the /a/slow
            // request URI.
            ex.getResponseHeaders().add("Set-Cookie", "session=1");
            reply(ex, 200, "{}");
        });
        server.createContext("/a/check", ex -> {
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            reply(ex, 200, "{}");
        });
        Http http = stack(null);
        Thread slow = new Thread(() -> {
            try {
                http.get(request("/a/slow"));
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so any failure is wrapped in an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        });
        slow.start();
        // Waits up to 5 s for the slow handler to start; the assertion fails if it never does.
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        // another request on the same client completes while the first one waits for its answer
        http.get(request("/echo/other"));
        otherDone.countDown();
        slow.join(5000);
        // the cookie keeps the first request's path (/a), so it goes along to /a/check
        http.get(request("/a/check"));
        assertEquals("session=1", cookie);
    }

    @Test
    public void interruptedWaiterKeepsWaitingForTheSameIdentifier() throws Exception {
        IdenticalRequestsSemaphore semaphore = new IdenticalRequestsSemaphore();
        // The main thread holds "id" first, so the waiter's acquire has to block.
        semaphore.acquire("id");
        AtomicBoolean entered = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            semaphore.acquire("id");
            entered.set(true);
            semaphore.release("id");
        });
        waiter.start();
        // Polls until the waiter is parked in WAITING, so the interrupt arrives while it is
        // blocked inside acquire and not before the call.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        waiter.interrupt();
        // After the interrupt the waiter must still be blocked: join(500) times out and entered
        // stays false.
        waiter.join(500);
        assertFalse(entered.get());
        // Releasing "id" lets the still-waiting thread acquire it, set the flag and release it
        // again.
        semaphore.release("id");
        waiter.join(5000);
        assertTrue(entered.get());
    }

    @Test
    public void slowServerTimesOut() throws Exception {
        long start = System.nanoTime();
        try {
            // A socketTimeout of 300 ms against the handler's 1500 ms sleep has to end in
            // HttpTimeoutException.
            stack(ConfigFactory.parseString("http { socketTimeout = 300 }").getConfig("http")).get(request("/slow"));
            fail();
        } catch (HttpTimeoutException expected) {
        }
        // The elapsed time in milliseconds must stay under 1400, below the handler's 1500 ms
        // sleep. This proves the call ended on the timeout and not on a late reply.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 1400);
    }
}
