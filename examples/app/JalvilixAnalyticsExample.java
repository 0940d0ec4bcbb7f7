/*
 * One Robolectric JUnit test, with ConvivaHttps installed as a shadow, runs five sections in a
 * fixed order, and each section prints a header and then its results. AnalyticsRun.config sets the
 * plugin config, and each section sets it before building a new AnalyticsManager on it. Several
 * sections wait with AnalyticsRun.waitFor for results that arrive later, then print them. main
 * prints the trace of each failure before exiting with 0 on success and 1 otherwise.
 */
package app;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.AnalyticsManager;
import com.jalvilix.androidsdk.analytics.AnalyticsManagerTest;
import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.analytics2.AnalyticsRun;
import com.jalvilix.androidsdk.analytics2.ConvivaHttps;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.playback.AnalyticsAPIImplTest;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import localserver.LocalServer;

/**
 * Runs the video SDK's analytics jobs and prints what each gave back: the plugins built and their
 * fan-out, what reached Conviva and comScore for a played video with an ad break, the macros and timed
 * metadata, the Nielsen opt-out URL and the SSAI session update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConvivaHttps.class)
public class JalvilixAnalyticsExample {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(JalvilixAnalyticsExample.class);
        // Prints the traces itself, since runClasses only collects them in the Result.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.out.println("== AnalyticsManager: plugins of the config, in order, and one call of each kind");
        // Turns on six plugins in one config; the next lines print the classes that the manager
        // built from it.
        AnalyticsRun.config("{\"pal\":{\"enabled\":true},\"akamaiqos\":{\"enabled\":true},\"heartbeat\":{\"enabled\":true},"
                + "\"moat\":{\"enabled\":true},\"nielsendcr\":{\"enabled\":true},\"nielsentvr\":{\"enabled\":true}}");
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        for (AnalyticsPlugin p : AnalyticsManagerTest.plugins(m)) System.out.println("  " + p.getClass().getName());
        AnalyticsManagerTest.Recorder recorder = new AnalyticsManagerTest.Recorder();
        // The Recorder is added after the built plugins, so it receives each call the manager
        // makes on its plugins; recorder.calls shows them.
        AnalyticsManagerTest.plugins(m).add(recorder);
        m.start();
        // Attaches no player (null) between start and the video event.
        m.attachPlayer(null);
        m.onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, new Bundle());
        m.stop();
        m.release();
        System.out.println("  the last plugin got " + recorder.calls);
        // findPlugin is looked up by the fully qualified class name.
        System.out.println("  findPlugin(NielsenTvrManager) = " + m.findPlugin("com.jalvilix.androidsdk.analytics.plugin.nielsen.NielsenTvrManager"));

        System.out.println("== ConvivaManager: the heartbeats that Conviva's SDK sent");
        // A config with only the conviva plugin, so this manager's reports come from that plugin
        // alone.
        AnalyticsRun.config("{\"conviva\":{\"enabled\":true,\"customerKey\":\"key\",\"sessionClosedDelay\":0}}");
        m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        AnalyticsRun.load(m, "0");
        AnalyticsRun.play(m);
        m.release();
        // Waits until the joined reports hold the session-end event for "Evening News", since they
        // arrive after release() returns.
        AnalyticsRun.waitFor(() -> String.join("", AnalyticsRun.convivaReports()).contains("\"Evening News\": {\"t\":\"CwsSessionEndEvent\"}"));
        for (String line : AnalyticsRun.convivaReports()) System.out.println("  " + line);

        System.out.println("== AnalyticsAPIImpl and updateSsaiSession");
        File dir = Files.createTempDirectory("analytics").toFile();
        // The try block closes the server even if a step inside throws.
        try (LocalServer server = new LocalServer(dir)) {
            JalvilixSDK sdk = AnalyticsAPIImplTest.start(server, dir);
            sdk.analytics.setNielsenUserOptOutUrl("https://opt.out/user");
            System.out.println("  Nielsen opt-out URL: " + sdk.analytics.getNielsenUserOptOutUrl());
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            sdk.video.initPlayer(activity, new JalvilixPlayerUI(activity));
            sdk.video.load("m1", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP);
            // VIDEO_PREPARED is published only once the session has a current playable, carrying
            // session ID dcs-7.
            AnalyticsRun.waitFor(() -> sdk.video.getVideoSession().getCurrentPlayable() != null);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, AnalyticsRun.bundle("sessionId", "dcs-7"));
            System.out.println("  updateSsaiSession: " + sdk.video.updateSsaiSession());
            // Waits for a POST under /ssai/ and then prints just those POSTs.
            AnalyticsRun.waitFor(() -> server.posted().stream().anyMatch(p -> p.path.startsWith("/ssai/")));
            server.posted().stream().filter(p -> p.path.startsWith("/ssai/")).forEach(p -> System.out.println("  " + p));
            sdk.close();
        }

        System.out.println("== ComScoreManager: comScore's state changes (old -> new {labels}), VOD then live with new program metadata");
        // A comscore config with c2, c3, c4 and a brand name, read by both managers below.
        AnalyticsRun.config("{\"comscore\":{\"enabled\":true,\"c2\":\"1000001\",\"c3\":\"C3\",\"c4\":\"C4\",\"brandname\":\"Brand\"}}");
        m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        // listenComScore returns a list that fills with the state changes of this manager.
        java.util.List<String> changes = AnalyticsRun.listenComScore(m);
        AnalyticsRun.load(m, "0");
        AnalyticsRun.play(m);
        // A second manager for the live load ("2"), with its own list of changes.
        m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        java.util.List<String> live = AnalyticsRun.listenComScore(m);
        AnalyticsRun.load(m, "2");
        m.onVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
        m.onDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "", AnalyticsRun.bundle("metaDataString", "{\"event\":{\"def_title\":\"Late Show\"}}"));
        m.onVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, new Bundle());
        // The live changes go after the VOD ones, so they print in the order they ran.
        changes.addAll(live);
        for (String change : changes) System.out.println("  " + change);

        System.out.println("== ComscoreMapper and timed metadata");
        ComscoreMapper mapper = ComscoreMapper.getInstance();
        // The template mixes {{...}} and [[...]] placeholders, so the output shows how resolve
        // treats each form.
        System.out.println("  " + mapper.resolve("{{TITLE}} / [[PROGRAM_NAME]] / {{CHANNEL_ID}} / {{STREAMTYPE}} / {{PLAYER_NAME}}"));
        // The cue holds ctx=vast and a Base64 copy of a small VAST document after json=.
        System.out.println("  " + ANVUtilityFunctions.parseANVMetadata(new JSONObject().put("jalvilixStreamCue",
                "ctx=vast,json=" + Base64.getEncoder().encodeToString("<VAST version=\"4.0\"/>".getBytes()))));
        System.out.println("  " + ANVUtilityFunctions.parseANVMetadata(new JSONObject().put("jalvilixStreamInfo", "type=ad")));

    }
}
