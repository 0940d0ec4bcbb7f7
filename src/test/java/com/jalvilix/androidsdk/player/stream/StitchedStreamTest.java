/*
 * Drives a JalvilixPlayer through stitched streams under Robolectric. setUp starts the SDK fixture
 * with the advanced VOD flag on and then builds a player on the fixture's activity. Each test
 * loads a manifest served by the fixture, takes the player's private stream controller by
 * reflection and feeds it playheads by hand. The tests then read back the events the fixture
 * recorded and the requests and pings its local server saw. The worked numbers fit a 10 s preroll,
 * content from 10 to 40, and a 15 s pod at 40.
 */
package com.jalvilix.androidsdk.player.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.jalvilix.androidsdk.AdsFixture;
import com.jalvilix.androidsdk.player.JalvilixPlayer;
import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JalvilixPlayer loads a stitched stream and moves its stream controller as the playhead moves
 * (the player's health tick does so with the player's position; no video is decoded here).
 */
@RunWith(RobolectricTestRunner.class)
public class StitchedStreamTest {
    /**
     * Regex for the recorded events the tests compare: every video STREAMINFO event plus the
     * internal seek-start event.
     */
    private static final String STREAM_EVENTS = "video STREAMINFO.*|internal EVENT_SEEK_STARTED";
    private AdsFixture fixture;
    private JalvilixPlayer player;

    @Before
    public void setUp() throws Exception {
        // The SDK is started with this config before the player exists, so the player is built
        // with advanced VOD already enabled.
        fixture = new AdsFixture().startSdk("{'video': {'isAdvancedVodExperienceEnabled': true}}");
        player = new JalvilixPlayer(fixture.activity, new JalvilixSurfaceView(fixture.activity));
    }

    @After
    public void tearDown() {
        // The player is closed before the fixture that owns its activity and SDK.
        player.close(true);
        fixture.close();
    }

    /**
     * Fails the test if load refuses the Playable, then reads the player's streamController field
     * so the tests can move the playhead without playing video.
     */
    private StreamController load(String url, String format) throws Exception {
        assertTrue(player.load(Playable.createNew(url, format, true, null)));
        return (StreamController) AdsFixture.field(player, "streamController");
    }

    /**
     * Clears the fixture's whole event list after collecting names, so each call sees only what
     * happened since the previous call; any events read for their bundles must be fetched before
     * this runs.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (AdsFixture.Event e : fixture.events(STREAM_EVENTS)) names.add(e.name);
        fixture.events.clear();
        return names;
    }

    @Test
    public void thePlayheadPublishesPodsAdsAndContentInOrderAndASeekPlaysTheBreakItPasses() throws Exception {
        StreamController controller = load(fixture.serve("master.mpd", AdsFixture.MASTER), "dash");
        for (double playhead : new double[]{0, 5, 10, 20}) controller.updatePlayhead(playhead);
        // Fetched before names() below clears the list.
        List<AdsFixture.Event> events = fixture.events(STREAM_EVENTS);
        // The served manifest has ad pods starting at stream seconds 0 and 40.
        assertArrayEquals(new double[]{0, 40}, events.get(0).bundle.getDoubleArray("adlist"), 0.001);
        assertEquals(Arrays.asList("video STREAMINFO_ADPOD_LIST", "video STREAMINFO_ADPOD_STARTED", "video STREAMINFO_AD_STARTED",
                "video STREAMINFO_CONTENT_STARTED"), names());
        assertEquals("preroll", events.get(1).bundle.getString("type"));
        assertEquals("p1", events.get(2).bundle.getString("adId"));
        // The content block runs from the end of the preroll to the pod at 40: 40 - 10 = 30 s.
        assertEquals(30, events.get(3).bundle.getInt("blockdur"));
        // The server base URL is kept for the click-tracking URL checked after the seek.
        String url = fixture.server.url();
        assertEquals(Arrays.asList("/ping/view", "/ping/pre-start", "/ping/pre-end"), fixture.pings(3));

        // Content second 45 lies past the pod at 40, so the player first seeks back to that pod
        // (seekPos 40) and only after it ends jumps on to the target (seekPos 70).
        controller.seekSeconds(45);
        for (double playhead : new double[]{40, 50, 55, 70}) controller.updatePlayhead(playhead);
        events = fixture.events(STREAM_EVENTS);
        // All events were cleared by names(), so index 3 is the playhead event for 70, the fourth
        // update of this batch.
        Bundle playhead = fixture.events("video VIDEO_PLAYHEAD").get(3).bundle;
        assertEquals(Arrays.asList("internal EVENT_SEEK_STARTED", "video STREAMINFO_ADPOD_STARTED", "video STREAMINFO_AD_STARTED",
                "video STREAMINFO_AD_STARTED", "internal EVENT_SEEK_STARTED", "video STREAMINFO_CONTENT_STARTED"), names());
        assertEquals(40.0, events.get(0).bundle.getDouble("seekPos"), 0);
        // The pod starts at stream 40, which is content 40 - 10 s of preroll = 30.
        assertEquals(30.0, events.get(1).bundle.getDouble("contentTS"), 0);
        // Two ads of 10 s and 5 s make a 15 s pod.
        assertArrayEquals(new double[]{10, 5}, events.get(1).bundle.getDoubleArray("durations"), 0);
        assertEquals(5, events.get(2).bundle.getInt("skipOffset"));
        assertEquals(Arrays.asList(url + "ping/click"), events.get(3).bundle.getStringArrayList("clickTrackingURL"));
        assertEquals(70.0, events.get(4).bundle.getDouble("seekPos"), 0);
        // ts is content time in ms and ots stream time in ms: content 45 s maps to stream 70 s.
        assertEquals(45000, playhead.getLong("ts"));
        assertEquals(70000, playhead.getLong("ots"));
        // 45 + 10 (preroll) + 15 (midroll pod) = 70.
        assertEquals(70.0, player.convertToStreamTime(45), 0);
        // Content duration excludes the ad time.
        assertEquals(75.0, controller.getContentDuration(), 0);
    }

    @Test
    public void aVariantThatFailsToLoadFallsBackToTheNextOne() throws Exception {
        // Only media.m3u8 is served. The master lists missing.m3u8 first, so that request gets a
        // 404 and the player moves on to the next variant.
        fixture.serve("media.m3u8", AdsFixture.HLS_MEDIA);
        StreamController controller = load(fixture.serve("master.m3u8", AdsFixture.HLS_MASTER), "m3u8");
        List<String> requested = fixture.server.requested();
        // The master request carries a query string, so only its prefix is compared.
        assertTrue(requested.get(0).startsWith("/master.m3u8?"));
        assertEquals(Arrays.asList("/missing.m3u8", "/media.m3u8"), requested.subList(1, 3));
        controller.updatePlayhead(12);
        assertArrayEquals(new double[]{0, 200 / 3.0}, fixture.events("video STREAMINFO_ADPOD_LIST").get(0).bundle.getDoubleArray("adlist"), 0.001);
        assertEquals(20, fixture.events("video STREAMINFO_CONTENT_STARTED").get(0).bundle.getInt("blockdur"));
        // Content second 15 is stream second 25, which matches 10 s of ads before it.
        assertEquals(25.0, player.convertToStreamTime(15), 0);
    }
}
