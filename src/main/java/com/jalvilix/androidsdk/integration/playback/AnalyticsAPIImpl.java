/*
 * Passes Nielsen opt-out URL reads and writes to the analytics plugins held by the playback
 * manager. Both directions use a JSON object with the URL under the "optOutUrl" key. A read
 * returns whatever the plugins answer, and a write sends the wrapped URL without looking at any
 * reply.
 */
package com.jalvilix.androidsdk.integration.playback;

import com.jalvilix.androidsdk.analytics.events.AnalyticsEvents;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;
import com.jalvilix.androidsdk.integration.api.AnalyticsAPI;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAPIImpl extends AnalyticsAPI {
    private static final String logTag = JalvilixSDK.class.getSimpleName();
    private final PlaybackManager sdk;

    public AnalyticsAPIImpl(PlaybackManager sdk) {
        this.sdk = sdk;
    }

    @Override
    public String getNielsenUserOptOutUrl() {
        AnvtLog.d(logTag, "JalvilixSDK::getNielsenUserOptOutUrl()");
        // No payload is sent, so the plugins' reply is the only source of the URL.
        JSONObject json = sdk.analytics.fetchFromPlugins(AnalyticsEvents.Event.NIELSEN_GET_OPT_OUT_URL, null);

        String result = null;
        // The result stays null when no plugin answers or when the reply has no "optOutUrl" entry.
        if (json != null) {
            if (json.has("optOutUrl")) {
                result = json.optString("optOutUrl", null);
            }
        }
        return result;
    }

    @Override
    public boolean setNielsenUserOptOutUrl(String url) {
        AnvtLog.d(logTag, "JalvilixSDK::setNielsenUserOptOutUrl() " + url);

        JSONObject json = new JSONObject();
        try {
            json.put("optOutUrl", url);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        // The plugins' reply is discarded, so true only means the request was built and sent, not
        // that any plugin accepted the URL.
        sdk.analytics.fetchFromPlugins(AnalyticsEvents.Event.NIELSEN_SET_OPT_OUT_URL, json);
        return true;
    }
}
