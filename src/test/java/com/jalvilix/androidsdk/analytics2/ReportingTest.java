/*
 * Each test configures one plugin with AnalyticsRun.config, builds an AnalyticsManager and drives
 * it with AnalyticsRun.load, play or single events, then checks the output as strings. Conviva's
 * output is the heartbeats kept by the ConvivaHttps shadow, and the test waits for its session-end
 * event because Conviva works on its own thread. comScore's output is the list of its
 * StreamingAnalytics state changes, each with sorted labels. The expected strings fix field names
 * and label values exactly, so a change to any mapping means changing these lists.
 */
package com.jalvilix.androidsdk.analytics2;

import static com.jalvilix.androidsdk.analytics2.AnalyticsRun.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.comscore.streaming.StreamingAnalytics;
import com.jalvilix.androidsdk.analytics.AnalyticsManager;
import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What ConvivaManager and ComScoreManager report to the real Conviva and comScore packages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConvivaHttps.class)
public class ReportingTest {

    @Test
    public void convivaReportsSessionPlaybackAndAdBreakAndEndsOnClose() throws Exception {
        // sessionClosedDelay 0 lets release end the session at once.
        AnalyticsRun.config("{\"conviva\":{\"enabled\":true,\"customerKey\":\"key\",\"gatewayUrl\":\"https://127.0.0.1:9\",\"sessionClosedDelay\":0}}");
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        m.start();
        AnalyticsRun.load(m, "0");
        AnalyticsRun.play(m);
        m.release();
        // The content session's end event is awaited before any report is read.
        AnalyticsRun.waitFor(() -> String.join("\n", AnalyticsRun.convivaReports()).contains("content session \"Evening News\": {\"t\":\"CwsSessionEndEvent\"}"));
        String all = String.join("\n", AnalyticsRun.convivaReports());
        // Traced from AnalyticsRun: an comes from def_title and cl 60 from duration. The URL loses
        // its anvsid query, and type 0 gives VOD. br 2500 is the bitrate 2500000 divided by 1000,
        // and skto and pht come from the seek and the playhead.
        for (String expected : new String[]{"\"an\":\"Evening News\"", "\"cl\":60", "\"url\":\"http:\\/\\/127.0.0.1\\/news\\/master.m3u8\"",
                "\"c3.cm.id\":\"u1\"", "\"c3.cm.contentType\":\"VOD\"", "\"new\":{\"ps\":3}", "\"new\":{\"br\":2500}",
                "\"name\":\"Conviva.PodStart\"", "\"name\":\"Conviva.PodEnd\"", "ad session \"Ad One\"", "\"c3.ad.id\":\"ad1\"",
                "\"Conviva.podPosition\":\"Mid-roll\"", "\"new\":{\"ps\":12}", "\"act\":\"pss\"", "\"skto\":40", "\"pht\":41000"}) {
            assertTrue(expected + " in\n" + all, all.contains(expected));
        }

        // With a close delay, a playback error ends the session only once the delay has passed.
        AnalyticsRun.config("{\"conviva\":{\"enabled\":true,\"customerKey\":\"key\",\"sessionClosedDelay\":1500}}");
        // A fresh manager under a config with a 1500 ms close delay.
        m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        AnalyticsRun.load(m, "0");
        m.onVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle("message", "decoder failed"));
        // At 500 ms, well inside the 1500 ms delay, no session end may have been sent yet.
        Thread.sleep(500);
        assertFalse(String.join("\n", AnalyticsRun.convivaReports()).contains("CwsSessionEndEvent"));
        // waitFor allows about 15 s, well past the delay.
        AnalyticsRun.waitFor(() -> String.join("\n", AnalyticsRun.convivaReports()).contains("CwsSessionEndEvent"));
        // The error message from the bundle is reported as err.
        assertTrue(String.join("\n", AnalyticsRun.convivaReports()).contains("\"err\":\"decoder failed\""));
    }

    @Test
    public void comScoreNotifiesContentAndAdsAndRelabelsLivePrograms() throws Exception {
        AnalyticsRun.config("{\"comscore\":{\"enabled\":true,\"c2\":\"1000001\",\"c3\":\"C3\",\"c4\":\"C4\",\"brandname\":\"Brand\"}}");
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        // Attached before load, so every state change from this video is captured.
        List<String> changes = AnalyticsRun.listenComScore(m);
        AnalyticsRun.load(m, "0");
        AnalyticsRun.play(m);
        // Traced from VIDEO: length is the 60 s duration as 60000 ms, c6 and programTitle come
        // from program_name, and c8 and episodeTitle from def_title. The brandname fills
        // publisher, station and ns_st_pu.
        String content = "{c3=C3, c4=C4, c6=News, c8=Evening News, completeEpisode=false, episodeTitle=Evening News, length=60000, "
                + "mediaType=112, ns_st_pu=Brand, programTitle=News, publisherName=Brand, stationTitle=Brand, uniqueId=u1}";
        String ad = "{length=15000, mediaType=212, relatedContent=u1}";
        // The ad's change pair comes before any content change, although VIDEO_STARTED was sent
        // first.
        assertEquals(List.of("0 -> 2 " + ad, "2 -> 0 " + ad, "0 -> 2 " + content, "2 -> 3 " + content, "3 -> 11 " + content,
                "11 -> 2 " + content, "2 -> 0 " + content), changes);

        m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        changes = AnalyticsRun.listenComScore(m);
        AnalyticsRun.load(m, "2");
        // A null bundle is passed on purpose; the manager must cope with it.
        m.onVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, null);
        m.onDataEvent(DataEvent.NEW_PROGRAM_METADATA, "", bundle("metaDataString", "{\"event\":{\"def_title\":\"Late Show\"}}"));
        m.onVideoEvent(VideoEvent.VIDEO_PAUSED, null);
        // The live start clears several labels to *null and sets ns_st_en from the video title.
        // The program metadata then shows up with the pause's change: ns_st_en becomes Late Show
        // and uniqueId becomes the mcp_id m1.
        assertEquals(List.of("0 -> 2 {c3=*null, c4=*null, c6=*null, episodeTitle=*null, mediaType=113, ns_st_en=Evening News, "
                        + "programTitle=News, publisherName=Brand, stationTitle=*null, uniqueId=u1}",
                "2 -> 3 {c3=C3, c4=C4, c6=*null, episodeTitle=*null, mediaType=113, ns_st_en=Late Show, ns_st_pu=Brand, "
                        + "programTitle=News, publisherName=Brand, stationTitle=Brand, uniqueId=m1}"), changes);
    }

    @Test
    public void comScoreOpensASessionPerVideoAndRelabelsALiveStreamChangeWithoutMetadata() throws Exception {
        AnalyticsRun.config("{\"comscore\":{\"enabled\":true,\"c2\":\"1000001\",\"c3\":\"C3\",\"c4\":\"C4\",\"brandname\":\"Brand\"}}");
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        List<String> sessions = new CopyOnWriteArrayList<>();
        Field f = ComScoreManager.class.getDeclaredField("streamingAnalytics");
        f.setAccessible(true);
        // Swapped into the private field before listenComScore reads it, so the listener is
        // attached to this object and each createPlaybackSession call is counted.
        f.set(m.findPlugin(ComScoreManager.class.getName()), new StreamingAnalytics() {
            @Override
            public void createPlaybackSession() {
                sessions.add("session");
                super.createPlaybackSession();
            }
        });
        List<String> changes = AnalyticsRun.listenComScore(m);
        // A clip, then an episode (video type 1): each its own playback session.
        for (String videoType : new String[]{"0", "1"}) {
            AnalyticsRun.load(m, videoType);
            m.onVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, null);
            m.onVideoEvent(VideoEvent.VIDEO_ENDED, null);
        }
        // One playback session for each of the two loaded videos.
        assertEquals(2, sessions.size());
        // The change at index 2 is expected to carry the episode's labels: completeEpisode true
        // and mediaType 111.
        assertTrue(changes.get(2), changes.get(2).contains("completeEpisode=true") && changes.get(2).contains("mediaType=111"));

        // Live: the stream changes and no program metadata comes within the lookup timeout.
        JalvilixConfig.getInstance().video.metadataLookupTimeout = 0;
        AnalyticsRun.load(m, "2");
        m.onVideoEvent(VideoEvent.VIDEO_STARTED, null);
        m.onVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, null);
        // User data adds the comScore label c10, which appears in the relabelled session below.
        m.onEvent(PlayerEvent.EVENT_USER_DATA, bundle("userData", "{\"comscore\":{\"c10\":\"sports\"}}"));
        // With a lookup timeout of 0, the stream change has no metadata to wait for.
        m.onEvent(PlayerEvent.EVENT_STREAM_CHANGED, new Bundle());
        Thread.sleep(5);
        // Earlier changes are dropped, so only what the next playhead causes is compared.
        changes.clear();
        m.onVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle("ts", 5000L));
        // The old session ends under the old labels. The new one starts with c10, programTitle
        // cleared to *null and uniqueId m1.
        assertEquals(List.of("2 -> 0 {c3=*null, c4=*null, c6=*null, episodeTitle=*null, mediaType=113, ns_st_en=Evening News, "
                        + "programTitle=News, publisherName=Brand, stationTitle=*null, uniqueId=u1}",
                "0 -> 2 {c10=sports, c3=*null, c4=*null, c6=*null, episodeTitle=*null, mediaType=113, programTitle=*null, "
                        + "publisherName=Brand, stationTitle=*null, uniqueId=m1}"), changes);
        // One more session than after the two videos.
        assertEquals(3, sessions.size());
    }
}
