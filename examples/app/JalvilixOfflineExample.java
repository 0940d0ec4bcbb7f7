/*
 * Runs the offline-download API from start to finish under Robolectric, inside one OfflineRun that
 * try-with-resources closes. The run holds the local server, the SDK and the recorded events. The
 * test downloads asset 7001, submits data that is not video data, pauses and resumes the shared
 * download manager, and changes the parallel limit and network requirements. It then closes the
 * server so that the offline load of 7001 has no server to reach. It ends by deleting the asset
 * and turning the Download captured at the start into JSON and back.
 */
package app;

import android.app.Notification;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.jalvilix.androidsdk.PlaybackRun;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;
import com.jalvilix.androidsdk.integration.playback.OfflineDownloadAPIImpl;
import com.jalvilix.androidsdk.integration.playback.OfflineRun;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The app's offline downloads: it starts its download service, downloads a caption-only DASH
 * stream that the local server serves, lists it, pauses and resumes, sets the download settings,
 * plays the download with the server gone, deletes it, and turns its list into JSON and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class JalvilixOfflineExample {
    /** The app's download service: the SDK's download manager, no scheduler and no notification. */
    public static class Downloads extends DownloadService {
        /**
         * FOREGROUND_NOTIFICATION_ID_NONE makes ExoPlayer's DownloadService run without a
         * foreground notification, which is why getForegroundNotification below can simply throw.
         */
        public Downloads() {
            super(FOREGROUND_NOTIFICATION_ID_NONE);
        }

        /**
         * Gives the service the manager from OfflineDownloadAPIImpl, the same one the test later
         * reads through getDownloadManager(null) to check the paused flag.
         */
        @Override protected DownloadManager getDownloadManager() {
            return OfflineDownloadAPIImpl.getDownloadManager(this);
        }

        /**
         * With a null scheduler, nothing restarts downloads when an unmet requirement, such as the
         * unmetered-network rule set below, later becomes met.
         */
        @Override protected Scheduler getScheduler() {
            return null;
        }

        @Override protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
            throw new IllegalStateException("the service never runs in the foreground");
        }
    }

    /**
     * Lets the example run as a plain program: it prints each failure's stack trace and exits with
     * 0 only if every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(JalvilixOfflineExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (OfflineRun run = new OfflineRun(Downloads.class)) {
            run.print = true;
            OfflineDownloadAPIImpl offline = run.offline;
            System.out.println("> downloadAsset(video data of 7001)");
            // This Download is kept for the JSON round trip at the end, because after deleteAsset
            // the manager's list no longer holds 7001.
            Download download = run.download("7001");
            System.out.println("downloaded " + download.request.uri + ", tracks " + download.request.streamKeys
                    + ", fetched " + run.server.requested());
            System.out.println("offlineAssetList: " + OfflineVideo.toJSONArray(offline.offlineAssetList()));
            System.out.println("> downloadAsset(\"not video data\")");
            // Input that is not video data; the check that follows looks for
            // OFFLINE_VIDEO_DOWNLOAD_FAILED from event index 0, so it scans every event recorded
            // so far.
            offline.downloadAsset("not video data");
            run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, 0);

            System.out.println("> pauseAllDownloading, resumeAllDownloading");
            offline.pauseAllDownloading();
            // run.until repeats the check until the shared manager reports paused, and after
            // resume until it reports not paused.
            run.until(() -> OfflineDownloadAPIImpl.getDownloadManager(null).getDownloadsPaused());
            offline.resumeAllDownloading();
            run.until(() -> !OfflineDownloadAPIImpl.getDownloadManager(null).getDownloadsPaused());
            offline.setMaxParallelsDownload(2);
            offline.setRequirements(new Requirements(Requirements.NETWORK_UNMETERED));
            System.out.println("max parallel downloads " + offline.getMaxParallelsDownload()
                    + ", requirements " + offline.getRequirements().getRequirements() + " (network, unmetered)");

            // The server is closed first, so the offline load below can only work from the
            // downloaded URI and stream keys that toMediaItem prints.
            run.server.close();
            MediaItem item = offline.toMediaItem("7001");
            System.out.println("> server closed; toMediaItem(7001): " + item.localConfiguration.uri + " " + item.localConfiguration.streamKeys);
            // The event count is taken before the load, so the check sees only events that this
            // load produced; deleteAsset below does the same.
            int from = run.events.size();
            run.sdk.video.load("7001", VideoType.VIDEO_TYPE_MCP_OFFLINE);
            run.event(VideoEvent.VIDEO_PREPARED, from);

            System.out.println("> deleteAsset(7001)");
            from = run.events.size();
            offline.deleteAsset("7001");
            run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, from);
            System.out.println("offlineAssetList: " + OfflineVideo.toJSONArray(offline.offlineAssetList()));
            // Builds the OfflineVideo from the Download captured at the start, since 7001 is no
            // longer in offlineAssetList after the delete.
            JSONArray json = OfflineVideo.toJSONArray(List.of(new OfflineVideo(download)));
            System.out.println("OfflineVideo to JSON and back: " + OfflineVideo.toJSONArray(OfflineVideo.fromJSONArray(json)));
        }
    }
}
