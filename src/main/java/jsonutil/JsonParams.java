package jsonutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object built by chained puts; a null value leaves the key out.
 */
public class JsonParams {
    private final JSONObject json = new JSONObject();

    public JsonParams put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
