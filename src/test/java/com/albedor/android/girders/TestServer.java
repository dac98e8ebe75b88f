/*
 * Serves canned HTTP replies to tests. A daemon thread accepts one connection at a time, parses
 * the request line and headers into a map, records it in requests, asks the Handler for a Reply
 * and writes that back before closing the socket. Because the response head is built by hand,
 * reply header names and their order go out exactly as added. close ends the accept loop.
 */
package com.albedor.android.girders;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A one-request-per-connection HTTP/1.1 server on 127.0.0.1 (ephemeral port) for girders tests.
 * Header names are written exactly as given (the JDK server would rewrite "ETag" as "Etag").
 */
public final class TestServer implements Closeable {

    /** Answers a request; request header names are lower case, the path is under ":path". */
    public interface Handler {
        Reply handle(Map<String, String> request) throws IOException;
    }

    public static final class Reply {
        final int status;
        final byte[] body;
        /**
         * LinkedHashMap keeps headers in the order header() was called; setting the same name
         * twice keeps the last value.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * Synchronized because the server thread appends while the test thread reads.
     */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;

    public TestServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; 50 is the connection
        // backlog.
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                // One request per connection: try-with-resources closes the socket after the
                // reply, matching the Connection: close header.
                try (Socket s = socket.accept()) {
                    Map<String, String> request = readRequest(s.getInputStream());
                    requests.add(request);
                    write(s.getOutputStream(), handler.handle(request));
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        });
        // Daemon, so a test that never calls close does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    private static Map<String, String> readRequest(InputStream in) throws IOException {
        Map<String, String> request = new LinkedHashMap<>();
        // "GET /a?b HTTP/1.1" gives method GET and path /a?b, with the query kept in the path.
        String[] requestLine = readLine(in).split(" ");
        request.put(":method", requestLine[0]);
        request.put(":path", requestLine[1]);
        // Headers end at the first empty line; a repeated header name keeps its last value.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            request.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        // The body is skipped rather than kept, so handlers see only method, path and headers.
        in.skipNBytes(Integer.parseInt(request.getOrDefault("content-length", "0")));
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops CR, so CRLF and bare LF both end a line; end of
        // stream mid-line is an IOException, which the accept loop swallows.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        // The reason phrase is always the word Status; Content-Length comes after the custom
        // headers and always equals the body length.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " Status\r\nConnection: close\r\n");
        reply.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        head.append("Content-Length: ").append(reply.body.length).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
