package com.jalvilix.androidsdk.analytics.plugin.nielsen;

import android.content.Context;

import com.jalvilix.androidsdk.analytics.events.AnalyticsEvents;
import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nielsen TVR plugin, added when the config switches nielsentvr on. It keeps the user's
 * opt-out URL: the SET request stores it, the GET request answers it.
 */
public class NielsenTvrManager implements AnalyticsPlugin {

    private String optOutUrl;

    public NielsenTvrManager(Context context) {
    }

    @Override
    public JSONObject fetchData(DataRequest query, JSONObject qargs) {
        if (query == AnalyticsEvents.Event.NIELSEN_SET_OPT_OUT_URL && qargs != null) {
            optOutUrl = qargs.optString("optOutUrl", null);
        } else if (query == AnalyticsEvents.Event.NIELSEN_GET_OPT_OUT_URL && optOutUrl != null) {
            try {
                return new JSONObject().put("optOutUrl", optOutUrl);
            } catch (JSONException e) {
                return null;
            }
        }
        // The SET request answers null so that every Nielsen plugin receives it.
        return null;
    }
}
