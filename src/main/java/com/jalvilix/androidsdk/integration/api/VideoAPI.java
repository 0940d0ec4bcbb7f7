/*
 * Declares, as abstract methods only, the video calls the SDK offers: player set-up with a context
 * and a JalvilixPlayerUI, loading by id and type, transport, volume and rate controls, caption
 * language, status and time conversion. It holds no state; each implementation decides what its
 * boolean results mean.
 */
package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlayerSession;

import org.json.JSONObject;

/**
 * The SDK's video API: player set-up, loads, controls, captions and status.
 */
public abstract class VideoAPI {
    public abstract JalvilixGlobals.VideoType getCurrentPlayingVideoType();

    public abstract PlayerSession getVideoSession();

    public abstract boolean initPlayer(Context context, JalvilixPlayerUI playerUI);

    public abstract String[] getCaptionsLanguageList();

    public abstract boolean setCaptionsLanguage(String languageCode);

    public abstract JSONObject getStatus();

    public abstract double getStreamTimeFromContentTime(double contentTime);

    public abstract float getVolume();

    public abstract boolean goLive();

    /**
     * The five load overloads add, in turn, a video token, playback options, both, and a failover
     * flag; the shortest takes only the id and its type.
     */
    public abstract boolean load(String videoId, JalvilixGlobals.VideoType videoType);

    public abstract boolean load(String videoId, JalvilixGlobals.VideoType videoType, String videoToken);

    public abstract boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions);

    public abstract boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions, String videoToken);

    public abstract boolean load(String videoId, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions playbackOptions, boolean isFailover, String videoToken);

    public abstract boolean mute();

    public abstract boolean pause();

    public abstract boolean resume();

    /**
     * The seek overloads differ only in argument type, so Java picks by the argument: seek(5)
     * calls the int version, seek(5f) the float one and seek(5L) the long one.
     */
    public abstract boolean seek(int position);

    public abstract boolean seek(float seek);

    public abstract boolean seek(long seek);

    public abstract boolean setVolume(float volume);

    public abstract boolean stop();

    public abstract boolean unmute();

    public abstract boolean updateSsaiSession();

    public abstract boolean updatePlaybackOptions(JalvilixPlaybackOptions playbackOptions);

    public abstract boolean newProgramMetadataAvailable(String metaDataJsonString);

    /**
     * IndexOutOfBoundsException is unchecked, so declaring it only tells callers that an
     * implementation may throw it.
     */
    public abstract void setPlaybackRate(float speed) throws IndexOutOfBoundsException;

    public abstract float getPlaybackRate();

    public abstract boolean skipAd();
}
