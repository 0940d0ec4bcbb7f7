package com.jalvilix.androidsdk.integration;

import org.json.JSONObject;

/**
 * Options of one load: how the video starts, and the app's custom data (handed to analytics) and
 * Chromecast user data. getInstance() gives fresh defaults on each call.
 */
public class JalvilixPlaybackOptions {

    /**
     * How the video starts: muted or not, playing at once or waiting for resume(), and, for live,
     * the event to start from ("now" is the live edge).
     */
    public static class VideoInfo {
        public boolean isMute = false;
        public boolean autoplay = true;
        /**
         * null leaves the start point to the player.
         */
        public String startFromEventId = null;

        @Override
        public String toString() {
            return "{isMute=" + isMute + ", autoplay=" + autoplay + ", startFromEventId=" + startFromEventId + "}";
        }
    }

    public VideoInfo videoInfo = new VideoInfo();
    /**
     * null means no custom data.
     */
    public JSONObject customData = null;
    public JSONObject chromecastUserData = null;
    private boolean restarting = false;

    public static JalvilixPlaybackOptions getInstance() {
        return new JalvilixPlaybackOptions();
    }

    /**
     * True when these options reload a video session that the player restarted.
     */
    public boolean isRestarting() {
        // handlePlaybackEvent clears this flag and only a session restart sets it. Options kept
        // from an earlier load therefore lose the flag when passed in again.
        return restarting;
    }

    void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    @Override
    public String toString() {
        return "JalvilixPlaybackOptions{videoInfo=" + videoInfo + ", customData=" + customData
                + ", chromecastUserData=" + chromecastUserData + ", restarting=" + restarting + "}";
    }
}
