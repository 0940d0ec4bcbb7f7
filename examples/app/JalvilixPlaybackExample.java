/*
 * Drives JalvilixSDK.video through one PlaybackRun, whose local server serves the HLS, DASH and
 * MP4 streams, the MCP video data and the VMAP ad tag. Each section loads a source and waits for
 * an expected VideoEvent, then works on what was loaded last. Controls act on mcp-1, live seeking
 * on mcp-live, captions on the DASH stream, and the health ticks on the last metadata load.
 * Client-side ads play on a fresh HLS load after the dfp plugin is switched on. run.print is
 * switched on and off so that only some sections print their full event stream.
 */
package app;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.jalvilix.androidsdk.PlaybackRun;
import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.playback.JalvilixVideoApi;
import com.jalvilix.androidsdk.player.JalvilixCCSettingsUI;

import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Plays the video SDK's streams from the local server as an app would (JalvilixSDK.video) and
 * prints the events that each job gives back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class JalvilixPlaybackExample {

    /**
     * Runs the test as a plain program and exits with 0 only on success.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(JalvilixPlaybackExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.print = true;
            String url = run.server.url();
            JalvilixVideoApi video = run.sdk.video;
            System.out.println("== load URLs: HLS master, DASH MPD, MP4, a manifest that answers 404");
            // Each of these three URLs must reach VIDEO_PREPARED, while the manifest that answers
            // 404 must end in VIDEO_PLAYBACK_ERROR instead.
            for (String stream : new String[]{"hls/master.m3u8", "dash/stream.mpd?anvsid=dash-session", "video.mp4"}) {
                run.load(url + stream, VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            }
            run.load(url + "missing.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);

            System.out.println("== load an MCP id (its video data from " + url + "api)");
            // The MCP id is resolved through the video data served under the server's api path,
            // and the wait is for a playhead, so the controls below act on a video that is
            // playing.
            run.load("mcp-1", VideoType.VIDEO_TYPE_MCP, VideoEvent.VIDEO_PLAYHEAD);
            run.print = false;

            System.out.println("== controls");
            // Each control is paired with the event it must raise; the status is printed after
            // pause to show the state that pause left.
            run.expect(VideoEvent.VIDEO_PAUSED, video::pause);
            System.out.println("pause: status " + video.getStatus());
            run.expect(VideoEvent.VIDEO_RESUMED, video::resume);
            run.expect(VideoEvent.VIDEO_MUTED, video::mute);
            run.expect(VideoEvent.VIDEO_UNMUTED, video::unmute);
            System.out.println("volume 0.5: " + run.expect(VideoEvent.VIDEO_VOLUME_CHANGED, () -> video.setVolume(0.5f)));
            // The following expect has an empty action (() -> true), so it only waits for the next
            // playhead after the seek; the printed labels read the int as a percentage and the
            // float as seconds.
            System.out.println("seek 50%: " + run.call(() -> video.seek(50)) + ", then " + run.expect(VideoEvent.VIDEO_PLAYHEAD, () -> true));
            System.out.println("seek 2.5 s: " + video.seek(2.5f) + ", then " + run.expect(VideoEvent.VIDEO_PLAYHEAD, () -> true));
            video.setPlaybackRate(1.5f);
            // setPlaybackRate has no event to wait for, so the looper is idled for 100 ms before
            // the status is read.
            run.idle(100, true);
            System.out.println("rate 1.5: status " + video.getStatus());
            System.out.println("status from an app's thread: " + run.call(video::getStatus));
            System.out.println("stop: " + run.expect(VideoEvent.VIDEO_ENDED, video::stop));
            run.load("mcp-live", VideoType.VIDEO_TYPE_MCP, VideoEvent.VIDEO_PLAYHEAD);
            // A wall-clock time 600000 ms (ten minutes) back; the play URL is printed after this
            // seek and again after goLive, so the two can be compared.
            long tenMinutesAgo = System.currentTimeMillis() - 600000;
            System.out.println("live seek to " + tenMinutesAgo + ": " + run.call(() -> video.seek(tenMinutesAgo)) + ", plays "
                    + video.getVideoSession().getCurrentPlayable().getCurrentPlayURL() + ", " + run.expect(VideoEvent.VIDEO_PLAYHEAD, () -> true));
            System.out.println("goLive: " + run.call(video::goLive) + ", plays " + video.getVideoSession().getCurrentPlayable().getCurrentPlayURL());

            System.out.println("== captions");
            run.load(url + "dash/stream.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYHEAD);
            System.out.println("languages " + Arrays.toString(video.getCaptionsLanguageList()) + ", select es: " + video.setCaptionsLanguage("es"));
            TextView caption = run.ui.findViewById(R.id.ccRawText);
            // Polls up to 100 times at 50 ms each (about 5 s) until the caption view shows the
            // Spanish cue starting with Hola.
            for (int i = 0; i < 100 && !caption.getText().toString().startsWith("Hola"); i++) run.idle(50, true);
            JalvilixCCSettingsUI settings = new JalvilixCCSettingsUI(run.activity);
            settings.show(run.ui.cc.getCaptionSettingsListener());
            ((RadioGroup) settings.findViewById(R.id.typeface)).check(R.id.typeface_3);
            // Checking typeface_3 goes through the listener that was handed to show; the print
            // then tests whether the caption view now uses Typeface.MONOSPACE.
            System.out.println("caption view: \"" + caption.getText() + "\", typeface monospace " + (caption.getTypeface() == android.graphics.Typeface.MONOSPACE));

            System.out.println("== timed metadata");
            run.print = true;
            // The HLS load waits for the stream-metadata event and the DASH load for an ad start;
            // both events come from the streams' timed metadata.
            run.load(url + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED);
            run.load(url + "dash/stream.mpd", VideoType.VIDEO_TYPE_URL, VideoEvent.STREAMINFO_AD_STARTED);
            run.print = false;

            System.out.println("== health ticks: the clock runs, then stops, then runs");
            run.print = true;
            // The looper is idled 600 ms; the await then looks only at events recorded from this
            // point, for up to 5000 ms, and next waits for the matching buffering-completed event.
            run.idle(600, true);
            run.await(VideoEvent.VIDEO_BUFFERING_STARTED, run.events.size(), false, 5000);
            run.next(VideoEvent.VIDEO_BUFFERING_COMPLETED);
            run.print = false;

            System.out.println("== client-side ads: the dfp plugin's ad tag, the IMA SDK on");
            // Both settings are made on the JalvilixConfig singleton, so they stay in force for
            // any later load in this process.
            JalvilixConfig.getInstance().dfp.setPluginEnabled(true);
            JalvilixConfig.getInstance().dfp.setDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl, url + "ads/vmap.xml");
            run.load(url + "hls/master.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            // adsLoader is read by name through PlaybackRun.field; adTagsRequested shows whether
            // IMA was asked for the served VMAP tag.
            System.out.println("the content reached VIDEO_PREPARED; IMA's ads loader was asked for "
                    + ((ImaAdsLoader) PlaybackRun.field(video.getVideoSession(), "adsLoader")).adTagsRequested());
        }
    }
}
