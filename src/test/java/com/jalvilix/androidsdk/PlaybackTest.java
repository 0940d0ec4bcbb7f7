package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The video SDK's playback jobs, through JalvilixSDK.video against streams of the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class PlaybackTest {

    @Test
    public void urlsOfHlsDashAndMp4ArePrepared() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            String url = run.server.url();
            Bundle hls = run.load(url + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            assertEquals("hls-session", hls.getString("sessionId"));
            Bundle dash = run.load(url + "dash/stream.mpd?anvsid=dash-session", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            assertEquals("dash-cdn", dash.getString("jalvilixCDNProvider"));
            assertEquals("dash-session", dash.getString("sessionId"));
            // The next stream doesn't keep the last one's CDN and session.
            Bundle mp4 = run.load(url + "video.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            assertEquals("unknown", mp4.getString("jalvilixCDNProvider"));
            assertFalse(mp4.containsKey("sessionId"));
            Bundle missingManifest = run.load(url + "missing.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);
            assertEquals("PlayerError:NetworkError", missingManifest.getString("errorType"));
            Bundle missingMp4 = run.load(url + "missing.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);
            assertEquals("PlayerError:LoadError", missingMp4.getString("errorType"));
        }
    }
}
