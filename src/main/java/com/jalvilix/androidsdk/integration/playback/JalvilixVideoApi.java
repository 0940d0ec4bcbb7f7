package com.jalvilix.androidsdk.integration.playback;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.analytics.conviva.SessionData;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;
import com.jalvilix.androidsdk.integration.api.VideoAPI;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlayerSession;
import com.jalvilix.androidsdk.player.AnalyticsController;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixErrorData;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixVideoApi extends VideoAPI {
    private static final String TAG = JalvilixSDK.class.getSimpleName();
    private JalvilixGlobals.VideoType currentVideoType = null;
    private PlayerSession videoSession = null;     // Handle a video or ad player session.
    private final PlaybackManager integration;

    public JalvilixVideoApi(PlaybackManager playbackManager) {
        integration = playbackManager;
    }

    /**
     * Retrieves the current video player type
     * @return currentVideoType null or VideoType set on call to load()
     */
    @Override
    public JalvilixGlobals.VideoType getCurrentPlayingVideoType() {
        return currentVideoType;
    }

    /**
     * Retrieves the current video player session
     * @return videoSession null or PlayerSession
     */
    @Override
    public PlayerSession getVideoSession() {
        return videoSession;
    }

    /**
     * Initialize the video player layer.  Call must be made prior to any other video layer operation.
     * @param context Android Context
     * @param playerUI ui for the video to be rendered into.
     * @return boolean success or fail.
     */
    @Override
    public boolean initPlayer(Context context, JalvilixPlayerUI playerUI) {
        AnvtLog.d(TAG, "JalvilixSDK::initPlayer:");
        if (context == null || playerUI == null) {
            AnvtLog.e(TAG, "Player initialization failed. Do not pass null parameters");
            return false;
        }
        integration.ui = playerUI;
        // A session of an earlier initPlayer is taken out of both listener lists and closed.
        if (videoSession != null) {
            integration.playbackListeners.remove(videoSession);
            integration.eventListeners.remove(videoSession);
            videoSession.close();
        }
        videoSession = new PlayerSession(context, integration.ui);
        AnvtLog.setPlayer(videoSession);
        // The session is inserted at index 0 of both listener lists, so it sees each playback and
        // app event before any listener registered earlier.
        integration.playbackListeners.add(0, videoSession);  // first listener to get notified
        integration.eventListeners.add(0, videoSession);  // first listener to get notified
        // A failure inside initialize() is logged. Setup continues, and the method returns false.
        boolean initialized = true;
        try {
            videoSession.initialize();
        } catch (Throwable t) {
            AnvtLog.e(TAG, t.getMessage());
            initialized = false;
        }
        //hide and disable the ad fullscreen btn by default.
        playerUI.player.setAdFullScreenButtonVisibility(View.GONE);
        playerUI.player.setAdFullScreenButtonEnabled(false);

        //reset overlay button icons to use default icons
        integration.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PLAY, null);
        integration.ui.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PAUSE, null);

        //show fullscreen btn by default again on player initialization.
        integration.ui.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.VISIBLE);
        integration.analytics.attachPlayer(playerUI);

        // let other modules know we have initialized the Player
        AnalyticsController analyticsController = null;
        // The analytics module is optional. A lookup failure is swallowed and simply leaves
        // analytics without the player UI.
        try {
            analyticsController = (AnalyticsController) integration.analytics.findPlugin(AnalyticsController.class.getName());
        } catch (Exception e) {
        }

        if ( analyticsController != null ) {
            analyticsController.setPlayerUI(integration.ui);
        }

        // Other modules are notified only after the UI, session and listeners are all wired up, so
        // handlers can rely on them being in place.
        integration.onPlayerInitialized();
        return initialized;
    }

    /*
     * Interface for List and set Caption within Video API.
     * ********************************************************************************
     */

    /**
     * Retrieves the list of available languages for captions. These will only be available if the asset has captions
     * @return String[] null or the list of language codes like en, de, etc
     */
    @Override
    public String[] getCaptionsLanguageList() {
        AnvtLog.d(TAG, "JalvilixSDK::getCaptionsLanguageList:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return null;
        }

        return videoSession.getCaptionsLanguageList();
    }

    /**
     * Sets the captions language
     * @param languageCode valid options will depend upon caption retrieval via getCaptionsLanguageList()
     * @return boolean true or false
     */
    @Override
    public boolean setCaptionsLanguage(String languageCode) {
        AnvtLog.d(TAG, "JalvilixSDK::setCaptionLanguage: " + languageCode);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.setCaptionsLanguage(languageCode);
    }

    /*
     * Get status of player controls.
     * ********************************************************************************
     */

    /**
     * Interface to get video player status.
     * @return JSONObject or null containing the status of the player controls.
     * Only available after player has successfully been initialized.
     */
    @Override
    public JSONObject getStatus() {
        AnvtLog.d(TAG, "JalvilixSDK::getStatus:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return null;
        }

        return videoSession.getStatus();
    }

    /*
     * Video Player Interface
     * All Video Player functions fail if initPlayer has not yet been called.
     * ********************************************************************************
     */

    /**
     * Converts a content time value to stream time
     * @param contentTime value to query for
     * @return stream time for the given content time value, or -1 if the player is not initialized
     */
    @Override
    public double getStreamTimeFromContentTime(double contentTime) {
        AnvtLog.d(TAG, "JalvilixSDK::getStreamTimeFromContentTime:" + contentTime);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return -1;
        }

        return videoSession.getStreamTimeFromContentTime(contentTime);
    }

    /**
     * Interface to get video player volume.
     * @return float -1 if the player is not initialized, else the player volume
     */
    @Override
    public float getVolume() {
        AnvtLog.d(TAG, "JalvilixSDK::getVolume:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return -1;
        }

        return videoSession.getVolume();
    }

    /**
     * Interface to video ui to seek to live position.
     */
    @Override
    public boolean goLive() {
        AnvtLog.d(TAG, "JalvilixSDK::goLive:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.goLive();
    }

    /**
     * Load media of given video type with playback options set to JalvilixPlaybackOptions.getInstance().
     * @param videoId MCP id or video URL.
     * @param videoType Enum used to determine load path.
     * @return boolean true or false on status.
     */
    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType videoType) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + videoType);
        return load(videoId, videoType, JalvilixPlaybackOptions.getInstance(), false, null);
    }

    /**
     * Load media of given video type with playback options set to JalvilixPlaybackOptions.getInstance().
     * @param videoId MCP id or video URL.
     * @param videoType Enum used to determine load path.
     * @param videoToken string token for restricted assets
     * @return boolean true or false on status.
     */
    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType videoType, String videoToken) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + videoType + " | " + (videoToken != null ? "***" : "null"));
        return load(videoId, videoType, JalvilixPlaybackOptions.getInstance(), false, videoToken);
    }

    /**
     * Load media of given video type with the given playback options.
     * @param videoId MCP id or video URL.
     * @param videoType Enum used to determine load path.
     * @param playbackOptions JalvilixPlaybackOptions used by load instance.
     * @return boolean true or false on status.
     */
    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + videoType);
        // Passing explicit options turns off the default-options flag on the shared integration.
        // None of the load() overloads shown ever set it back to true.
        integration.useDefaultPlaybackOptions = false;
        return load(videoId, videoType, playbackOptions, false, null);
    }

    /**
     * Load media of given video type with the given playback options.
     * @param videoId MCP id or video URL.
     * @param videoType Enum used to determine load path.
     * @param playbackOptions JalvilixPlaybackOptions used by load instance.
     * @param videoToken string token for restricted assets
     * @return boolean true or false on status.
     */
    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions, String videoToken) {
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + videoType);
        integration.useDefaultPlaybackOptions = false;
        return load(videoId, videoType, playbackOptions, false, videoToken);
    }

    /**
     * Initiate video load operation.
     * @param videoId MCP id or video URL.
     * @param videoType Enum used to determine load path.
     * @param playbackOptions JalvilixPlaybackOptions used by load instance.
     * @param isFailover boolean flag value indicating if video load is for a Live fail over use case.
     * @param videoToken string token for restricted assets.
     * @return boolean value on call status.
     */
    @Override
    public boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions, boolean isFailover, String videoToken) {
        // The asset id is recorded before any check, so even a rejected call (null id or
        // uninitialized player) changes the id used in error reports. The load start time is also
        // stamped before validation.
        JalvilixErrorData.assetId = videoId;
        AnvtLog.d(TAG, "JalvilixSDK::load() " + videoId + " | " + videoType + " | failover:" + isFailover + " | token:" + (videoToken != null ? "***" : "null"));
        integration.loadStartTime = System.currentTimeMillis();

        if (videoId == null || videoId.isEmpty()) {
            AnvtLog.e(TAG, "Please don't set video to null.");
            return false;
        }

        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // notify events to user
        integration.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);

        // reset the playback options
        updatePlaybackOptions(playbackOptions);

        // Call STOP to reset data from previous asset
        integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.STOP, null, playbackOptions);

        // Display final SDK Config and Playback options used in load
        try {
            AnvtLog.d(TAG, "JalvilixSDK::load() JalvilixConfig: " + JalvilixConfig.toJSON().toString(1));
            AnvtLog.d(TAG, "JalvilixSDK::load() JalvilixPlaybackOptions: " + playbackOptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("mcpId", videoId);
        // An empty token is treated the same as no token, so the "videoToken" key is left out of
        // the bundle.
        if (videoToken != null && videoToken.length() > 0) {
            bundle.putString("videoToken", videoToken);
        }
        bundle.putBoolean("isFailover", isFailover);

        if (videoType == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP) {
            // Only the MCP path requests a PAL nonce, and it is sent before PLAY_MCP so the nonce
            // exists when that load starts. A missing or failing analytics module is logged and
            // skipped, so the load still goes ahead without a nonce.
            try {
                AnalyticsController controller = (AnalyticsController) integration.analytics.findPlugin(AnalyticsController.class.getName());
                if (controller != null && controller.isPalEnabled()) {
                    integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.PAL_GENERATE_NONCE, bundle, playbackOptions);
                }
            } catch (Exception e) {
                AnvtLog.d(TAG, "JalvilixSDK::load() Analytics Manager is not available");
            }
            integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.PLAY_MCP, bundle, playbackOptions);
            // The type is recorded only after the play event has been dispatched, and only for the
            // MCP, MCP direct and URL paths.
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_MCP;
        } else if (videoType == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_OFFLINE) {
            integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.PLAY_MCP_OFFLINE, bundle, playbackOptions);
        } else if (videoType == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT) {
            integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.PLAY_MCP_DIRECT, bundle, playbackOptions);
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT;
        } else if (videoType == JalvilixGlobals.VideoType.VIDEO_TYPE_URL) {
            // Direct Urls reset the assetId for logging purposes.
            JalvilixErrorData.assetId = "NA";
            integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.PLAY_URL, bundle, playbackOptions);
            currentVideoType = JalvilixGlobals.VideoType.VIDEO_TYPE_URL;
        }

        // This event is published for every accepted load, including a video type that matched
        // none of the branches above.
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.LOAD_REQUESTED, bundle);

        return true;
    }

    /**
     * Mutes the video sound.
     * @return boolean status on call.
     */
    @Override
    public boolean mute() {
        AnvtLog.d(TAG, "JalvilixSDK::mute:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.mute();
    }

    /**
     * Pauses the video.
     * @return boolean true or false on status of pause call.
     */
    @Override
    public boolean pause() {
        AnvtLog.d(TAG, "JalvilixSDK::pause:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.pause();
    }

    /**
     * Resumes video play if paused.
     * @return boolean true or false on status.
     */
    @Override
    public boolean resume() {
        AnvtLog.d(TAG, "JalvilixSDK::resume:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.resume();
    }

    /**
     * Seek stream in percentage units
     * @param position int position value as %; values above 100 are treated as 98.
     * @return true or false based on call status
     */
    @Override
    public boolean seek(int position) {
        AnvtLog.d(TAG, "JalvilixSDK::seek: " + position);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // Only values above 100 are clamped, and they become 98 rather than 100; for example 150
        // seeks to 98%. Negative values are passed through unchanged.
        position = (position > 100) ? 98 : position;

        return videoSession.seekToPercent(position);
    }

    /**
     * Seek VOD stream in seconds
     * @param seek float seek value in seconds ( 0.xx format)
     * @return boolean result based on call status
     */
    @Override
    public boolean seek(float seek) {
        AnvtLog.d(TAG, "JalvilixSDK::seekVideo: " + seek);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // Seconds are converted to milliseconds and truncated toward zero, so 12.3456 seconds
        // becomes 12345 ms.
        return videoSession.seekToPosition((long)(seek * 1000));
    }

    /**
     * Seek to absolute position; Live streams only.
     * @param seek long seek value in milliseconds in epoch ms timestamp format.
     * @return boolean true or false on call success
     */
    @Override
    public boolean seek(long seek) {
        AnvtLog.d(TAG, "JalvilixSDK::seekVideo: " + seek);
        if (videoSession == null || videoSession.getCurrentPlayable() == null) {
            AnvtLog.e(TAG, "Player is not initialized or no current playable");
            return false;
        }

        // Absolute epoch timestamps only have meaning on a live stream, so a VOD playable is
        // rejected before any seek is attempted.
        if (videoSession.getCurrentPlayable().isVod() ) {
            AnvtLog.e(TAG, "This seek() is exclusive to Live. Abandoning seek operation.");
            return false;
        }

        return videoSession.seekToTimestamp(seek);
    }

    /**
     * Sets the volume level
     * @param volume float 0 (mute) to 1 (full volume).
     * @return boolean status.
     */
    @Override
    public boolean setVolume(float volume) {
        AnvtLog.d(TAG, "JalvilixSDK::setVolume: " + volume);
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.setVolume(volume);
    }

    /**
     * Stops the video.
     * @return boolean true, or false if the player is not initialized.
     */
    @Override
    public boolean stop() {
        AnvtLog.d(TAG, "JalvilixSDK::stop: ");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // Unlike load(), this stop passes null options as well as a null bundle.
        integration.handlePlaybackEvent(PlaybackEvents.PlaybackEvent.STOP, null, null);

        return true;
    }

    /**
     * Unmutes the video sound.
     * @return boolean status on call.
     */
    @Override
    public boolean unmute() {
        AnvtLog.d(TAG, "JalvilixSDK::unmute: ");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.unmute();
    }

    /**
     * Call to trigger an update to the Playable SSAI session.
     * @return boolean true or false on call status
     */
    @Override
    public boolean updateSsaiSession() {
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }
        Playable currentPlayable = videoSession.getCurrentPlayable();
        String sessionId = videoSession.getSessionId();
        // This assumes getUpdateUrl() never returns null. An empty update URL means the playable
        // has no SSAI session to update.
        if (currentPlayable == null || currentPlayable.getUpdateUrl().isEmpty() || sessionId == null) {
            AnvtLog.e(TAG, "SSAI session cannot be updated unless a playback session is in progress.");
            return false;
        }

        // The placeholder is replaced by the current session id, and the analytics session data is
        // posted as the JSON body. The return value reports that the request was issued, not that
        // the server accepted it.
        String updateUrl = currentPlayable.getUpdateUrl().replace("{{DCS_SESSION_ID}}", sessionId);
        JalvilixNetwork.wpostString(updateUrl, SessionData.toJson().toString(), "application/json");

        return true;
    }

    /**
     * Updates the playback options customData and chromecastUserData values.
     * @param playbackOptions JalvilixPlaybackOptions with custom data JSON.
     * @return boolean status on call.
     */
    @Override
    public boolean updatePlaybackOptions(JalvilixPlaybackOptions playbackOptions) {
        AnvtLog.d(TAG, "JalvilixSDK::updatePlaybackOptions: " + playbackOptions);

        if (playbackOptions == null) {
            AnvtLog.e(TAG, "Please don't set JalvilixPlaybackOptions to null.");
            return false;
        }
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        // Each data block is forwarded only when it is set, so a null field leaves the value
        // already held by the player unchanged.
        if (playbackOptions.customData != null) {
            Bundle bundle = new Bundle();
            bundle.putString("userData", playbackOptions.customData.toString());
            integration.sendPlayerEvent(SdkInfo.PlayerEvent.EVENT_USER_DATA, bundle);
        }

        if (playbackOptions.chromecastUserData != null) {
            Bundle bundle = new Bundle();
            bundle.putString("chromecastUserData", playbackOptions.chromecastUserData.toString());
            integration.sendPlayerEvent(SdkInfo.PlayerEvent.EVENT_CHROMECAST_USER_DATA, bundle);
        }

        return true;
    }

    /**
     * To trigger program metadata flow using metadata given by the integrator.
     * This SDK method is for use with Live streams only.
     * @param metaDataJsonString metadata passed on with the NEW_PROGRAM_METADATA event
     * @return boolean true or false on call status.
     */
    @Override
    public boolean newProgramMetadataAvailable(String metaDataJsonString) {
        AnvtLog.d(TAG, "JalvilixSDK::newProgramMetadataAvailable: " + metaDataJsonString);
        Playable currentPlayable = null;
        // The null player case is handled by catching the exception rather than by checking
        // videoSession first; both an uninitialized player and a missing playable end in a false
        // return.
        try {
            currentPlayable = videoSession.getCurrentPlayable();
        } catch (NullPointerException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "Error trying to find content playable");
            return false;
        }
        // Program metadata is only published for live content, so VOD content and the no-playable
        // case both return false without publishing anything.
        if (currentPlayable == null || currentPlayable.isVod()) {
            AnvtLog.e(TAG, "Triggering Program Metadata flow is for Live stream only.");
            return false;
        }
        Bundle bundle = new Bundle();
        bundle.putString("metaDataString", metaDataJsonString);
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "External metadata: " + metaDataJsonString, bundle);
        return true;
    }

    /**
     * Set playback rate to a value from 0.5 to 2.0; other values throw IndexOutOfBoundsException
     */
    @Override
    public void setPlaybackRate(float speed) throws IndexOutOfBoundsException {
        AnvtLog.d(TAG, "JalvilixSDK::setPlaybackRate:");
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return;
        }

        // The range is inclusive, so 0.5 and 2.0 are accepted. The range check runs only after the
        // initialization check, so an uninitialized player returns silently even for an
        // out-of-range speed.
        if ( speed < 0.5F || speed > 2) {
            throw new IndexOutOfBoundsException(String.format("Incorrect speed value: %.1f. Speed should be in range from %.1f to %.1f.", speed, 0.5F, 2.0F));
        }

        videoSession.setPlaybackRate(speed);
    }

    /**
     * Get current playback rate
     */
    @Override
    public float getPlaybackRate() {
        // A result of -1 means the player is not initialized; it is never a real rate.
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return -1;
        }

        return videoSession.getPlaybackRate();
    }

    /**
     * Skip ad
     */
    @Override
    public boolean skipAd() {
        if (videoSession == null) {
            AnvtLog.e(TAG, "Player is not initialized");
            return false;
        }

        return videoSession.skipAd();
    }
}
