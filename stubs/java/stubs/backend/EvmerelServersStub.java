/*
 * Stand-in for the Evmerel fan module's own servers, which can't be had: its content host
 * (static-content.example: an event group's event list and the events' data items), its fanzone
 * configuration (storage.googleapis.com) and its Fanbingo ticket server (api.evmerel.com). The
 * module's URLs stay as they are: the test JVM's hosts file (jdk.net.hosts.file) points those names
 * at 127.0.0.1, where this stand-in answers HTTPS on port 443 with the certificate that the build
 * makes (target/tls/servers.p12, which is also the JVM's trust store, see pom.xml).
 *
 * Event groups, events, data items and ticket prizes come from data/evmerel.json. In that file an
 * event's "starts_in" and "ends_in" are seconds from the time of the request; the list gives them
 * as the module reads them, "start" and "end" in unix seconds. A ticket is drawn by this rule: the
 * first "prizes" devices (uuid) that ask for a round (selector) at its endpoint (sound or soundless)
 * win, the others lose, and a device that asks again gets the ticket it already has.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EvmerelServersStub {

    private static final Pattern EVENTS = Pattern.compile("/appmanager/v1/event-group/([^/]+)/events\\.json");
    private static final Pattern FANZONE = Pattern.compile("/static\\.example/appmanager/v1/event-group/([^/]+)/fanzone\\.json");
    private static final Pattern DATA = Pattern.compile("/appmanager/v1/data/([^/]+)");
    private static final Pattern TICKETS = Pattern.compile("/api/v1/tickets/(sound|soundless)/");

    private final HttpsServer server;
    private final JsonObject groups;
    private final JsonObject data;
    private final JsonObject rounds;
    /** Tickets given out, by uuid and selector. */
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();

    private EvmerelServersStub() throws IOException, GeneralSecurityException {
        JsonObject file = BackendStub.readData("evmerel.json");
        groups = file.getAsJsonObject("event_groups");
        data = file.getAsJsonObject("data");
        rounds = file.getAsJsonObject("tickets");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/", this::dispatch);
    }

    /** Starts the stand-in on 127.0.0.1:443. */
    public static EvmerelServersStub start() throws IOException, GeneralSecurityException {
        EvmerelServersStub stub = new EvmerelServersStub();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The key of the JVM's trust store (the build's certificate) serves the HTTPS side. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** Serves these events (a JSON array, as in data/evmerel.json) for the group; null makes the group unknown. */
    public synchronized void serveEvents(String group, String events) {
        if (events == null) {
            groups.remove(group);
        } else {
            JsonObject entry = groups.has(group) ? groups.getAsJsonObject(group) : new JsonObject();
            entry.add("events", JsonParser.parseString(events));
            groups.add(group, entry);
        }
    }

    /** Serves the text as the data item of that name. */
    public synchronized void putData(String name, String text) {
        data.addProperty(name, text);
    }

    /** Sets how many devices win the round. */
    public synchronized void setPrizes(String selector, int prizes) {
        rounds.getAsJsonObject(selector).addProperty("prizes", prizes);
    }

    /** The tickets given out so far, in order. */
    public synchronized List<JsonObject> tickets() {
        return new ArrayList<>(tickets.values());
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            boolean get = "GET".equals(exchange.getRequestMethod());
            Matcher match;
            if (get && (match = EVENTS.matcher(path)).matches() && groups.has(match.group(1))) {
                BackendStub.send(exchange, 200, "application/json", events(groups.getAsJsonObject(match.group(1))).toString());
            } else if (get && (match = FANZONE.matcher(path)).matches() && groups.has(match.group(1))) {
                BackendStub.sendJson(exchange, groups.getAsJsonObject(match.group(1)).getAsJsonObject("fanzone"));
            } else if (get && (match = DATA.matcher(path)).matches() && data.has(match.group(1))) {
                BackendStub.send(exchange, 200, "text/plain; charset=UTF-8", data.get(match.group(1)).getAsString());
            } else if (!get && (match = TICKETS.matcher(path)).matches()) {
                BackendStub.sendJson(exchange, ticket(match.group(1), AccountEndpoints.form(exchange)));
            } else {
                BackendStub.send(exchange, 404, "text/plain; charset=UTF-8", "Not found: " + path);
            }
        } catch (IOException | RuntimeException e) {
            BackendStub.send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The group's events with start and end in unix seconds. */
    private static JsonArray events(JsonObject group) {
        long now = System.currentTimeMillis() / 1000;
        JsonArray result = new JsonArray();
        for (JsonElement element : group.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject().deepCopy();
            JsonObject times = event.getAsJsonObject("event");
            times.addProperty("start", now + times.remove("starts_in").getAsLong());
            times.addProperty("end", now + times.remove("ends_in").getAsLong());
            result.add(event);
        }
        return result;
    }

    /**
     * {"success", "data": {"ticket_id", "is_winner", "winner_url"}}; success is false for an
     * unknown round, a round of the other endpoint or a request without uuid.
     */
    private JsonObject ticket(String mode, Map<String, String> request) {
        String uuid = request.get("uuid");
        String selector = request.get("selector");
        JsonObject round = selector == null ? null : rounds.getAsJsonObject(selector);
        JsonObject answer = new JsonObject();
        if (uuid == null || uuid.isEmpty() || round == null || !mode.equals(round.get("mode").getAsString())) {
            answer.addProperty("success", false);
            return answer;
        }
        JsonObject ticket = tickets.get(uuid + " " + selector);
        if (ticket == null) {
            int winners = 0;
            for (JsonObject given : tickets.values()) {
                if (selector.equals(given.get("selector").getAsString()) && given.get("is_winner").getAsBoolean()) {
                    winners++;
                }
            }
            ticket = new JsonObject();
            ticket.addProperty("ticket_id", tickets.size() + 1);
            ticket.addProperty("selector", selector);
            ticket.addProperty("sector", request.get("sector"));
            ticket.addProperty("is_winner", winners < round.get("prizes").getAsInt());
            ticket.addProperty("winner_url", ticket.get("is_winner").getAsBoolean()
                    ? round.get("winner_url").getAsString() + "?ticket=" + ticket.get("ticket_id").getAsInt() : "");
            tickets.put(uuid + " " + selector, ticket);
        }
        answer.addProperty("success", true);
        answer.add("data", ticket);
        return answer;
    }
}
