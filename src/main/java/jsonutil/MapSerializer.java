package jsonutil;

import org.json.JSONObject;

import java.util.Map;

/**
 * A string map as a JSON object's text.
 */
public class MapSerializer {
    public String toJson(Map<String, String> map) {
        return new JSONObject(map).toString();
    }
}
