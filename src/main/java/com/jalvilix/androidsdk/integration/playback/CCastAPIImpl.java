/*
 * Forwards cast messages and custom data to the playback manager's current video session. When no
 * session exists yet, both calls log an error and return false without sending anything; otherwise
 * the session's own boolean result is returned.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;
import com.jalvilix.androidsdk.integration.api.CCastAPI;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONObject;

public class CCastAPIImpl extends CCastAPI {
    private static final String logTag = JalvilixSDK.class.getSimpleName();
    private final PlaybackManager sdk;

    public CCastAPIImpl(PlaybackManager sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean sendCustomMessage(String message) {
        AnvtLog.d(logTag, "JalvilixSDK::sendCustomMessage: " + message);
        if (sdk.video.getVideoSession() == null) {
            AnvtLog.e(logTag, "Player is not initialized");
            return false;
        }
        return sdk.video.getVideoSession().sendMessage(message);
    }

    @Override
    public boolean setCustomData(JSONObject customData) {
        AnvtLog.d(logTag, "JalvilixSDK::setCustomData");
        if (sdk.video.getVideoSession() == null) {
            AnvtLog.e(logTag, "Player is not initialized");
            return false;
        }
        // The JSON object is sent as its string form; a null customData throws
        // NullPointerException before the session is reached.
        return sdk.video.getVideoSession().setCustomData(customData.toString());
    }
}
