package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

/**
 * The SDK's public enums and the listener interfaces through which an app receives its events.
 */
public class JalvilixGlobals {

    /**
     * How load() finds the media: an MCP id whose video data is asked from the access URL (with a
     * PAL nonce first when PAL is on), an offline download, an MCP id asked directly, or a plain
     * media URL.
     */
    public enum VideoType {
        VIDEO_TYPE_MCP,
        VIDEO_TYPE_MCP_OFFLINE,
        VIDEO_TYPE_MCP_DIRECT,
        VIDEO_TYPE_URL
    }

    /**
     * Data events: video data, ads, program metadata and offline downloads.
     */
    public enum DataEvent {
        VIDEO_LOAD_STARTED,
        VIDEO_LOAD_SUCCESS,
        /**
         * The bundle from PlaybackManager holds mcpId, playURL and streamUrl (the same URL),
         * isFailover and isRestarting. MCP loads add videoJson.
         */
        VIDEO_LOAD_FAILURE,
        /**
         * The bundle from PlaybackManager holds mcpId and message.
         */
        AD_LOADED,
        AD_FAILURE,
        NEW_PROGRAM_WILL_START,
        NEW_PROGRAM_METADATA,
        OFFLINE_VIDEO_DOWNLOAD_EVENT,
        OFFLINE_VIDEO_DOWNLOAD_FAILED,
        OFFLINE_VIDEO_DOWNLOAD_REMOVED,
        // The answer to JalvilixAPI.getMCPFeed, one per URL.
        MCP_FEED_RECEIVED
    }

    /**
     * Video events: player state, stream info (ad pods, ads, content), IMA ads, the video view and
     * Chromecast.
     */
    public enum VideoEvent {
        VIDEO_PREPARED,
        VIDEO_STARTED,
        VIDEO_PAUSED,
        VIDEO_RESUMED,
        VIDEO_ENDED,
        VIDEO_PLAYHEAD,
        VIDEO_MUTED,
        VIDEO_UNMUTED,
        VIDEO_VOLUME_CHANGED,
        VIDEO_BUFFERING_STARTED,
        VIDEO_BUFFERING_COMPLETED,
        VIDEO_BITRATE_CHANGED,
        VIDEO_PLAYBACK_ERROR,
        VIDEO_WVTT_CC_AVAILABLE,
        VIDEO_PLAYLIST_COMPLETED,
        REQUEST_SESSION_RESTART,

        STREAMINFO_ADPOD_LIST,
        STREAMINFO_ADPOD_STARTED,
        STREAMINFO_AD_STARTED,
        STREAMINFO_AD_SKIPPED,
        STREAMINFO_CONTENT_STARTED,

        IMA_AD_BREAK_READY,
        IMA_AD_BREAK_STARTED,
        IMA_AD_BREAK_ENDED,
        IMA_AD_PERIOD_STARTED,
        IMA_AD_PERIOD_ENDED,
        IMA_AD_BUFFERING,
        IMA_AD_PROGRESS,
        IMA_AD_SKIPPED,
        IMA_AD_TAPPED,

        VIDEOVIEW_TABBED,
        VIDEOVIEW_SIZE_CHANGED,
        VIDEOVIEW_FULLSCREEN_ON_REQUESTED,
        VIDEOVIEW_FULLSCREEN_OFF_REQUESTED,

        CHROMECAST_CONNECTED,
        CHROMECAST_DISCONNECTED,
        CHROMECAST_DEVICE_SESSION_ESTABLISHED,
        CHROMECAST_CUSTOM_DATA_RECEIVED
    }

    /**
     * Receives data events. The result is defined by each implementer.
     */
    public interface JalvilixDataEventListener {
        /**
         * PlaybackManager never passes a null bundle and ignores the result.
         */
        boolean onDataEvent(DataEvent event, String message, Bundle bundle);
    }

    /**
     * Receives video events. The result is defined by each implementer.
     */
    public interface JalvilixVideoEventListener {
        /**
         * PlaybackManager never passes a null bundle and ignores the result.
         */
        boolean onVideoEvent(VideoEvent event, Bundle bundle);
    }
}
