/*
 * Stand-in for the servers of the Evmerel fan module that an event's own data points at (so they
 * can be on 127.0.0.1): the soundless Fanbingo token file (fanbingo.soundless[].url_soundless_file,
 * polled by FNPNetworkLiveController), the fanzone's "online" page (FNPFanzone.json row url) and the
 * image of a prize pass (moment link pass://host/evmerel/pass/prize.pkpass, fetched as .png).
 * The token describes the next Fanbingo draw. Draws repeat every DRAW_PERIOD seconds unless a
 * test schedules one.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

public class EvmerelEndpoints {

    /** Seconds between two draws of the repeating schedule; picking starts 20 s and the draw ends 60 s after its start. */
    static final long DRAW_PERIOD = 180;

    private long[] draw;

    EvmerelEndpoints(Map<String, HttpHandler> endpoints) {
        endpoints.put("GET /evmerel/fanbingo/token", this::token);
        endpoints.put("GET /evmerel/online", this::online);
        endpoints.put("GET /evmerel/pass/prize.png", this::prize);
    }

    /** Schedules the one draw that the token tells of from now on (times in unix seconds). */
    public synchronized void scheduleDraw(long start, long picking, long end) {
        draw = new long[]{start, picking, end};
    }

    /** The scheduled draw, else the running or next draw of the repeating schedule. */
    private synchronized long[] nextDraw() {
        if (draw != null) {
            return draw;
        }
        long now = System.currentTimeMillis() / 1000;
        long start = now - now % DRAW_PERIOD;
        if (now >= start + 60) {
            start += DRAW_PERIOD;
        }
        return new long[]{start, start + 20, start + 60};
    }

    /** GET token: {"start","picking","end"} of the next draw, in server seconds (the Date header is the server clock). */
    private void token(HttpExchange exchange) throws IOException {
        long[] next = nextDraw();
        JsonObject token = new JsonObject();
        token.addProperty("start", next[0]);
        token.addProperty("picking", next[1]);
        token.addProperty("end", next[2]);
        BackendStub.sendJson(exchange, token);
    }

    /** GET online: the fanzone's news page, telling when the next draw starts. */
    private void online(HttpExchange exchange) throws IOException {
        String start = new SimpleDateFormat("HH:mm:ss").format(new Date(nextDraw()[0] * 1000));
        BackendStub.send(exchange, 200, "text/html; charset=UTF-8",
                "<html><body><h1>Fanzone</h1><p>Next Fanbingo draw: " + start + "</p></body></html>");
    }

    /** GET pass/prize.png: the prize pass as a PNG image, with the start time of the next draw as its colour. */
    private void prize(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, (int) nextDraw()[0]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
