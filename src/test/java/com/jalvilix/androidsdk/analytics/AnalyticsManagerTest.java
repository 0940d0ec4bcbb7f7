/*
 * Checks that AnalyticsManager builds its plugin list from the enabled entries of the plugins
 * config, in a fixed order with ComscoreMapper, AnalyticsController and DefaultEventHandler around
 * them. It also checks that every lifecycle and event call the manager receives reaches each
 * plugin in that list. A Recorder is appended straight into the manager's private list through
 * reflection, so its call log shows which calls were passed on and in what order. The same log
 * then shows fetchFromPlugins asking plugins in turn until one has an answer.
 */
package com.jalvilix.androidsdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.events.AnalyticsEvents;
import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.analytics.plugin.nielsen.NielsenDcrManager;
import com.jalvilix.androidsdk.analytics2.AnalyticsRun;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /**
     * All ten entries are switched on. The heartbeat entry also sets hb2Enabled, and
     * HeartbeatV2Manager takes its place in the expected list. The pal entry has no class of its
     * own in that list.
     */
    static final String PLUGINS = "{\"pal\":{\"enabled\":true},\"akamaiqos\":{\"enabled\":true},\"googleanalytics\":{\"enabled\":true},"
            + "\"cloudvideoanalytics\":{\"enabled\":true},\"adobeExperience\":{\"enabled\":true},\"heartbeat\":{\"enabled\":true,\"hb2Enabled\":true},"
            + "\"moat\":{\"enabled\":true},\"nielsendcr\":{\"enabled\":true},\"nielsentvr\":{\"enabled\":true},\"openmeasurement\":{\"enabled\":true}}";

    /** A plugin that keeps each call it gets. */
    public static class Recorder implements AnalyticsPlugin {
        /**
         * Filled in call order. The test compares it whole, and from index 7 on it holds only
         * fetch calls.
         */
        public final List<String> calls = new ArrayList<>();
        @Override public void start() { calls.add("start"); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void release() { calls.add("release"); }
        @Override public void attachPlayer(JalvilixPlayerUI player) { calls.add("attachPlayer"); }
        /**
         * Logs the enum constant's name, so the log reads as the events the test sent.
         */
        @Override public boolean onEvent(SdkInfo.PlayerEvent e, Bundle b) { calls.add(e.name()); return false; }
        @Override public boolean onDataEvent(JalvilixGlobals.DataEvent e, String msg, Bundle b) { calls.add(e.name()); return false; }
        @Override public boolean onVideoEvent(JalvilixGlobals.VideoEvent e, Bundle b) { calls.add(e.name()); return false; }
        /**
         * Always answers with an empty, non-null JSONObject, which prints as {} in the first fetch
         * assertion.
         */
        @Override public JSONObject fetchData(DataRequest query, JSONObject qargs) { calls.add("fetch"); return new JSONObject(); }
    }

    /**
     * Reads the private plugins field by reflection and returns the list object itself, so adding
     * to it changes which plugins the manager calls.
     */
    @SuppressWarnings("unchecked")
    public static List<AnalyticsPlugin> plugins(AnalyticsManager m) throws Exception {
        Field f = AnalyticsManager.class.getDeclaredField("plugins");
        f.setAccessible(true);
        return (List<AnalyticsPlugin>) f.get(m);
    }

    @Test
    public void buildsConfiguredPluginsInOrderAndFansOutEveryCall() throws Exception {
        // The constructor rejects a null context with JalvilixSDKException.
        assertThrows(JalvilixSDKException.class, () -> new AnalyticsManager(null));
        // Set before the constructor, which the assertions below show builds its list from this
        // config.
        AnalyticsRun.config(PLUGINS);
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        List<String> names = new ArrayList<>();
        for (AnalyticsPlugin p : plugins(m)) names.add(p.getClass().getSimpleName());
        assertEquals(List.of("ComscoreMapper", "AnalyticsController", "AkamaiQosManager", "GoogleAnalyticsManager",
                "CloudVideoAnalyticsManager", "AdobeExperienceManager", "HeartbeatV2Manager", "MoatManager", "NielsenDcrManager",
                "NielsenTvrManager", "OpenMeasurementManager", "DefaultEventHandler"), names);
        // findPlugin matches the fully qualified class name; the simple name on the next line
        // finds nothing.
        assertEquals(NielsenDcrManager.class, m.findPlugin(NielsenDcrManager.class.getName()).getClass());
        assertNull(m.findPlugin("NielsenDcrManager"));

        Recorder recorder = new Recorder();
        // Appended to the end of the live list, behind the twelve built plugins.
        plugins(m).add(recorder);
        m.start();
        // The player is null, yet the recorder still logs attachPlayer, so the manager passes it
        // on as given.
        m.attachPlayer(null);
        m.onEvent(SdkInfo.PlayerEvent.EVENT_SEEK_STARTED, new Bundle());
        m.onDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED, "", new Bundle());
        m.onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, new Bundle());
        m.stop();
        m.release();
        assertEquals(List.of("start", "attachPlayer", "EVENT_SEEK_STARTED", "VIDEO_LOAD_STARTED", "VIDEO_STARTED", "stop", "release"),
                recorder.calls);

        // The first plugin that answers wins: the Nielsen plugin before the recorder, which is only asked
        // while the Nielsen plugins have no answer.
        assertEquals("{}", m.fetchFromPlugins(AnalyticsEvents.Event.NIELSEN_GET_OPT_OUT_URL, null).toString());
        // The returned value is not checked; the call only stores the URL.
        m.fetchFromPlugins(AnalyticsEvents.Event.NIELSEN_SET_OPT_OUT_URL, new JSONObject().put("optOutUrl", "https://opt.out/"));
        // Now a plugin ahead of the recorder holds the URL and answers with it; the expected
        // string shows each slash escaped.
        assertEquals("{\"optOutUrl\":\"https:\\/\\/opt.out\\/\"}", m.fetchFromPlugins(AnalyticsEvents.Event.NIELSEN_GET_OPT_OUT_URL, null).toString());
        // The first two fetchFromPlugins calls each reach the recorder. The third is answered
        // ahead of it and adds no entry.
        assertEquals(List.of("fetch", "fetch"), recorder.calls.subList(7, recorder.calls.size()));
    }
}
