package com.jalvilix.androidsdk.integration.models;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.playback.OfflineDownloadAPIImpl;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a representation of a offline video download.
 */
public class OfflineVideo {

    /**
     * Codes mirror the integer download state values passed in; 6 has no entry, so it and any
     * other unlisted code map to STATE_UNKNOWN.
     */
    public enum OfflineVideoState {
        STATE_QUEUED(0),
        STATE_STOPPED(1),
        STATE_DOWNLOADING(2),
        STATE_COMPLETED(3),
        STATE_FAILED(4),
        STATE_REMOVING(5),
        STATE_RESTARTING(7),
        STATE_UNKNOWN(-1);

        private final int code;

        OfflineVideoState(int code) {
            this.code = code;
        }

        /**
         * Linear scan over values(); never returns null, falling back to STATE_UNKNOWN for any
         * unmatched code.
         */
        public static OfflineVideoState getByCode(final int code) {
            for (OfflineVideoState videoState : values()) {
                if (videoState.getCode() == code) {
                    return videoState;
                }
            }
            return STATE_UNKNOWN;
        }

        public int getCode() {
            return code;
        }
    }

    public final String assetId;
    public final long licenseExpirationDate;
    public final long totalPlaybackDuration;
    public final float progress;
    public final long total;
    public final long bytes;
    public final OfflineVideoState state;
    private final int stateInt;

    /**
     * Placeholder with only an id: state is left null rather than STATE_UNKNOWN, while stateInt is
     * -1, so callers must null-check state here.
     */
    public OfflineVideo(String assetId) {
        this.assetId = assetId;
        this.progress = 0.0f;
        this.total = 0;
        this.bytes = 0;
        this.stateInt = -1;
        this.licenseExpirationDate = -1;
        this.totalPlaybackDuration = -1;
        this.state = null;
    }

    /**
     * Same zeroed progress and -1 license fields as the id-only constructor, but state is resolved
     * from the code.
     */
    public OfflineVideo(final String assetId, final int state) {
        this.assetId = assetId;
        this.progress = 0.0f;
        this.total = 0;
        this.bytes = 0;
        this.stateInt = state;
        this.licenseExpirationDate = -1;
        this.totalPlaybackDuration = -1;

        this.state = getStateByCode(this.stateInt);
    }

    /**
     * Constructs an object of this class.
     *
     * @param assetId                The asset's id.
     * @param progress               The progress of the offline video download.
     * @param state                  The state of the video.
     * @param total                  The total bytes being used by the video.
     * @param bytes                  The bytes downloaded so far.
     * @param licenseExpirationDate  The date this offline license will expire in milliseconds since the Unix EPOCH.
     * @param totalPlaybackDuration  The total playback duration allowed after the playback has triggered.
     */
    public OfflineVideo(final String assetId, final float progress, final int state, final long total,
                        final long bytes, final long licenseExpirationDate, final long totalPlaybackDuration) {
        // Enum state is taken from the raw code, but stateInt keeps the raw value, so an unlisted
        // code serializes back unchanged while state reads STATE_UNKNOWN.
        this.state = getStateByCode(state);

        this.assetId = assetId;
        this.licenseExpirationDate = licenseExpirationDate;
        this.totalPlaybackDuration = totalPlaybackDuration;

        // Code 3 is STATE_COMPLETED: progress is forced to 100 and bytes to total, ignoring the
        // passed progress and bytes, e.g. total 5000 gives bytes 5000.
        if (state == Download.STATE_COMPLETED) {
            this.progress = 100.0f;
            this.total = total;
            this.bytes = total;
        } else {
            this.progress = progress;
            this.total = total;
            this.bytes = bytes;
        }

        this.stateInt = state;
    }

    /**
     * Constructs an object of this class.
     * Also retrieves and parses the data in the extras bundle.
     *
     * @param download  The Download object.
     */
    public OfflineVideo(final Download download) {
        final int downloadState = download.state;
        this.assetId = download.request.id;

        // Request data holds a marshalled bundle that is rebuilt into a MediaItem so its metadata
        // extras can supply the license fields.
        MediaItem mediaItem = MediaItem.CREATOR.fromBundle(OfflineDownloadAPIImpl.unmarshallBundle(download.request.data));
        Bundle extras = mediaItem.mediaMetadata.extras;

        if(extras != null) {
            // -1 marks a value that is missing from the extras.
            this.licenseExpirationDate = extras.getLong("licenseExpirationDateMS", -1);
            this.totalPlaybackDuration = extras.getLong("totalPlaybackDuration", -1);
        } else {
            // Guarding against possible null association of bundle -> extras.
            this.licenseExpirationDate = -1;
            this.totalPlaybackDuration = -1;
        }

        // A completed download reports full progress and bytes equal to contentLength instead of
        // the tracked counters.
        if (downloadState == Download.STATE_COMPLETED) {
            this.progress = 100.0f;
            this.total = download.contentLength;
            this.bytes = download.contentLength;
        } else {
            // Percent is on a 0 to 100 scale, matching the forced 100 on completion.
            this.progress = download.getPercentDownloaded();
            this.total = download.contentLength;
            this.bytes = download.getBytesDownloaded();
        }

        this.stateInt = downloadState;
        this.state = getStateByCode(this.stateInt);
    }

    private OfflineVideoState getStateByCode(final int code) {
        return OfflineVideoState.getByCode(code);
    }

    /**
     * Generates an OfflineVideo object from the input JSON Object.
     *
     * @param objectJSON  The JSON Object.
     * @return            The OfflineVideo object.
     */
    public static OfflineVideo fromJSONObject(final JSONObject objectJSON) {
        OfflineVideo video;

        if (objectJSON != null) {
            try {
                String assetId = objectJSON.getString("assetId");
                // JSON numbers are read as double and narrowed to float.
                float progress = (float) objectJSON.getDouble("progress");
                int state = objectJSON.getInt("state");
                long total = objectJSON.getLong("total");
                long bytes = objectJSON.getLong("bytes");
                long licenseExpirationDate = objectJSON.optLong("licenseExpirationDate", -1);
                long totalPlaybackDuration = objectJSON.optLong("totalPlaybackDuration", -1);

                video = new OfflineVideo(assetId, progress, state, total, bytes, licenseExpirationDate, totalPlaybackDuration);

            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }

        return video;
    }

    /**
     * Generates a JSON Object from this OfflineVideo object.
     *
     * @return  The JSON Object.
     */
    public JSONObject toJSONObject() {
        JSONObject object;

        try {
            object = new JSONObject();
            object.put("assetId", assetId);
            object.put("progress", progress);
            object.put("bytes", bytes);
            object.put("total", total);
            object.put("state", stateInt);
            object.put("licenseExpirationDate", licenseExpirationDate);
            object.put("totalPlaybackDuration", totalPlaybackDuration);

        } catch (Exception e) {
            return null;
        }

        return object;
    }

    /**
     * Generates a list of OfflineVideo objects from an input JSON Array.
     *
     * @param arrayJSON  The JSON Array.
     * @return           The list of OfflineVideo objects from the JSON Array.
     */
    public static List<OfflineVideo> fromJSONArray(final JSONArray arrayJSON) {
        List<OfflineVideo> videos = new ArrayList<>();

        if (arrayJSON != null) {
            for (int i = 0; i < arrayJSON.length(); i++) {
                try {
                    videos.add(fromJSONObject(arrayJSON.getJSONObject(i)));
                } catch (Exception e) {
                }
            }
        }

        return videos;
    }

    /**
     * Generates a JSON Array from a list of OfflineVideo objects.
     *
     * @param videos  The list of OfflineVideo objects.
     * @return        The JSON Array from the list of OfflineVideo objects.
     */
    public static JSONArray toJSONArray(final List<OfflineVideo> videos) {
        JSONArray arrayJSON = new JSONArray();

        for (int i = 0; i < videos.size(); i++) {
            try {
                arrayJSON.put(videos.get(i).toJSONObject());
            } catch (Exception e) {
            }
        }

        return arrayJSON;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if toJSONObject returned null.
        return toJSONObject().toString();
    }
}
