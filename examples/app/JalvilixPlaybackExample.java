package app;

import com.jalvilix.androidsdk.PlaybackRun;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the video SDK's streams from the local server as an app would (JalvilixSDK.video) and
 * prints the events that each job gives back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class JalvilixPlaybackExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(JalvilixPlaybackExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (PlaybackRun run = new PlaybackRun()) {
            run.print = true;
            String url = run.server.url();
            System.out.println("== load URLs: HLS master, DASH MPD, MP4, a manifest that answers 404");
            for (String stream : new String[]{"hls/master.m3u8", "dash/stream.mpd?anvsid=dash-session", "video.mp4"}) {
                run.load(url + stream, VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PREPARED);
            }
            run.load(url + "missing.m3u8", VideoType.VIDEO_TYPE_URL, VideoEvent.VIDEO_PLAYBACK_ERROR);
        }
    }
}
