/*
 * Gives reporting plugins default versions of the AnalyticsPlugin callbacks, so a subclass
 * overrides only the ones it needs. onEvent forwards each SdkInfo player event to onPlayerEvent
 * and returns its answer, onVideoEvent returns false for every video event, and release runs the
 * onPlayerClosed hook. The class keeps no state of its own.
 */
package com.jalvilix.androidsdk.analytics2;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

/**
 * Base of the reporting plugins: player events arrive at onPlayerEvent, and releasing the plugin
 * tells it that the player has closed.
 */
public abstract class BaseEventHandler implements AnalyticsPlugin {

    /**
     * Session changes that ConvivaManager reports to Conviva.
     */
    public enum ConvivaEvent {
        CONVIVA_SESSION_START,
        CONVIVA_SESSION_END,
        CONVIVA_SESSION_ERROR,
        CONVIVA_AD_SESSION_ERROR,
        CONVIVA_PLAYER_SEEK_START,
        CONVIVA_PLAYER_SEEK_END,
        CONVIVA_PLAYER_PLAYING,
        CONVIVA_PLAYER_PAUSED,
        CONVIVA_BUFFERING_START,
        CONVIVA_BITRATE_UPDATE,
        CONVIVA_AD_POD_START,
        CONVIVA_AD_LOAD,
        CONVIVA_AD_START,
        CONVIVA_AD_END,
        CONVIVA_AD_SKIPPED,
        CONVIVA_AD_POD_END
    }

    public enum PlaybackState {
        PLAYBACK_STATE_STOP,
        PLAYBACK_STATE_PLAYING,
        PLAYBACK_STATE_PAUSED,
        PLAYBACK_STATE_BUFFERING,
        PLAYBACK_STATE_AD_IN_PROGRESS
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle b) {
        return onPlayerEvent(event, b);
    }

    public boolean onPlayerEvent(SdkInfo.PlayerEvent event, Bundle b) {
        // False by default, and onEvent passes that back for any event a subclass leaves
        // unhandled.
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle b) {
        return false;
    }

    @Override
    public void release() {
        onPlayerClosed();
    }

    public void onPlayerClosed() {
    }

    /**
     * Nothing in this class calls onBackground or onForeground, so they run only when other code
     * invokes them.
     */
    public void onBackground() {
    }

    public void onForeground() {
    }
}
