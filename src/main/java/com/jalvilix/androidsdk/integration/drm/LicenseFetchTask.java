/*
 * Downloads an offline DRM license for one media format on a background thread and reports the
 * result on the main thread. doInBackground builds an OfflineLicenseHelper from the drm
 * configuration, fetches the license bytes and their remaining durations, records any
 * DrmSessionException, and releases the helper in every case. onPostExecute then calls one of two
 * DownloadPreparer callbacks: the error, or the bytes, the durations and the given DownloadHelper.
 */
package com.jalvilix.androidsdk.integration.drm;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.integration.playback.OfflineDownloadAPIImpl;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;

/**
 * Background thread task to download the DRM license key for the current offline stream
 */

public final class LicenseFetchTask extends AsyncTask<Void, Void, Void> {
    private final MediaItem.DrmConfiguration drmConfiguration;
    private final HttpDataSource.Factory httpDataSourceFactory;
    @NonNull private final Format format;
    @NonNull private final OfflineDownloadAPIImpl.DownloadPreparer listener;
    @Nullable private final DownloadHelper downloadHelper;

    private byte[] licenseBytes;
    @Nullable private DrmSession.DrmSessionException drmError;
    /**
     * (-1, -1) marks the durations as unknown and is kept when the helper returns null.
     */
    private Pair<Long, Long> licenseDurations = new Pair<>((long) -1, (long) -1);

    public LicenseFetchTask(@NonNull Format format,
                            MediaItem.DrmConfiguration drmConfiguration,
                            HttpDataSource.Factory httpDataSourceFactory,
                            @NonNull OfflineDownloadAPIImpl.DownloadPreparer listener,
                            @Nullable DownloadHelper downloadHelper) {
        this.format = format;
        this.drmConfiguration = drmConfiguration;
        this.httpDataSourceFactory = httpDataSourceFactory;
        this.listener = listener;
        this.downloadHelper = downloadHelper;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Uri licenseUri = drmConfiguration.licenseUri;
        // A null licenseUri is passed on as an empty string.
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                licenseUri != null ? licenseUri.toString() : "",
                drmConfiguration.forceDefaultLicenseUri,
                httpDataSourceFactory,
                drmConfiguration.licenseRequestHeaders,
                new DrmSessionEventListener.EventDispatcher());
        try {
            licenseBytes = offlineLicenseHelper.downloadLicense(format);
            // The local pair hides the field, and only a non-null result replaces the (-1, -1)
            // default; it holds the license and playback seconds remaining.
            Pair<Long, Long> licenseDurations = offlineLicenseHelper.getLicenseDurationRemainingSec(licenseBytes);
            if (licenseDurations != null) {
                this.licenseDurations = licenseDurations;
            }
        } catch (DrmSession.DrmSessionException e) {
            // Only DrmSessionException is caught; once it is recorded, onPostExecute reports an
            // error.
            this.drmError = e;
        } finally {
            // Releasing in finally frees the helper on both success and failure.
            offlineLicenseHelper.release();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void requestLicense) {
        if (this.drmError != null) {
            this.listener.onLicenseError(this.drmError);
        } else {
            // checkStateNotNull throws if no error was recorded but licenseBytes is still null,
            // rather than passing null to the listener.
            this.listener.onKeysLoaded(this.downloadHelper,
                    Assertions.checkStateNotNull(this.licenseBytes),
                    this.licenseDurations);
        }
    }

}
