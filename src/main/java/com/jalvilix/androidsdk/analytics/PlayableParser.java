package com.jalvilix.androidsdk.analytics;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.LiveWindow;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.Duple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the Playable of a video's data, the JSON that the access URL answers for an MCP id (and
 * that VIDEO_LOAD_SUCCESS hands on as "videoJson").
 */
public class PlayableParser {

    /**
     * The Playable of the best of "urls" ("url", "format", optional "license_url"), with the
     * other URLs of that format as its backups; live when "video_type" is "2", with the DVR window
     * of "live_window" when given. Returns null when the text is not such data.
     */
    public static Playable parse(String videoData) {
        try {
            JSONObject videoJson = new JSONObject(videoData);
            JSONArray urls = videoJson.optJSONArray("urls");
            if (urls == null || urls.length() == 0) {
                return null;
            }
            // Starts from the first entry and switches only on a strictly better format, so equal
            // formats keep the earlier entry.
            JSONObject best = urls.getJSONObject(0);
            for (int i = 1; i < urls.length(); i++) {
                JSONObject candidate = urls.getJSONObject(i);
                if (Playable.comparePlayableFormats(candidate.optString("format"), best.optString("format")) > 0) {
                    best = candidate;
                }
            }
            // Any other value, an absent one included, makes a VOD Playable.
            boolean vod = !videoJson.optString("video_type").equals("2");
            Playable playable = Playable.createNew(best.optString("url"), best.optString("format"), vod,
                    JalvilixPlaybackOptions.getInstance());
            // createNew may give null; no partial Playable is returned then.
            if (playable == null) {
                return null;
            }
            // Backups keep list order; best is skipped by identity, so a repeated URL in another
            // entry is still added.
            for (int i = 0; i < urls.length(); i++) {
                JSONObject other = urls.getJSONObject(i);
                if (other != best && other.optString("format").equals(best.optString("format"))) {
                    playable.addBackupPlayURL(other.optString("url"));
                }
            }
            // The licence is read from the chosen entry only and is always tagged "widevine".
            if (best.has("license_url")) {
                playable.setLicenseInformation(new Duple<>("widevine", best.getString("license_url")));
            }
            if (videoJson.optJSONObject("live_window") != null) {
                playable.setRSTV(new LiveWindow(videoJson.getJSONObject("live_window")));
            }
            // A missing update_url gives "", never null.
            playable.setUpdateUrl(videoJson.optString("update_url", ""));
            playable.setJalvilixVideoSessionJson(videoJson);
            playable.getExtraInfo().putString("upload_id", videoJson.optString("upload_id"));
            return playable;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
