/*
 * Checks the analytics API's Nielsen opt-out URL and the SSAI session update against a
 * LocalServer. start serves the video data of m1 from dir/video/m1, built from AnalyticsRun.VIDEO
 * with a stream URL and an update_url that holds a {{DCS_SESSION_ID}} placeholder. It then creates
 * a config with the nielsendcr plugin enabled and returns the SDK without listeners. The test
 * shows that updateSsaiSession succeeds only after a video is loaded and a VIDEO_PREPARED event
 * has given a session id. That id then fills the placeholder in the path of the POST.
 */
package com.jalvilix.androidsdk.integration.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics2.AnalyticsRun;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAPIImplTest {

    /** The SDK on a local server that answers the video data of "m1" (with its SSAI update URL). */
    public static JalvilixSDK start(LocalServer server, File dir) throws Exception {
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        String stream = server.url() + "news/master.m3u8";
        new File(dir, "video").mkdirs();
        // Adds the urls and update_url members by putting them in front of the closing brace of
        // the formatted video data.
        Files.writeString(new File(dir, "video/m1").toPath(), String.format(AnalyticsRun.VIDEO, "0").replace("}",
                ",\"urls\":[{\"url\":\"" + stream + "\",\"format\":\"m3u8\"}],\"update_url\":\"" + server.url() + "ssai/{{DCS_SESSION_ID}}\"}"));
        JalvilixConfig.createNew(Robolectric.buildActivity(Activity.class).get(), "ack", "sec",
                new JSONObject("{\"plugins\":{\"nielsendcr\":{\"enabled\":true}}}"), server.url());
        return JalvilixSDK.getInstance(Robolectric.buildActivity(Activity.class).get(), null, null);
    }

    @Test
    public void nielsenOptOutUrlAndSsaiSessionUpdate() throws Exception {
        File dir = Files.createTempDirectory("api").toFile();
        try (LocalServer server = new LocalServer(dir)) {
            JalvilixSDK sdk = start(server, dir);
            // Nothing is set yet, so the getter answers null.
            assertNull(sdk.analytics.getNielsenUserOptOutUrl());
            assertTrue(sdk.analytics.setNielsenUserOptOutUrl("https://opt.out/user"));
            assertEquals("https://opt.out/user", sdk.analytics.getNielsenUserOptOutUrl());

            // Refused with no player or video loaded.
            assertFalse(sdk.video.updateSsaiSession());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            sdk.video.initPlayer(activity, new JalvilixPlayerUI(activity));
            sdk.video.load("m1", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP);
            AnalyticsRun.waitFor(() -> sdk.video.getVideoSession().getCurrentPlayable() != null);
            // Still refused with the video loaded, as no session id has been published yet.
            assertFalse(sdk.video.updateSsaiSession());
            // What the player publishes once the stream is prepared: the session id of its manifest.
            Bundle prepared = new Bundle();
            prepared.putString("sessionId", "dcs-7");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, prepared);
            assertTrue(sdk.video.updateSsaiSession());
            // The POST goes out asynchronously, so the test waits until the server has recorded
            // one under /ssai/.
            AnalyticsRun.waitFor(() -> server.posted().stream().anyMatch(p -> p.path.startsWith("/ssai/")));
            LocalServer.Posted post = server.posted().stream().filter(p -> p.path.startsWith("/ssai/")).findFirst().get();
            // The {{DCS_SESSION_ID}} placeholder was replaced by the published id dcs-7.
            assertEquals("/ssai/dcs-7", post.path);
            JSONObject body = new JSONObject(post.body);
            // The body carries the title taken from the video data of m1.
            assertEquals("Evening News", body.getString("TITLE"));
            assertTrue(body.has("X-AKTA-CONVIVA-SESSION-ID"));
            sdk.close();
        }
    }
}
