/*
 * Stand-in for the web side of the event backend that the app fetches itself: the PDF files that
 * the openPDF command downloads (under web_app.baseUrl), the VIP wifi ping (vipWifi.pingUrl) and
 * the terms-of-use URL that checkVersion hands out (legalNotesViewUrl). PDFs are made from what a
 * test publishes (addPdf); the ping answers from whether the wifi's captive portal has let the
 * device through (setWifiPortalPassed).
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebContentEndpoints {

    /** HTTP 511 Network Authentication Required: what a captive portal answers (RFC 6585). */
    static final int NETWORK_AUTHENTICATION_REQUIRED = 511;

    private final Map<String, HttpHandler> endpoints;
    private boolean wifiPortalPassed;
    private String termsUrl;

    WebContentEndpoints(Map<String, HttpHandler> endpoints) {
        this.endpoints = endpoints;
        endpoints.put("GET /wifi/ping", this::wifiPing);
    }

    /**
     * Publishes a PDF document with this many pages at path (e.g. "/web/files/guide.pdf"); until
     * then the path answers 404.
     */
    public synchronized void addPdf(String path, int pages) {
        byte[] pdf = pdf(pages);
        endpoints.put("GET " + path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
    }

    /** Whether the captive portal of the VIP wifi has let the device through (false at first). */
    public synchronized void setWifiPortalPassed(boolean passed) {
        wifiPortalPassed = passed;
    }

    /** The terms of use that checkVersion hands out from now on; null for none (the default). */
    public synchronized void setTermsUrl(String url) {
        termsUrl = url;
    }

    /** Adds legalNotesViewUrl to a checkVersion answer when terms are set. */
    synchronized void addTermsUrl(JsonObject answer) {
        if (termsUrl != null) {
            answer.addProperty("legalNotesViewUrl", termsUrl);
        }
    }

    /** GET /wifi/ping: 200 once the portal was passed, else 511, which the app reads as "show the portal". */
    private void wifiPing(HttpExchange exchange) throws IOException {
        boolean passed;
        synchronized (this) {
            passed = wifiPortalPassed;
        }
        BackendStub.send(exchange, passed ? 200 : NETWORK_AUTHENTICATION_REQUIRED, "text/plain; charset=UTF-8",
                passed ? "online" : "log in at the portal");
    }

    /** A PDF 1.4 file with the given number of empty A4 pages and a correct cross-reference table. */
    static byte[] pdf(int pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
