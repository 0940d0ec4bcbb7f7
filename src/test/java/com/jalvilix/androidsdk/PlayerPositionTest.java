package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.player.BasePlayer2;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The local player's positions: read on the main thread, at zero, and a live DVR stream's in milliseconds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class PlayerPositionTest {

    @Test
    public void mainThreadStatusAndAPlayheadStuckAtZero() throws Exception {
        // The run is closed when the block exits, also when an assertion fails.
        try (PlaybackRun run = new PlaybackRun()) {
            run.load(run.server.url() + "video.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYHEAD);
            // The app's UI asks on the main thread.
            JSONObject status = run.sdk.video.getStatus();
            // Duration comes back in milliseconds, read here off the main thread as the app's UI
            // would.
            assertEquals(status.toString(), 30000, status.getLong("duration"));
            assertTrue(status.toString(), status.getLong("position") > 0);
            // Back at the start the clock stops: the playhead stays at zero, and buffering is reported.
            assertTrue(run.sdk.video.seek(0f));
            // The wait counts from the current size of the event list, so only a buffering start
            // after this seek matches. 5000 is the wait in milliseconds.
            assertNotNull(run.await(VideoEvent.VIDEO_BUFFERING_STARTED, run.events.size(), false, 5000));
        }
    }

    @Test
    public void liveDvrPositionsStayInMilliseconds() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.load("mcp-live", VideoType.VIDEO_TYPE_MCP, VideoEvent.VIDEO_PLAYHEAD);
            BasePlayer2 player = (BasePlayer2) PlaybackRun.field(run.sdk.video.getVideoSession(), "localPlayer");
            // 600000 ms is ten minutes. A live DVR position is a wall-clock time in milliseconds.
            long tenMinutesAgo = System.currentTimeMillis() - 600000;
            assertTrue(run.call(() -> player.seekTo(tenMinutesAgo)));
            Playable playable = run.sdk.video.getVideoSession().getCurrentPlayable();
            String url = playable.getCurrentPlayURL().toString();
            // The play URL carries seconds, 30 past the requested time. For example, 1700000000000
            // ms gives ts_play_at=1700000030.
            assertTrue(url, url.contains("ts_play_at=" + (tenMinutesAgo / 1000 + 30)));
            run.next(VideoEvent.VIDEO_PLAYHEAD);

            // The clock stops until the stall is an error: the retry keeps the live position.
            JalvilixConfig.getInstance().video.playerStallThresholdMs = 200;
            assertNotNull(run.await(VideoEvent.VIDEO_PLAYBACK_ERROR, run.events.size(), false, 5000));
            // The retry position must still be in milliseconds. A seconds value would fall far
            // below tenMinutesAgo.
            long seekTo = playable.getExtraInfo().getLong("seekTo");
            assertTrue(String.valueOf(seekTo), seekTo >= tenMinutesAgo && seekTo < System.currentTimeMillis());
        }
    }
}
