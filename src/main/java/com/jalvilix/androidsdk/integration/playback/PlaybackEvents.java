package com.jalvilix.androidsdk.integration.playback;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.playlist.Playable;

/**
 * The requests that the SDK's API hands to the PlaybackManager, and the listener (the player
 * session) that carries them out.
 */
public class PlaybackEvents {

    /**
     * STOP, PAL_GENERATE_NONCE and JALVILIX_GET_MCP_FEED come with a null playable; listeners must
     * not dereference it for them.
     */
    public enum PlaybackEvent {
        STOP,
        PAL_GENERATE_NONCE,
        PLAY_MCP,
        PLAY_MCP_OFFLINE,
        PLAY_MCP_DIRECT,
        PLAY_URL,
        JALVILIX_GET_MCP_FEED
    }

    public interface PlaybackListener {
        /**
         * Carries out a playback event. For PLAY_MCP, PLAY_MCP_DIRECT and PLAY_URL, playable is the
         * media to play, made by the PlaybackManager; PLAY_MCP_OFFLINE gives the downloaded asset's
         * id as "mcpId" of the bundle and no playable; for the other events it is null.
         *
         * @return true when the event was handled.
         */
        boolean onPlaybackEvent(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options, Playable playable);
    }
}
