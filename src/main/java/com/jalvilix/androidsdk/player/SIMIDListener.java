package com.jalvilix.androidsdk.player;

/**
 * What a SIMID creative asks of the player. The boolean results resolve (true) or reject (false)
 * the creative's request.
 */
public interface SIMIDListener {
    boolean pausePlayback();

    boolean resumePlayback();

    boolean stopAd();

    boolean skipAd();

    /**
     * The volume and the mute state arrive together. Returning true accepts the change the
     * creative asked for.
     */
    boolean changeVolume(float volume, boolean muted);

    void onFatalError(long errorCode, String message);
}
