package com.jalvilix.androidsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the custom data that a cast load carries to the receiver.
 */
public class UtilitiyChromecastFunctions {
    private static final String TAG = "UtilitiyChromecastFunctions";

    /**
     * The integrator's payload (copied) with the access key, the video id and the start position
     * in milliseconds; customData is added when given. Returns null when the payload can't be
     * built.
     */
    public static JSONObject getChromecastCustomPayload(String anvack, String uploadId, int seekTo,
                                                        JSONObject customPayload, String customData) {
        try {
            JSONObject data = customPayload != null ? new JSONObject(customPayload.toString()) : new JSONObject();
            data.put("anvack", anvack);
            data.put("upload_id", uploadId);
            data.put("seekTo", seekTo);
            if (customData != null) {
                data.put("customData", customData);
            }
            return data;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unable to build the cast payload: " + e.getMessage());
            return null;
        }
    }
}
