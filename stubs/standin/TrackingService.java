/*
 * Stand-in for the tracking service, which can't be had here: it answers the SDK's config request and
 * keeps every record posted to it, so that a run or a test can read what arrived.
 */
package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingService extends StubServer {
    private final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public TrackingService() throws IOException {
        route("/config", body -> "{\"status\":true}");
        route("/track", body -> {
            records.add(new JSONObject(body));
            return "{\"status\":true}";
        });
    }

    /** The records received so far, in order. */
    public List<JSONObject> records() {
        return records;
    }
}
