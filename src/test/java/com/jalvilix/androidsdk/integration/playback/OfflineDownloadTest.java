/*
 * Runs the SDK's offline downloads through OfflineRun with the example app's download service. It
 * downloads and lists a clear caption-only DASH stream, and checks that protected streams fail for
 * two different reasons. It also covers pause, resume and the download settings, playing a
 * completed download after the server is gone, deleting downloads, and turning OfflineVideo to
 * JSON and back. Each test opens its own OfflineRun in try-with-resources. Its close releases the
 * static download manager, cache and database, so no downloads carry over between tests. Each wait
 * for an event starts at an index saved in from, so events published earlier cannot satisfy it.
 */
package com.jalvilix.androidsdk.integration.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.jalvilix.androidsdk.PlaybackRun;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import app.JalvilixOfflineExample;

/** The SDK's offline downloads, through OfflineDownloadAPIImpl and the app's download service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackRun.DeviceSurface.class)
public class OfflineDownloadTest {
    /**
     * Put into every AdaptationSet of a protected stream. With its pssh the download takes the
     * licence path; with the pssh element removed, the download fails before that.
     */
    static final String PSSH = "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
            + "<cenc:pssh>AAAAMnBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABIiCjEyMzQ1Njc4OTBI49yVmwY=</cenc:pssh></ContentProtection>";

    OfflineRun run() throws Exception {
        return new OfflineRun(JalvilixOfflineExample.Downloads.class);
    }

    static OfflineVideo listed(List<OfflineVideo> list, String id) {
        // Answers null when the id is not in the list.
        return list.stream().filter(video -> video.assetId.equals(id)).findFirst().orElse(null);
    }

    /** How many threads have that name, after waiting up to 2 s for them to come down to n. */
    static long threads(String name, long n) throws InterruptedException {
        // At most 100 rounds of 20 ms, about 2 s. With n as Long.MAX_VALUE the loop never runs, so
        // this only counts.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count() > n; i++) {
            Thread.sleep(20);
        }
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    @Test
    public void downloadsAStreamWithItsCaptionsAndListsIt() throws Exception {
        try (OfflineRun run = run()) {
            int from = run.events.size();
            // Counts the DownloadHelper threads before the download. Equality afterwards shows the
            // helper used for preparing the download was released.
            long helpers = threads("ExoPlayer:DownloadHelper", Long.MAX_VALUE);
            Download download = run.download("d1");
            assertEquals(helpers, threads("ExoPlayer:DownloadHelper", helpers));
            // Any ?trace= query on the request URI is cut off before the comparison.
            assertEquals(run.server.url() + "d1/stream.mpd", download.request.uri.toString().replaceAll("\\?trace=.*", ""));
            // There is one stream key per caption language, en and es.
            assertEquals(2, download.request.streamKeys.size());
            assertTrue(run.server.requested().containsAll(List.of("/d1/en.vtt", "/d1/es.vtt")));
            run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, from);
            OfflineVideo video = listed(run.offline.offlineAssetList(), "d1");
            assertEquals(OfflineVideo.OfflineVideoState.STATE_COMPLETED, video.state);
            assertEquals(100f, video.progress, 0);
            // The clear download has no licence, so there is no playback duration to decode.
            assertNull(run.offline.decodePlaybackDuration("d1"));
            // A download with a key set id: the licence helper that reads its durations (none here,
            // as Robolectric has no DRM) is released.
            OfflineDownloadAPIImpl.downloadManager.addDownload(download.request.copyWithKeySetId(new byte[]{1}));
            // Waits until the re-added request's key set id is visible in the MediaItem, so
            // decodePlaybackDuration below takes its licence branch.
            run.until(() -> run.state("d1") == Download.STATE_COMPLETED
                    && run.offline.toMediaItem("d1").localConfiguration.drmConfiguration.getKeySetId() != null);
            long licenceHelpers = threads("ExoPlayer:OfflineLicenseHelper", Long.MAX_VALUE);
            assertNull(run.offline.decodePlaybackDuration("d1"));
            // The licence helper thread count returning to its earlier value shows the helper was
            // released even though no duration was read.
            assertEquals(licenceHelpers, threads("ExoPlayer:OfflineLicenseHelper", licenceHelpers));

            from = run.events.size();
            // A string that is not video data fails, and the failure bundle keeps that string as
            // the assetId.
            run.offline.downloadAsset("not video data");
            Bundle failed = run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, from);
            assertEquals("Can't prepare video for download", failed.getString("reason"));
            assertEquals("not video data", new JSONObject(failed.getString("offlineVideo")).getString("assetId"));
        }
    }

    @Test
    public void protectedStreamsTakeTheLicencePathOrFail() throws Exception {
        try (OfflineRun run = run()) {
            int from = run.events.size();
            run.offline.downloadAsset(run.stream("w1", PSSH));
            Bundle failed = run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, from);
            // Robolectric's MediaDrm opens no session, so no licence is asked for.
            assertEquals("Failed to fetch offline DRM license", failed.getString("reason"));
            from = run.events.size();
            run.offline.downloadAsset(run.stream("w2", PSSH.replaceAll("<cenc:pssh>.*</cenc:pssh>", "")));
            failed = run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, from);
            // Without the pssh, the scheme data is missing and the download fails while it is
            // being prepared.
            assertTrue(failed.getString("reason").startsWith("Downloading content where DRM scheme data is not located"));
            assertEquals("w2", new JSONObject(failed.getString("offlineVideo")).getString("assetId"));
            // Neither protected stream ever entered the download index, so state answers -1.
            assertEquals(-1, run.state("w1"));
            assertEquals(-1, run.state("w2"));
        }
    }

    @Test
    public void pausesResumesAndKeepsItsSettings() throws Exception {
        try (OfflineRun run = run()) {
            int from = run.events.size();
            run.offline.pauseAllDownloading();
            run.until(() -> OfflineDownloadAPIImpl.downloadManager.getDownloadsPaused());
            // Pausing publishes an OFFLINE_VIDEO_DOWNLOAD_EVENT.
            run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, from);
            run.offline.resumeAllDownloading();
            run.until(() -> !OfflineDownloadAPIImpl.downloadManager.getDownloadsPaused());

            run.offline.setMaxParallelsDownload(2);
            run.offline.setRequirements(new Requirements(Requirements.NETWORK_UNMETERED | Requirements.DEVICE_CHARGING));
            assertEquals(2, run.offline.getMaxParallelsDownload());
            // ExoPlayer's Requirements adds NETWORK whenever NETWORK_UNMETERED is asked for, so
            // the flags read back are one more than those set.
            assertEquals(Requirements.NETWORK | Requirements.NETWORK_UNMETERED | Requirements.DEVICE_CHARGING,
                    run.offline.getRequirements().getRequirements());
            run.offline.setMaxParallelsDownload(3);
            run.offline.setRequirements(new Requirements(Requirements.NETWORK));
        }
    }

    @Test
    public void playsADownloadFromTheCacheWithoutTheServer() throws Exception {
        try (OfflineRun run = run()) {
            Download download = run.download("p1");
            // With the server closed, everything the item needs must come from the cache and the
            // download index.
            run.server.close();
            MediaItem item = run.offline.toMediaItem("p1");
            assertEquals(download.request.uri, item.localConfiguration.uri);
            assertEquals(download.request.streamKeys, item.localConfiguration.streamKeys);
            // The offline item gets a Widevine DRM configuration even for this clear download.
            assertEquals(C.WIDEVINE_UUID, item.localConfiguration.drmConfiguration.scheme);
            // There is no licence, so the expiration read back is -1.
            assertEquals(-1, item.mediaMetadata.extras.getLong("licenseExpirationDateMS"));
            assertNull(run.offline.toMediaItem("unknown"));
            int from = run.events.size();
            // The VIDEO_TYPE_MCP_OFFLINE type plays from the download index by asset id.
            run.sdk.video.load("p1", VideoType.VIDEO_TYPE_MCP_OFFLINE);
            run.event(VideoEvent.VIDEO_PREPARED, from);
            run.sdk.video.load("unknown", VideoType.VIDEO_TYPE_MCP_OFFLINE);
            // from is not moved on, but only the unknown id's load publishes VIDEO_LOAD_FAILURE,
            // so the wait still finds it.
            run.event(DataEvent.VIDEO_LOAD_FAILURE, from);
        }
    }

    @Test
    public void deletesOneAssetThenAll() throws Exception {
        try (OfflineRun run = run()) {
            run.download("r1");
            run.download("r2");
            int from = run.events.size();
            run.offline.deleteAsset("r1");
            Bundle removed = run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, from);
            assertEquals("r1", new JSONObject(removed.getString("offlineVideo")).getString("assetId"));
            assertNull(listed(run.offline.offlineAssetList(), "r1"));
            // Deleting r1 leaves r2 complete and listed.
            assertEquals(OfflineVideo.OfflineVideoState.STATE_COMPLETED, listed(run.offline.offlineAssetList(), "r2").state);
            from = run.events.size();
            run.offline.deleteAllAssets();
            run.event(DataEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, from);
            run.until(() -> run.offline.offlineAssetList().isEmpty());
            // Deleting everything also empties the cache's keys, not only the list.
            assertTrue(OfflineDownloadAPIImpl.downloadCache.getKeys().isEmpty());
        }
    }

    @Test
    public void offlineVideosGoToJsonAndBack() throws Exception {
        // The state codes follow Download: 2 is downloading and 3 is completed. 6 has no
        // OfflineVideoState of its own.
        List<OfflineVideo> videos = Arrays.asList(new OfflineVideo("a", 40.5f, 2, 1000, 405, 1700000000000L, 3600),
                new OfflineVideo("b", 10f, 3, 5000, 12, -1, -1), new OfflineVideo("c", 0f, 6, 0, 0, -1, -1));
        JSONArray json = OfflineVideo.toJSONArray(videos);
        List<OfflineVideo> back = OfflineVideo.fromJSONArray(new JSONArray(json.toString()));
        // A second serialization of the parsed list gives the same text as the first.
        assertEquals(json.toString(), OfflineVideo.toJSONArray(back).toString());
        assertEquals(OfflineVideo.OfflineVideoState.STATE_DOWNLOADING, back.get(0).state);
        assertEquals(1700000000000L, back.get(0).licenseExpirationDate);
        // A completed download counts as fully downloaded; an unlisted state stays as its code.
        assertEquals(100f, back.get(1).progress, 0);
        assertEquals(5000, back.get(1).bytes);
        assertEquals(OfflineVideo.OfflineVideoState.STATE_UNKNOWN, back.get(2).state);
        assertEquals(6, json.getJSONObject(2).getInt("state"));
        // An object with only an assetId cannot be read, so fromJSONObject answers null.
        assertNull(OfflineVideo.fromJSONObject(new JSONObject("{\"assetId\": \"x\"}")));
    }
}
