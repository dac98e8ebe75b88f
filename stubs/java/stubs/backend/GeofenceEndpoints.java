/*
 * Stand-in for the event backend's geofence visit endpoint (serviceUrls.visitEvent, called by
 * Services.notifyServerAboutTriggeredGeofence when a user enters an active geofence). It keeps the
 * visits it was told of, in order, so a test can read them.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeofenceEndpoints {

    private final List<String> visits = new ArrayList<>();

    GeofenceEndpoints(Map<String, HttpHandler> endpoints) {
        endpoints.put("GET /api/visitEvent", this::visitEvent);
    }

    /** The visits told so far, each as "userId requestId". */
    public synchronized List<String> visits() {
        return new ArrayList<>(visits);
    }

    /** GET visitEvent?userId=&lt;id&gt;&amp;requestId=&lt;geofence id&gt;: records the visit; the app ignores the answer. */
    private void visitEvent(HttpExchange exchange) throws IOException {
        Map<String, String> query = BackendStub.query(exchange);
        synchronized (this) {
            visits.add(query.get("userId") + " " + query.get("requestId"));
        }
        BackendStub.sendJson(exchange, new JsonObject());
    }
}
