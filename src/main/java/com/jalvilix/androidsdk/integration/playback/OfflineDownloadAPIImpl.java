/*
 * Manages offline downloads on top of ExoPlayer's DownloadManager. A single download manager,
 * cache, database provider and HTTP factory are built lazily in static fields and shared by every
 * instance in the process. Commands go to the DownloadService subclass given to startService,
 * while this object, registered as the manager's listener, keeps an asset-id-to-Download map
 * current and republishes each change as an SDK data event. downloadAsset parses its input on a
 * two-thread executor. A DownloadPreparer then prepares the media, fetches an offline DRM license
 * when the manifest carries scheme data, selects tracks, and sends a request whose data field
 * holds the marshalled MediaItem, which toMediaItem and decodePlaybackDuration later read back.
 */
package com.jalvilix.androidsdk.integration.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Pair;

import com.jalvilix.androidsdk.analytics.PlayableParser;
import com.jalvilix.androidsdk.analytics.media.MediaItemFactory;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.api.OfflineDownloadAPI;
import com.jalvilix.androidsdk.integration.drm.LicenseFetchTask;
import com.jalvilix.androidsdk.integration.models.OfflineVideo;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixHttpDataSource;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class OfflineDownloadAPIImpl extends OfflineDownloadAPI implements DownloadManager.Listener {

    private static final String logTag = "DownloadAPIImpl";
    private static final String downloadsDirName = "downloads";

    /**
     * Process-wide and created only by getDownloadManager; every instance shares it and registers
     * on it as a listener.
     */
    protected static DownloadManager downloadManager;
    /**
     * Set by getHttpDataSourceFactory, which runs when the download manager is first built.
     * prepareDownload, the preparer and decodePlaybackDuration read the field directly.
     */
    protected static HttpDataSource.Factory httpFactory;
    /**
     * Created once by getDownloadCache and shared by the download manager; its content is never
     * evicted automatically.
     */
    public static Cache downloadCache;
    protected static File downloadDir;
    protected static DatabaseProvider databaseProvider;

    /**
     * Runs the index load and download preparation off the caller's thread; release shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Only the application context is stored, held weakly, and every DownloadService call reads it
     * through get().
     */
    private final WeakReference<Context> contextRef;
    /**
     * Keyed by DownloadRequest.id, which is the asset id. It is filled from the stored index by
     * queryDownloads on the executor and updated by the listener callbacks, so it is written from
     * more than one thread.
     */
    private final Map<String, Download> downloadsById;

    /**
     * Set by startService and null until then; every DownloadService.send call, including those
     * from the preparer, passes it as the target service.
     */
    private Class<? extends DownloadService> serviceClass;
    /**
     * The preparation started by the latest prepareDownload; release releases it and clears the
     * field.
     */
    private DownloadPreparer preparer;

    /**
     * Builds an instance of {@link DownloadManager} with default configuration: <ul> <li>Cache implementation:
     * {@link SimpleCache}</li> <li>Http data source factory: {@link JalvilixHttpDataSource}</li> <li>6-parallel downloads</li> </ul>
     *
     * @param context the current application context {@link Context}.
     * @return instance of {@link DownloadManager}.
     */
    public static DownloadManager getDownloadManager(final Context context) {
        // Created lazily without locking, so the first caller's context is the one bound into the
        // manager. The six-thread pool is the manager's executor for download work.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(
                    context,
                    getDatabaseProvider(context),
                    getDownloadCache(context),
                    getHttpDataSourceFactory(),
                    Executors.newFixedThreadPool(6));
        }
        return downloadManager;
    }

    @Override
    public void startService(final Class<? extends  DownloadService> serviceClass) {
        // Stored before starting, so later pause, resume, remove and add commands target the same
        // service.
        this.serviceClass = serviceClass;
        // On Android versions that restrict background services, starting one from the background
        // throws IllegalStateException, and the catch then retries with a foreground start.
        try {
            final Context context = contextRef.get();
            DownloadService.start(context, serviceClass);
        } catch (IllegalStateException e) {
            // Fall back to starting the service in the foreground
            final Context context = contextRef.get();
            DownloadService.startForeground(context, serviceClass);

        }
    }

    public OfflineDownloadAPIImpl(final Context context) {
        // Keeping only the application context means an Activity passed in is not retained by this
        // object.
        this.contextRef = new WeakReference<>(context.getApplicationContext());
        this.downloadsById = new ConcurrentHashMap<>();

        // Builds the shared manager on first use; later instances get the existing one.
        downloadManager = getDownloadManager(context);
        // The registration makes onDownloadChanged and onDownloadRemoved keep downloadsById
        // current; release removes it again.
        downloadManager.addListener(this);
        // The load is asynchronous. Until it finishes, downloadsById can miss downloads already on
        // disk, so toMediaItem and decodePlaybackDuration may return null for them.
        loadDownloadIndex();
    }

    @Override
    public void release() {
        if (preparer != null) {
            preparer.release();
            preparer = null;
        }

        // Only this instance's listener and executor are released; the static manager, cache and
        // factories stay in place for other instances.
        downloadManager.removeListener(this);
        // shutdown lets already queued tasks finish but rejects new ones, so downloadAsset cannot
        // be used after release.
        executor.shutdown();
    }

    private void loadDownloadIndex() {
        final FutureTask<Boolean> loadDownloadsTask =
                new FutureTask<>(this::queryDownloads);
        this.executor.execute(loadDownloadsTask);
    }

    private Boolean queryDownloads() throws Exception {
        // Reads the manager's persisted index, which holds every stored download, whatever its
        // state.
        final DownloadIndex downloadIndex = downloadManager.getDownloadIndex();

        try (DownloadCursor downloads = downloadIndex.getDownloads()) {
            // The cursor starts before the first row, so moveToNext visits every row once;
            // try-with-resources closes it on both paths.
            while (downloads.moveToNext()) {
                Download download = downloads.getDownload();
                downloadsById.put(download.request.id, download);
            }
        } catch (IOException e) {
            // A failed query is only logged, and the task still returns true with whatever rows
            // were read up to that point.
            AnvtLog.w(logTag, "Failed to query downloads" + e.getMessage());
        }
        return true;
    }

    @Override
    public void setMaxParallelsDownload(int max) {
        if (downloadManager != null) {
            downloadManager.setMaxParallelDownloads(max);
        }
    }

    @Override
    public int getMaxParallelsDownload() {
        // -1 signals that no manager exists.
        int max = -1;
        if (downloadManager != null) {
            max = downloadManager.getMaxParallelDownloads();
        }
        return max;
    }

    @Override
    public void setRequirements(Requirements requirements) {
        if (downloadManager != null) {
            downloadManager.setRequirements(requirements);
        }
    }

    @Override
    public Requirements getRequirements() {
        // null signals that no manager exists.
        Requirements requirements = null;
        if (downloadManager != null) {
            requirements = downloadManager.getRequirements();
        }
        return requirements;
    }

    @Override
    public boolean isDownloading(String assetId) {
        // Determine if the current download manager is downloading this asset id
        List<Download> downloads = downloadManager.getCurrentDownloads();
        // getCurrentDownloads leaves out completed and failed downloads, so an asset that has
        // finished downloading returns false here.
        if (downloads != null && !downloads.isEmpty()) {
            Iterator<Download> iter = downloads.iterator();
            while(iter.hasNext()) {
                Download download = iter.next();
                if (download.request.id.equals(assetId)) {
                    // We found a current download, return true
                    return true;
                }
            }
        }
        // Default return false
        return false;
    }

    @Override
    public Long decodePlaybackDuration(String assetId) {
        // Only assets already in downloadsById with a stored key set are checked; clear content or
        // an asset not yet loaded from the index returns null.
        final Download download = downloadsById.get(assetId);
        if (download != null && download.request.keySetId != null) {
            try {
                final byte[] keySetId = download.request.keySetId;
                // A new helper is built for each call with the shared HTTP factory, and the
                // finally block below releases it.
                final OfflineLicenseHelper licenseHelper = OfflineLicenseHelper.newWidevineInstance(
                        "",
                        httpFactory,
                        new DrmSessionEventListener.EventDispatcher()
                );
                final Pair<Long, Long> durations;
                try {
                    // The pair holds the remaining license time first and the remaining playback
                    // time second, both in seconds.
                    durations = licenseHelper.getLicenseDurationRemainingSec(keySetId);
                } finally {
                    // Released on every path: each call builds its own helper.
                    licenseHelper.release();
                }
                AnvtLog.d(logTag, "AssetId: " + assetId + " " + durations.toString());
                // Only the playback part is returned; for a pair of (3600, 1800), the result is
                // 1800.
                return durations.second;
            } catch (Exception e) {
                // Any license or decoding failure is logged and turned into null rather than
                // thrown.
                AnvtLog.e(logTag, e.getMessage());
                return null;
            }
        }
        return null;
    }

    @Override
    public void pauseAllDownloading() {
        final Context context = contextRef.get();
        // serviceClass must already be set by startService; the final true sends the command as a
        // foreground start.
        DownloadService.sendPauseDownloads(context, serviceClass, true);
    }

    @Override
    public void resumeAllDownloading() {
        final Context context = contextRef.get();
        DownloadService.sendResumeDownloads(context, serviceClass, true);
    }

    @Override
    public void deleteAsset(String assetId) {
        final Context context = contextRef.get();
        // The service performs the removal, and the manager then calls onDownloadRemoved, which
        // drops the entry from downloadsById and publishes the removal event.
        DownloadService.sendRemoveDownload(context, serviceClass, assetId, true);
    }

    @Override
    public void deleteAllAssets() {
        final Context context = contextRef.get();
        DownloadService.sendRemoveAllDownloads(context, serviceClass, true);
    }

    @Override
    public void downloadAsset(String parameterString) {
        Bundle data = new Bundle();

        // The request's string form is only carried in the failure event bundle that
        // prepareDownload may publish.
        final OfflineVideo videoRequest = new OfflineVideo(parameterString);
        data.putString("offlineVideo", videoRequest.toString());
        // Without a configuration, the call returns without preparing anything and without
        // publishing any event.
        if (JalvilixConfig.getInstance() == null) {
            return;
        }
        final FutureTask<Boolean> prepareTask =
                new FutureTask<>(() -> prepareDownload(parameterString, data));
        // The caller returns at once and learns about preparation failures only through
        // OFFLINE_VIDEO_DOWNLOAD_FAILED events.
        this.executor.execute(prepareTask);
    }

    private Boolean prepareDownload(final String parameterString, final Bundle bundle) throws Exception {
        final Playable playable;
        try {
            // A null parse result and any exception below both publish the same failure event with
            // the same reason.
            playable = PlayableParser.parse(parameterString);
            if (playable == null) {
                final String reason = "Can't prepare video for download";
                bundle.putString("reason", reason);
                JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                        bundle);
                return false;
            }
            final MediaItem mediaItem = MediaItemFactory.build(playable);
            final RenderersFactory renderersFactory =
                    OfflineDownloadAPIImpl.createRenderersFactory(this.contextRef.get());
            // The helper uses the renderers factory to map tracks and the shared HTTP factory to
            // load the manifest.
            final DownloadHelper helper = DownloadHelper.forMediaItem(
                    this.contextRef.get(),
                    mediaItem,
                    renderersFactory,
                    OfflineDownloadAPIImpl.httpFactory
            );
            // The preparer's constructor starts preparation right away; keeping the reference lets
            // release stop it.
            this.preparer = new DownloadPreparer(helper, mediaItem);
            return true;
        } catch (Exception e) {
            final String reason = "Can't prepare video for download";
            bundle.putString("reason", reason);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                    bundle);
            return false;
        }
    }

    @Override
    public List<OfflineVideo> offlineAssetList() {
        final List<OfflineVideo> offlineVideos = new ArrayList<>();
        try {
            // The persisted index is read directly, rather than downloadsById, so the list
            // includes every stored download even before the asynchronous load has finished.
            final DownloadIndex downloadIndex = OfflineDownloadAPIImpl.downloadManager.getDownloadIndex();
            try (DownloadCursor cursor = downloadIndex.getDownloads()) {
                // moveToFirst followed by do/while visits every row once, and an empty index
                // yields an empty list.
                if (cursor.moveToFirst()) {
                    do {
                        final Download download = cursor.getDownload();
                        offlineVideos.add(new OfflineVideo(download));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any failure is only printed, so callers get a partial or empty list instead of an
            // exception.
            e.printStackTrace();
        }
        return offlineVideos;
    }

    /**
     * Helper method to unmarshall a bundle from bytes array
     *
     * @param bytes  encoded bundle
     * @return a decoded Bundle
     */
    public static Bundle unmarshallBundle(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        // The inverse of marshallBundle. Resetting the position to 0 is needed because unmarshall
        // leaves the read position at the end of the data.
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        Bundle data = parcel.readBundle(OfflineDownloadAPIImpl.class.getClassLoader());
        // The Parcel is returned to the pool only after the Bundle has been read out of it.
        parcel.recycle();
        return data;
    }

    public MediaItem toMediaItem(String assetId) {
        try {
            // Lookups come from downloadsById, so an asset that is unknown or not yet loaded gives
            // null.
            final Download download = downloadsById.get(assetId);
            if (download == null) {
                return null;
            }

            final DownloadRequest request = download.request;
            // request.data holds the bundle written by buildDownloadRequest; data in any other
            // form fails to decode, and the catch below turns that into null.
            final Bundle data = unmarshallBundle(download.request.data);
            final MediaItem downloadedMediaItem = MediaItem.CREATOR.fromBundle(data);
            // Only the metadata is taken from the stored item. Its extras carry
            // licenseExpirationDateMS and totalPlaybackDuration from the time of download.
            final MediaMetadata metadata = downloadedMediaItem.mediaMetadata;
            // The stored key set id lets playback use the offline license saved with the download.
            final MediaItem.DrmConfiguration configuration =
                    new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setKeySetId(request.keySetId)
                    .setMultiSession(false)  // <= only 1 drm session accepted
                    .build();

            // The request's own fields set the id, URI, cache key, MIME type and stream keys, so
            // playback reads the segments stored in the download cache.
            return download.request.toMediaItem()
                    .buildUpon()
                    .setMediaId(request.id)
                    .setUri(request.uri)
                    .setCustomCacheKey(request.customCacheKey)
                    .setMimeType(request.mimeType)
                    .setStreamKeys(request.streamKeys)
                    .setDrmConfiguration(configuration)
                    .setMediaMetadata(metadata)
                    .build();
        } catch (Exception e) {
            // Any failure while decoding or building yields null.
            return null;
        }
    }

    // DownloadManager.Listener methods ---------------------------------------

    @Override
    public void onInitialized(DownloadManager manager) {
        AnvtLog.d(logTag, "Is initialize: " + manager.isInitialized());
    }

    @Override
    public void onDownloadsPausedChanged(DownloadManager manager, boolean downloadsPaused) {
        // No details are attached, so receivers must query the download state themselves.
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline",
                null);
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        // Every state change replaces the entry, so the map holds the latest state, failed
        // downloads included.
        downloadsById.put(download.request.id, download);
        // A non-null finalException marks a download that failed. Its message becomes the
        // "reason", next to the download's OfflineVideo string form.
        if (finalException != null) {
            final String reason = finalException.getMessage();
            Bundle data = new Bundle();
            data.putString("offlineVideo", new OfflineVideo(download).toString());
            data.putString("reason", reason);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                    data);
        } else {
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_EVENT, "Offline",
                    null);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        // The entry is removed before the event is published, so receivers no longer find the
        // asset through toMediaItem.
        downloadsById.remove(download.request.id);
        Bundle data = new Bundle();
        OfflineVideo offlineVideo = new OfflineVideo(download);
        data.putString("offlineVideo", offlineVideo.toString());
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_REMOVED, "Offline",
                data);
        AnvtLog.d(logTag, "Is Removed: " + offlineVideo.assetId);
    }

    @Override
    public void onIdle(DownloadManager manager) {
        AnvtLog.d(logTag, "onIdle:");
    }

    @Override
    public void onRequirementsStateChanged(DownloadManager manager, Requirements requirements, int notMetRequirements) {
        AnvtLog.d(logTag, "onRequirementsStateChanged: " + requirements.getRequirements());
    }

    @Override
    public void onWaitingForRequirementsChanged(DownloadManager manager, boolean waitingForRequirements) {
        AnvtLog.d(logTag, "onWaitingForRequirementsChanged: " + waitingForRequirements);
    }

    // Builder Methods --------------------------------------------------------

    public static RenderersFactory createRenderersFactory(final Context context) {
        // Extension renderers are switched off, so DownloadHelper maps tracks against the built-in
        // renderers only.
        return new DefaultRenderersFactory(context.getApplicationContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    /**
     * The only lazy getter that is synchronized; the directory is resolved once and then reused.
     */
    private static synchronized File getDownloadDir(final Context context) {
        if (downloadDir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and in that
            // case internal storage is used.
            downloadDir = context.getExternalFilesDir(null);
            if (downloadDir == null) {
                downloadDir = context.getFilesDir();
            }
        }
        return downloadDir;
    }

    public static Cache getDownloadCache(final Context context) {
        if (downloadCache == null) {
            // Download data lives in a "downloads" subfolder of that directory.
            final File downloadContentDirectory = new File(getDownloadDir(context), downloadsDirName);
            // SimpleCache allows one instance per folder within a process, which is why the cache
            // is kept in a single static field.
            downloadCache =
                    new SimpleCache(
                            downloadContentDirectory,
                            new NoOpCacheEvictor(),
                            getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static DatabaseProvider getDatabaseProvider(final Context context) {
        if (databaseProvider == null) {
            // The same provider backs both the cache index and the download manager's index.
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    public static HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpFactory == null) {
            // Installing this as the default cookie handler affects every HttpURLConnection in the
            // process, not just downloads.
            final CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            // Cross-protocol redirects, for example from http to https, are followed.
            httpFactory =
                    new JalvilixHttpDataSource.Factory()
                            .setUserAgent(JalvilixNetwork.userAgent)
                            .setAllowCrossProtocolRedirects(true);
        }
        return httpFactory;
    }

    // Helper Inner Classes ---------------------------------------------------

    /**
     * Prepares a media item for download, fetching an offline DRM license first when the
     * content is protected, and then submits the download request to the download service.
     */
    public final class DownloadPreparer
        implements DownloadHelper.Callback {

        /**
         * Owned by this preparer and released once the request has been sent, or by release.
         */
        private final DownloadHelper helper;
        private final MediaItem mediaItem;

        /**
         * Remaining (license, playback) seconds. The value stays (-1, -1) unless onKeysLoaded
         * replaces it, so clear content is stored with -1 values.
         */
        private Pair<Long, Long> licenseDurations;
        /**
         * Null unless a license was fetched; buildDownloadRequest attaches it to the request.
         */
        private byte[] keySetId;
        /**
         * Set only for protected content; release cancels it.
         */
        private LicenseFetchTask downloadTask;

        /**
         * Creates a new instance and starts preparing {@code helper}.
         *
         * @param helper      a {@link DownloadHelper} for {@code mediaItem}.
         * @param mediaItem   the {@link MediaItem} to download.
         */
        public DownloadPreparer(
                DownloadHelper helper,
                MediaItem mediaItem) {

            // The (-1, -1) default is what buildDownloadRequest records when no license is
            // fetched.
            this.licenseDurations = new Pair<>((long) -1, (long) -1);
            this.helper = helper;
            this.mediaItem = mediaItem;

            // Preparation starts as soon as the preparer is created, with this object as the
            // callback.
            helper.prepare(this);
        }

        /**
         * Releases the download helper and cancels the license fetch if it is running
         */
        public void release() {
            if (helper != null) {
                helper.release();
            }
            if (downloadTask != null) {
                downloadTask.cancel(false);
            }
        }

        /**
         * Invoked when {@link DownloadHelper#prepare(DownloadHelper.Callback)} completed successfully.
         * <p>
         * If a DRM protected format is found, an offline license is fetched before the download
         * starts; otherwise the download proceeds directly.
         *
         * @param helper A {@link DownloadHelper} for {@code mediaItem}.
         */
        @Override
        public void onPrepared(final DownloadHelper helper) {
            final Format format = findDrmFormat(helper);
            // A DRM format on an item without localConfiguration falls to the else branch and is
            // downloaded without fetching a license.
            if (format != null && this.mediaItem.localConfiguration != null) {
                Bundle data = new Bundle();
                // STATE_FAILED (4 in OfflineVideo) is passed; the same value is used on every failure
                // path here.
                OfflineVideo videoRequest = new OfflineVideo(this.mediaItem.mediaId, Download.STATE_FAILED);
                data.putString("offlineVideo", videoRequest.toString());
                // A license can be fetched only when the manifest's init data carries scheme data;
                // otherwise a failure event is published and nothing is downloaded.
                if (hasDrmData(format.drmInitData)) {
                    // The fetch receives this preparer and the helper; onKeysLoaded and
                    // onLicenseError are the preparer's entry points for its result.
                    downloadTask = new LicenseFetchTask(
                            format,
                            this.mediaItem.localConfiguration.drmConfiguration,
                            OfflineDownloadAPIImpl.httpFactory,
                            this,
                            helper
                    );

                    downloadTask.execute();
                } else {
                    final String reason = "Downloading content where DRM scheme data is not located in" +
                            " the manifest is not supported";
                    data.putString("reason", reason);
                    JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                            data);
                    AnvtLog.e(logTag, reason);
                }
            } else {
                // Content without DRM goes straight to track selection and submission.
                proceedWithDownload(helper);
            }
        }

        /**
         * Invoked if calling {@link DownloadHelper#prepare(DownloadHelper.Callback)}} fails.
         * Publishes a download failure event and logs the error.
         *
         * @param helper A {@link DownloadHelper} for {@code mediaItem}.
         * @param e      The error.
         */
        @Override
        public void onPrepareError(final DownloadHelper helper, final IOException e) {
            final String reason;
            // Live content gets its own reason; every other preparation error shares a generic
            // reason, and the exception text appears only in the log.
            if (e instanceof DownloadHelper.LiveContentUnsupportedException) {
                reason = "Downloading live content unsupported";
            } else {
                reason = "Failed to start download";
            }
            Bundle data = new Bundle();
            final OfflineVideo videoRequest =
                    new OfflineVideo(this.mediaItem.mediaId, Download.STATE_FAILED);
            data.putString("offlineVideo", videoRequest.toString());
            data.putString("reason", reason);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                    data);
            AnvtLog.e(logTag, reason + "\n" + e.getMessage());
        }

        // Internal Methods ----------------------------------------------------

        /**
         * Return any {@link Format} with a DRM init data in the download helper.
         *
         * @param downloadHelper a {@link DownloadHelper}
         * @return DRM {@link Format}
         */
        private Format findDrmFormat(DownloadHelper downloadHelper) {
            // Scans period, renderer, group and format in order and returns the first format with
            // DRM init data; later formats are not checked.
            for (int periodIndex = 0; periodIndex < downloadHelper.getPeriodCount(); periodIndex++) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = downloadHelper.getMappedTrackInfo(periodIndex);
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                    for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                        TrackGroup group = trackGroups.get(groupIndex);
                        for (int formatIndex = 0; formatIndex < group.length; formatIndex++) {
                            Format format = group.getFormat(formatIndex);
                            if (format.drmInitData != null) {
                                return format;
                            }
                        }
                    }
                }
            }
            return null;
        }

        public void onKeysLoaded(DownloadHelper downloadHelper, byte[] keySetId, Pair<Long, Long> licenseDurations) {
            // Both values are stored before continuing, because buildDownloadRequest reads them.
            this.keySetId = keySetId;
            this.licenseDurations = licenseDurations;
            proceedWithDownload(downloadHelper);
        }

        public void onLicenseError(DrmSession.DrmSessionException e) {
            AnvtLog.e(logTag, "Failed to fetch offline DRM license\n" + e.getMessage());
            // A license failure publishes a failed event and stops; no download request is sent.
            Bundle data = new Bundle();
            final OfflineVideo videoRequest =
                    new OfflineVideo(this.mediaItem.mediaId, Download.STATE_FAILED);
            data.putString("offlineVideo", videoRequest.toString());
            data.putString("reason", "Failed to fetch offline DRM license");
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.OFFLINE_VIDEO_DOWNLOAD_FAILED, "Offline",
                    data);
        }
        /**
         * Submits the whole stream when there are no periods, otherwise selects tracks first.
         *
         * @param downloadHelper a {@link DownloadHelper}
         */
        private void proceedWithDownload(DownloadHelper downloadHelper) {
            // With no periods, the helper's default selection is submitted as it stands and the
            // helper is released right away.
            if (downloadHelper.getPeriodCount() == 0) {
                AnvtLog.d(logTag, "No periods found. Downloading entire stream.");
                submitDownload();
                this.helper.release();
                return;
            }
            final Bundle startDownloadingData = new Bundle();
            final String offlineVideoBundle =
                    new OfflineVideo(this.mediaItem.mediaId).toString();
            startDownloadingData.putString("offlineVideo", offlineVideoBundle);
            // selectTracks builds, sends and then releases the helper itself.
            selectTracks();
        }

        public void selectTracks() {
            // Track info of the first period is used for every period.
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = this.helper.getMappedTrackInfo(0);
            for (int periodIndex = 0; periodIndex < this.helper.getPeriodCount(); periodIndex++) {
                // A fresh builder is made for each period; forcing the highest supported bitrate
                // picks the top-quality tracks.
                TrackSelectionParameters.Builder builder =
                        new TrackSelectionParameters.Builder(contextRef.get())
                                .setForceHighestSupportedBitrate(true);
                for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                    // Only text renderers get overrides: every track in each text group is
                    // selected, so a group of 3 subtitle tracks gives indices [0, 1, 2].
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
                        for (int i = 0; i < trackGroups.length; i++) {
                            TrackGroup trackGroup = trackGroups.get(i);
                            List<Integer> trackIndices = new ArrayList<>();
                            for (int j = 0; j < trackGroup.length; j++) {
                                trackIndices.add(j);
                            }
                            builder.addOverride(
                                    new TrackSelectionOverride(
                                            trackGroup,
                                            trackIndices
                                    )
                            );
                        }
                    }
                }
                // Replaces, rather than adds to, the period's existing selections.
                this.helper.replaceTrackSelections(periodIndex, builder.build());
            }
            // The request is built before the helper is released, because getDownloadRequest reads
            // the helper's selections.
            DownloadRequest downloadRequest = buildDownloadRequest();

            final Bundle startDownloadingData = new Bundle();
            final String offlineVideoBundle =
                    new OfflineVideo(this.mediaItem.mediaId).toString();
            startDownloadingData.putString("offlineVideo", offlineVideoBundle);

            sendDownloadRequest(downloadRequest);
            this.helper.release();
        }

        private boolean hasDrmData(DrmInitData drmInitData) {
            if (drmInitData == null) {
                return false;
            }
            // Returns true as soon as any scheme entry holds data; null init data or all-empty
            // entries give false.
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                if (drmInitData.get(i).hasData()) {
                    return true;
                }
            }
            return false;
        }

        private void submitDownload() {
            DownloadRequest downloadRequest = buildDownloadRequest();
            sendDownloadRequest(downloadRequest);
        }

        private void sendDownloadRequest(DownloadRequest downloadRequest) {
            DownloadService.sendAddDownload(
                    contextRef.get(),
                    serviceClass,
                    downloadRequest,
                    true);
        }

        private DownloadRequest buildDownloadRequest() {
            // When present, the item's existing extras Bundle is the one written to, so it also
            // gains the two keys below.
            Bundle bundle = this.mediaItem.mediaMetadata.extras;
            if (bundle == null) {
                bundle = new Bundle();
            }
            // Converts remaining seconds into an absolute time in milliseconds. For example, 86400
            // s at a current time of 1,700,000,000,000 ms gives 1,700,086,400,000; a negative
            // value stays -1.
            long licenseExpirationDateMS = licenseDurations.first < 0 ? -1 : 1000 * licenseDurations.first + System.currentTimeMillis();
            bundle.putLong("licenseExpirationDateMS", licenseExpirationDateMS);
            // Remaining playback seconds are stored as they are, so -1 when no license was
            // fetched.
            bundle.putLong("totalPlaybackDuration", licenseDurations.second);

            MediaMetadata metadata =
                    this.mediaItem.mediaMetadata
                    .buildUpon()
                    .setExtras(bundle)
                    .build();
            // Rebuilding the item with the new metadata makes the extras part of the bundle that
            // is stored with the download.
            MediaItem backingMediaItem =
                    this.mediaItem
                    .buildUpon()
                    .setMediaMetadata(metadata) // persist the extras bundle with the download
                    .build();
            Bundle playableBundle = backingMediaItem.toBundle();
            // The marshalled item becomes the request's data, and toMediaItem later reads it back.
            // The key set id is null for clear content.
            return this.helper
                    .getDownloadRequest(
                            backingMediaItem.mediaId,
                            marshallBundle(playableBundle))
                    .copyWithKeySetId(this.keySetId);
        }

        private byte[] marshallBundle(Bundle bundle) {
            // Produces the byte form that unmarshallBundle reads; the Parcel is recycled once its
            // bytes have been copied out.
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(bundle);
            byte[] bytes = parcel.marshall();
            parcel.recycle();
            return bytes;
        }
    }

}
