/*
 * Drives JalvilixSDK.video against PlaybackRun's local server and Robolectric activity, with a
 * fresh run per test closed by try-with-resources. Each test loads a stream, waits for a named
 * event, then acts and checks what reaches the app's events, getStatus and the SDK's private
 * player objects. The tests cover URL and MCP loads of HLS, DASH and MP4, playback controls and
 * seeks, caption lists and styling UIs, timed metadata, the client-side ad tag, and health ticks.
 * The DeviceSurface shadow gives SurfaceView's holder a real Surface for the player to use.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.DFPClientParam;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.playback.JalvilixVideoApi;
import com.jalvilix.androidsdk.player.JalvilixCCConfigUI;
import com.jalvilix.androidsdk.player.JalvilixCCSettingsUI;
import com.jalvilix.androidsdk.player.JalvilixSteppedSeekBarUI;

import org.json.JSONObject;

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
            // The expected session is hls-session, the value carried by both the variant URL's
            // anvsid and the media playlist's session tag.
            Bundle hls = run.load(url + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            assertEquals("hls-session", hls.getString("sessionId"));
            Bundle dash = run.load(url + "dash/stream.mpd?anvsid=dash-session", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            // dash-cdn is the MPD's jalvilixCdnProvider attribute, and dash-session is the anvsid
            // query of the loaded URL.
            assertEquals("dash-cdn", dash.getString("jalvilixCDNProvider"));
            assertEquals("dash-session", dash.getString("sessionId"));
            // The next stream doesn't keep the last one's CDN and session.
            Bundle mp4 = run.load(url + "video.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            // The MP4 carries no CDN or session data, so the CDN reads "unknown" and sessionId is
            // absent rather than left over from the DASH load.
            assertEquals("unknown", mp4.getString("jalvilixCDNProvider"));
            assertFalse(mp4.containsKey("sessionId"));
            // Neither missing.mpd nor missing.mp4 exists in the server's folder, yet the two
            // failures are expected to report different error types: NetworkError for the manifest
            // and LoadError for the MP4.
            Bundle missingManifest = run.load(url + "missing.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);
            assertEquals("PlayerError:NetworkError", missingManifest.getString("errorType"));
            Bundle missingMp4 = run.load(url + "missing.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);
            assertEquals("PlayerError:LoadError", missingMp4.getString("errorType"));
        }
    }

    @Test
    public void mcpIdPlaysTheBestUrlOfItsVideoData() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            Bundle loaded = run.load("mcp-1", VideoType.VIDEO_TYPE_MCP, DataEvent.VIDEO_LOAD_SUCCESS);
            // mcp-1's data lists an mp4 URL and a dash URL, and the dash one is expected to be
            // played.
            assertTrue(loaded.getString("playURL").startsWith(run.server.url() + "dash/stream.mpd"));
            assertEquals("Tiny", new JSONObject(loaded.getString("videoJson")).getString("def_title"));
            // Searching from index 0 covers every event since the run began, including a
            // VIDEO_PREPARED that arrived before VIDEO_LOAD_SUCCESS.
            assertEquals("dash-session", run.await(VideoEvent.VIDEO_PREPARED, 0, true, 20000).bundle.getString("sessionId"));
            // upload_id from the video data is expected in the current playable's extra info.
            assertEquals("u-1", run.sdk.video.getVideoSession().getCurrentPlayable().getExtraInfo().getString("upload_id"));
            // No api/video/mcp-none file is served, so this load must end in VIDEO_LOAD_FAILURE.
            run.load("mcp-none", VideoType.VIDEO_TYPE_MCP, DataEvent.VIDEO_LOAD_FAILURE);
        }
    }

    @Test
    public void controlsReachThePlayer() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            JalvilixVideoApi video = run.sdk.video;
            // Waiting for a playhead rather than for prepared means playback is already running
            // before the pause.
            run.load(run.server.url() + "dash/stream.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYHEAD);
            run.expect(VideoEvent.VIDEO_PAUSED, video::pause);
            assertEquals("Paused", video.getStatus().getString("state"));
            run.expect(VideoEvent.VIDEO_RESUMED, video::resume);
            run.expect(VideoEvent.VIDEO_MUTED, video::mute);
            assertTrue(video.getStatus().getBoolean("muted"));
            run.expect(VideoEvent.VIDEO_UNMUTED, video::unmute);
            assertEquals(0.5f, run.expect(VideoEvent.VIDEO_VOLUME_CHANGED, () -> video.setVolume(0.5f)).getFloat("volume"), 0);
            // A percent seek waits for the duration from the main thread, so it is called off it.
            assertTrue(run.call(() -> video.seek(50)));
            run.idle(300, true);
            // Half of the 30 s stream is 15000 ms, so the first playhead after seek(50) must be at
            // least that.
            assertTrue(run.next(VideoEvent.VIDEO_PLAYHEAD).bundle.getLong("position") >= 15000);
            // After seek(2.5f) the playhead is expected under 5000 ms, well behind the 15000
            // reached before.
            assertTrue(video.seek(2.5f));
            run.idle(300, true);
            assertTrue(run.next(VideoEvent.VIDEO_PLAYHEAD).bundle.getLong("position") < 5000);
            // A long argument is a wall-clock time, which this VOD stream rejects with false.
            assertFalse("a timestamp seek is for live streams", video.seek(System.currentTimeMillis()));
            video.setPlaybackRate(1.5f);
            run.idle(100, true);
            assertEquals(1.5f, video.getPlaybackRate(), 0);
            assertEquals(1.5, video.getStatus().getDouble("playbackRate"), 0);
            // An app's thread gets the real position, duration and rate.
            JSONObject status = run.call(video::getStatus);
            assertEquals(1.5, status.getDouble("playbackRate"), 0);
            // 30000 ms matches the MPD's mediaPresentationDuration of PT30S.
            assertEquals(30000, status.getLong("duration"));
            assertTrue(status.toString(), status.getLong("position") > 0);
            // A rate of 3 must throw IndexOutOfBoundsException; fail() catches the case where it
            // returns normally.
            try {
                video.setPlaybackRate(3f);
                fail();
            } catch (IndexOutOfBoundsException expected) {
            }
            // stop is expected to publish VIDEO_ENDED with isStopped set to true.
            assertTrue(run.expect(VideoEvent.VIDEO_ENDED, video::stop).getBoolean("isStopped"));
            // A tick that read Playing before the stop still publishes its playhead once the main thread answers it.
            run.idle(300, true);

            // A live stream with a DVR window reloads at a time of its window, and at its edge.
            run.load("mcp-live", VideoType.VIDEO_TYPE_MCP, VideoEvent.VIDEO_PLAYHEAD);
            assertTrue(video.getStatus().getBoolean("isLive"));
            long tenMinutesAgo = System.currentTimeMillis() - 600000;
            assertTrue(run.call(() -> video.seek(tenMinutesAgo)));
            String url = video.getVideoSession().getCurrentPlayable().getCurrentPlayURL().toString();
            // ts_play_at is the target in whole seconds plus 30. For example, a target of 600500
            // ms gives 600 + 30 = 630.
            assertTrue(url, url.contains("ts_play_at=" + (tenMinutesAgo / 1000 + 30)));
            // The action does nothing, so this only waits for the next playhead after the live
            // seek, which must carry "ct".
            assertTrue(run.expect(VideoEvent.VIDEO_PLAYHEAD, () -> true).containsKey("ct"));
            assertTrue(run.call(video::goLive));
            url = video.getVideoSession().getCurrentPlayable().getCurrentPlayURL().toString();
            // goLive reloads without ts_play_at, playing from the window's edge.
            assertFalse(url, url.contains("ts_play_at"));
        }
    }

    @Test
    public void captionsAreListedSelectedAndStyled() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.load(run.server.url() + "dash/stream.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_STARTED);
            // The list matches the MPD's two text AdaptationSets, en and es.
            assertEquals("[en, es]", java.util.Arrays.toString(run.sdk.video.getCaptionsLanguageList()));
            assertTrue(run.sdk.video.setCaptionsLanguage("es"));
            TextView caption = run.ui.findViewById(R.id.ccRawText);
            // Polls up to 100 times, idling 50 ms each, until the Spanish cue appears.
            for (int i = 0; i < 100 && !"Hola captions".equals(caption.getText().toString()); i++) run.idle(50, true);
            assertEquals("Hola captions", caption.getText().toString());
            assertEquals("es", run.sdk.video.getStatus().getString("captionLanguage"));

            JalvilixCCSettingsUI settings = new JalvilixCCSettingsUI(run.activity);
            // Passing the UI's caption listener routes the settings' choices to the ccRawText
            // view.
            settings.show(run.ui.cc.getCaptionSettingsListener());
            ((RadioGroup) settings.findViewById(R.id.typeface)).check(R.id.typeface_1);
            ((JalvilixSteppedSeekBarUI) settings.findViewById(R.id.font_scale_seekbar)).setCurrentStep(2);
            // typeface_1 is expected to give SERIF, and step 2 to give 24 sp; the text size in
            // pixels divided by scaledDensity converts it to sp.
            assertEquals(Typeface.SERIF, caption.getTypeface());
            assertEquals(24, caption.getTextSize() / run.activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
            settings.findViewById(R.id.background_image).performClick();
            // Clicking the background image is expected to leave the settings view with no
            // children.
            assertEquals(0, settings.getChildCount());

            JalvilixCCConfigUI config = new JalvilixCCConfigUI(run.activity);
            config.setPlayerUI(run.ui);
            ((RadioGroup) config.findViewById(R.id.fontSizeSelection)).check(R.id.largefont);
            ((android.widget.Spinner) config.findViewById(R.id.txtSpinner)).setSelection(2);
            // Idles without moving the clock, so the radio and spinner selections are applied
            // before the checks.
            run.idle(100, false);
            // The largefont choice is expected to give 30 sp, and spinner position 2 red text.
            assertEquals(30, caption.getTextSize() / run.activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
            assertEquals(android.graphics.Color.RED, caption.getCurrentTextColor());
        }
    }

    @Test
    public void timedMetadataReachesEventsAndStreamInfo() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.load(run.server.url() + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_STARTED);
            // Searching from index 0 finds the metadata event even if it came before
            // VIDEO_STARTED.
            Bundle hls = run.await(PlayerEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED, 0, true, 20000).bundle;
            assertEquals("hls-cdn", hls.getString("jalvilixCDNProvider"));
            assertEquals("hls-session", hls.getString("jalvilixSessionID"));
            // The session's localPlayer is read once and reused after the DASH load, so the same
            // object is expected to hold the new stream's info.
            Object player = PlaybackRun.field(run.sdk.video.getVideoSession(), "localPlayer");
            assertEquals("hls-cdn", PlaybackRun.field(PlaybackRun.field(player, "streamInfo"), "cdn"));

            // The DASH stream's second period (from 1 s) carries an EventStream: an ad plays.
            run.load(run.server.url() + "dash/stream.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.STREAMINFO_AD_STARTED);
            assertEquals("ad", PlaybackRun.field(PlaybackRun.field(player, "streamInfo"), "type"));
        }
    }

    @Test
    public void clientSideAdTagReachesTheAdsLoaderAndTheContentPlays() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            JalvilixConfig config = JalvilixConfig.getInstance();
            // The plugin is enabled before the ad tag is set; setDFPClientParam is expected to
            // return true.
            config.dfp.setPluginEnabled(true);
            String adTag = run.server.url() + "ads/vmap.xml";
            assertTrue(config.dfp.setDFPClientParam(DFPClientParam.adTagUrl, adTag));
            // ExoPlayer's ads media source takes single-period content only (not the two-period DASH fixture).
            run.load(run.server.url() + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            ImaAdsLoader loader = (ImaAdsLoader) PlaybackRun.field(run.sdk.video.getVideoSession(), "adsLoader");
            // Exactly one request is expected, and it must be the configured tag.
            assertEquals(java.util.Collections.singletonList(adTag), loader.adTagsRequested());
            // With the IMA SDK off, no ad tag is asked for.
            config.video.isImaSdkEnabled = false;
            run.load(run.server.url() + "video.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            // With isImaSdkEnabled false, the MP4 load adds no request, so the count stays at 1.
            assertEquals(1, loader.adTagsRequested().size());
        }
    }

    @Test
    public void healthTicksPublishPlayheadsAndBuffering() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.load(run.server.url() + "video.mp4", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_STARTED);
            long first = run.next(VideoEvent.VIDEO_PLAYHEAD).bundle.getLong("position");
            run.idle(500, true);
            // Half a second of running clock must move the playhead past the first reading.
            assertTrue(run.next(VideoEvent.VIDEO_PLAYHEAD).bundle.getLong("position") > first);
            // The clock stops, and so does the playhead: about a second later buffering is reported.
            assertNotNull(run.await(VideoEvent.VIDEO_BUFFERING_STARTED, run.events.size(), false, 5000));
            run.idle(50, false);
            // The player view's fourth child is expected to be visible while buffering is
            // reported.
            assertEquals(View.VISIBLE, run.ui.player.getChildAt(3).getVisibility());
            // next runs the clock again, so playback moves and buffering is expected to complete.
            assertNotNull(run.next(VideoEvent.VIDEO_BUFFERING_COMPLETED));
        }
    }
}
