package com.jalvilix.androidsdk.analytics.conviva;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current analytics session as JSON: its id and the playing video's values that the macros
 * stand for.
 */
public class SessionData {

    public static JSONObject toJson() {
        JSONObject json = new JSONObject();
        ComscoreMapper mapper = ComscoreMapper.getInstance();
        // Before any mapper exists the result is an empty object.
        if (mapper != null) {
            try {
                json.put("X-AKTA-CONVIVA-SESSION-ID", mapper.sessionId);
                for (Map.Entry<String, String> value : mapper.values.entrySet()) {
                    // Macro values go in under their own names, next to the session id.
                    json.put(value.getKey(), value.getValue());
                }
            } catch (JSONException ignored) {
            }
        }
        return json;
    }
}
