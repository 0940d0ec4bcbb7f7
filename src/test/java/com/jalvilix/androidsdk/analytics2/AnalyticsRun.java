/*
 * Shared helpers for the analytics tests. config replaces the SDK config with a given plugins
 * object. load and play send an AnalyticsManager a fixed sequence of data and video events.
 * convivaReports and listenComScore turn what the Conviva and comScore libraries produced into
 * comparable strings. Conviva's heartbeats live in the static ConvivaHttps list, which load
 * clears, so reports always belong to the latest load. waitFor idles the Robolectric main looper
 * between polls, so tasks posted to the main thread get to run while a test waits.
 */
package com.jalvilix.androidsdk.analytics2;

import android.os.Bundle;

import com.comscore.streaming.StreamingAnalytics;
import com.jalvilix.androidsdk.analytics.AnalyticsManager;
import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds the analytics plugins the SDK's events for a played video with an ad break (as PlaybackManager
 * hands them on), and collects what reached Conviva (its heartbeats) and comScore (its state changes).
 */
public class AnalyticsRun {
    /**
     * %s takes the video type. The other fields supply the title, the 60-second length, the ids
     * and the program name that tests expect in reports.
     */
    public static final String VIDEO = "{\"def_title\":\"Evening News\",\"upload_id\":\"u1\",\"duration\":\"60\","
            + "\"mcp_id\":\"m1\",\"program_name\":\"News\",\"video_type\":\"%s\"}";

    /**
     * The config's only top-level key is plugins. Tests read it back through
     * JalvilixConfig.getInstance, so each call replaces what an earlier one set.
     */
    public static JalvilixConfig config(String plugins) throws Exception {
        return JalvilixConfig.createNew(RuntimeEnvironment.getApplication(), "ack", "sec",
                new JSONObject("{\"plugins\":" + plugins + "}"), "http://127.0.0.1:9/");
    }

    /**
     * Takes keys and values alternately, and an odd count throws ArrayIndexOutOfBoundsException.
     * The value's Java type picks the put method: 5000L is stored as a long and 2500000 as an int.
     * Any other type is cast to String, so a Float throws ClassCastException, and null is stored
     * as a null String.
     */
    public static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Integer) b.putInt((String) keyValues[i], (Integer) v);
            else if (v instanceof Long) b.putLong((String) keyValues[i], (Long) v);
            else if (v instanceof Double) b.putDouble((String) keyValues[i], (Double) v);
            else if (v instanceof Boolean) b.putBoolean((String) keyValues[i], (Boolean) v);
            else b.putString((String) keyValues[i], (String) v);
        }
        return b;
    }

    /** The load of a video: "0" VOD, "2" live. Waits for Conviva's session when Conviva is on. */
    public static void load(AnalyticsManager m, String videoType) throws Exception {
        // Cleared first so heartbeats from an earlier video or test cannot satisfy the wait below.
        ConvivaHttps.heartbeats.clear();
        m.onDataEvent(DataEvent.VIDEO_LOAD_STARTED, "Video load started.", new Bundle());
        m.onDataEvent(DataEvent.VIDEO_LOAD_SUCCESS, "Video load succeeded.", bundle("videoJson", String.format(VIDEO, videoType),
                "playURL", "http://127.0.0.1:9/news/master.m3u8?anvsid=s1"));
        // Only when a ConvivaManager plugin exists. waitFor gives up quietly after 300 polls, so a
        // missing session fails only a later assertion.
        if (m.findPlugin(ConvivaManager.class.getName()) != null) waitFor(() -> !ConvivaHttps.heartbeats.isEmpty());
    }

    /**
     * Plays the loaded video: start, bitrate, a mid-roll break of one ad, pause, seek, resume, end; the
     * events come a moment apart, as in playback (Conviva handles each on its own thread).
     */
    public static void play(AnalyticsManager m) throws Exception {
        // The ad break falls between the 5000 ms playhead and the pause. The seek to 40.0 and the
        // 41000 ms playhead appear in Conviva's reports as skto 40 and pht 41000.
        Runnable[] events = {
                () -> m.onVideoEvent(VideoEvent.VIDEO_STARTED, new Bundle()),
                () -> m.onVideoEvent(VideoEvent.VIDEO_BITRATE_CHANGED, bundle("bitrate", 2500000)),
                () -> m.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 5000L)),
                () -> m.onVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, bundle("type", "midroll", "duration", 30.0)),
                () -> m.onVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bundle("type", "midroll", "duration", 15.0, "adid", "ad1",
                        "adTitle", "Ad One", "curIsAd", true)),
                () -> m.onVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle()),
                () -> m.onVideoEvent(VideoEvent.VIDEO_PAUSED, new Bundle()),
                () -> m.onEvent(PlayerEvent.EVENT_SEEK_STARTED, bundle("seekPos", 40.0)),
                () -> m.onVideoEvent(VideoEvent.VIDEO_RESUMED, new Bundle()),
                () -> m.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 41000L)),
                () -> m.onVideoEvent(VideoEvent.VIDEO_ENDED, new Bundle())};
        for (Runnable event : events) {
            event.run();
            // With eleven events, one play takes at least 3.3 seconds.
            Thread.sleep(300);
        }
    }

    /** Conviva's heartbeats as "session an=..., ad=..: event, event, ..." lines, one per heartbeat. */
    public static List<String> convivaReports() throws Exception {
        List<String> lines = new ArrayList<>();
        // A CopyOnWriteArrayList iterates over a snapshot, so heartbeats added on Conviva's thread
        // during this loop are skipped and raise no exception.
        for (String hb : ConvivaHttps.heartbeats) {
            JSONObject json = new JSONObject(hb);
            // The ad flag chooses the ad or content prefix, and an names the session.
            StringBuilder line = new StringBuilder((json.optBoolean("ad") ? "ad" : "content") + " session \"" + json.optString("an") + "\":");
            JSONArray evs = json.getJSONArray("evs");
            for (int i = 0; i < evs.length(); i++) {
                JSONObject ev = evs.getJSONObject(i);
                // Data-sample events are dropped, and st, seq and bl are removed from the rest, so
                // lines keep only the fields tests compare.
                if (ev.getString("t").equals("CwsDataSamplesEvent")) continue;
                ev.remove("st");
                ev.remove("seq");
                ev.remove("bl");
                line.append(' ').append(ev);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Listens to the streaming session that ComScoreManager made: "old -> new {labels}" per change. */
    public static List<String> listenComScore(AnalyticsManager m) throws Exception {
        // The same list is returned and keeps growing with each change, so tests read or clear it
        // between steps.
        List<String> changes = new CopyOnWriteArrayList<>();
        // When comScore is not configured, findPlugin returns null and Field.get on it throws
        // NullPointerException.
        Field f = ComScoreManager.class.getDeclaredField("streamingAnalytics");
        f.setAccessible(true);
        ((StreamingAnalytics) f.get(m.findPlugin(ComScoreManager.class.getName())))
                .addListener((from, to, labels) -> changes.add(from + " -> " + to + " " + new TreeMap<>(labels)));
        return changes;
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Polls at most 300 times, idling the main looper and sleeping 50 ms each round, so about 15
     * s. It returns without error on timeout, leaving the caller's assertion to fail.
     */
    public static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 300 && !condition.met(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
