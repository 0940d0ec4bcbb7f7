package com.jalvilix.androidsdk.integration.api;

import com.jalvilix.androidsdk.integration.models.OfflineVideo;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Requirements;

import java.util.List;

/**
 * The SDK's offline download API: the download service, downloads, their list and their removal.
 */
public abstract class OfflineDownloadAPI {
    /**
     * The class must extend ExoPlayer's DownloadService.
     */
    public abstract void startService(Class<? extends DownloadService> serviceClass);

    public abstract void release();

    public abstract void setMaxParallelsDownload(int max);

    public abstract int getMaxParallelsDownload();

    /**
     * ExoPlayer Requirements are the conditions, such as network type, that downloads wait for.
     */
    public abstract void setRequirements(Requirements requirements);

    public abstract Requirements getRequirements();

    public abstract boolean isDownloading(String assetId);

    /**
     * A boxed Long, so callers must allow for null.
     */
    public abstract Long decodePlaybackDuration(String assetId);

    public abstract void pauseAllDownloading();

    public abstract void resumeAllDownloading();

    public abstract void deleteAsset(String assetId);

    /**
     * Removes every asset, where deleteAsset removes one by its id.
     */
    public abstract void deleteAllAssets();

    /**
     * Downloads a video: parameterString is its video data, the JSON that the access URL answers
     * for its MCP id (VIDEO_LOAD_SUCCESS hands it on as "videoJson").
     */
    public abstract void downloadAsset(String parameterString);

    public abstract List<OfflineVideo> offlineAssetList();
}
