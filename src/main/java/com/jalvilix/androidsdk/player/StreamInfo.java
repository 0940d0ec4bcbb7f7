package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * What the stream's timed metadata has told about it: CDN, session and stream ids, whether an ad
 * or the content ("master") is playing, and the ad cues still to come. A change between ad and
 * content publishes STREAMINFO_AD_STARTED (with the next cue) or STREAMINFO_CONTENT_STARTED.
 */
public class StreamInfo {
    public String cdn = "";
    public String sessionId = "";
    public String streamId = "";
    public JSONObject chapterInfo = new JSONObject();
    /**
     * Starts as content, so a first "master" update publishes nothing.
     */
    private String type = "master";
    private final List<JSONObject> cues = new ArrayList<>();

    public synchronized void addCue(JSONObject cue) {
        cues.add(cue);
    }

    /**
     * Takes the cues of a parsed stream, after the ones held (append) or in their place.
     */
    public synchronized void applyCues(List<JSONObject> newCues, boolean append) {
        if (!append) cues.clear();
        cues.addAll(newCues);
    }

    public synchronized void updateStreamInfo(String newType, JSONObject json) {
        // A repeat of the current type publishes nothing, so each ad or content start is reported
        // once. Case is ignored.
        if (newType.equalsIgnoreCase(type)) return;
        type = newType;

        if (newType.equalsIgnoreCase("ad")) {
            Bundle b = new Bundle();
            // Each ad start takes the oldest cue still held. When no cue is left, the event goes
            // out with an empty bundle.
            JSONObject cue = cues.isEmpty() ? null : cues.remove(0);
            if (cue != null) {
                b.putString("adId", cue.optString("ad_id", "NA"));
                b.putString("adTitle", cue.optString("ad_title", "NA"));
                b.putDouble("duration", cue.optDouble("duration", 0));
                b.putString("type", cue.optString("type", "midroll"));
                b.putString("vast", cue.toString());
            }
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, b);
        } else {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        }
    }
}
