package com.jalvilix.androidsdk.analytics.media;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;

import org.json.JSONObject;

/**
 * Makes the ExoPlayer MediaItem of a Playable for downloading: its id is the video's MCP id, the
 * asset id that an offline load plays, its title the video's "def_title", and a licence URL makes
 * it a Widevine item.
 */
public class MediaItemFactory {

    public static MediaItem build(Playable playable) {
        // Null for a Playable not made from video JSON; then the id falls back to the Playable's
        // own and no title is set.
        JSONObject videoJson = playable.getJalvilixVideoSessionJson();
        String mimeType = playable.getFormat().getMimeType();
        MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId(videoJson != null ? videoJson.optString("mcp_id") : playable.getID().toString())
                .setUri(playable.getCurrentPlayURL().toString())
                // No MIME type lets ExoPlayer infer the kind of stream from the URL.
                .setMimeType(mimeType.isEmpty() ? null : mimeType)
                // A title keeps the metadata, and so the licence extras that the download adds to
                // it, in the stored item: ExoPlayer stores no metadata that holds extras alone.
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(videoJson != null ? videoJson.optString("def_title") : null).build());
        // f2 is the licence URL that PlayableParser pairs with "widevine"; the first part is not
        // read, so the item is always Widevine.
        if (playable.getLicenseInformation() != null && playable.getLicenseInformation().f2 != null) {
            builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(playable.getLicenseInformation().f2)
                    .build());
        }
        return builder.build();
    }
}
