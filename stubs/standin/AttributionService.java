/*
 * Stand-in for the attribution service, which can't be had here. It keeps the ad clicks handed to it
 * (a device id such as an OAID or Android id, a channel, Huawei or not) and answers:
 * /attribution with status true and the click's channel when one of the device's ids matches a
 * click, else status false; /huawei the same from Huawei clicks; /event with status true only for a
 * user it has attributed. Every request is kept, so that a run or a test can read what arrived.
 */
package standin;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AttributionService extends StubServer {
    private final Map<String, String> clicks = new ConcurrentHashMap<>();
    private final Map<String, String> huaweiClicks = new ConcurrentHashMap<>();
    private final Set<String> attributedUsers = ConcurrentHashMap.newKeySet();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    public AttributionService() throws IOException {
        route("/attribution", body -> attribute(keep("attribution", body), clicks,
            "oaid", "imei", "imei2", "android_id", "mac"));
        route("/huawei", body -> attribute(keep("huawei", body), huaweiClicks, "oaid", "imei"));
        route("/event", body -> {
            boolean known = attributedUsers.contains(keep("event", body).optString("user_id"));
            return new JSONObject().put("status", known).toString();
        });
    }

    /** An ad click by the device with this id, for the channel. */
    public void addClick(String id, String channel, boolean huawei) {
        (huawei ? huaweiClicks : clicks).put(id, channel);
    }

    /** The requests received so far, each with its route under "path". */
    public List<JSONObject> requests() {
        return requests;
    }

    private JSONObject keep(String path, String body) throws Exception {
        JSONObject request = new JSONObject(body).put("path", path);
        requests.add(request);
        return request;
    }

    private String attribute(JSONObject request, Map<String, String> from, String... idKeys)
        throws Exception {
        for (String key : idKeys) {
            String channel = from.get(request.optString(key));
            if (!request.optString(key).isEmpty() && channel != null) {
                attributedUsers.add(request.optString("user_id"));
                return new JSONObject().put("status", true).put("channel", channel).toString();
            }
        }
        return new JSONObject().put("status", false).toString();
    }
}
