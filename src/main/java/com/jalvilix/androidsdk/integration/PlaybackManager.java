/*
 * Sits between the public API and the player: events go out to the player session, the app's
 * listeners and analytics, and playback requests go to the registered playback listeners. A
 * PLAY_URL request becomes a Playable at once, while PLAY_MCP and PLAY_MCP_DIRECT fetch signed
 * video data on one background thread and come back to the main thread before the player sees the
 * result. Each play request and what it loaded are remembered, so a REQUEST_RESTART_VIDEO_SESSION
 * event can replay the last load. close() shuts everything down once, after which playback
 * requests are ignored.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.analytics.AnalyticsManager;
import com.jalvilix.androidsdk.analytics.PlayableParser;
import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.playback.JalvilixVideoApi;
import com.jalvilix.androidsdk.integration.playback.PlaybackEvents;
import com.jalvilix.androidsdk.integration.playback.PlaybackEvents.PlaybackEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlayerSession;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the SDK behind its API: hands events to the app's listeners, the analytics plugins and the
 * player session, and turns the PLAY_* requests into a Playable for the player (an MCP id: its
 * video data asked from the config's access URL; a URL: played as it is).
 */
public class PlaybackManager {
    private static final String TAG = "PlaybackManager";
    /**
     * Passed twice to wgetText for the video data request, and once to each asyncWget call for MCP
     * feeds.
     */
    private static final int VIDEO_DATA_TIMEOUT_MS = 10000;

    public JalvilixPlayerUI ui;
    /**
     * Copy-on-write lists, so listeners can be added or removed while an event is being delivered
     * without disturbing the loop; close() empties both.
     */
    public final List<PlaybackEvents.PlaybackListener> playbackListeners = new CopyOnWriteArrayList<>();
    public final List<SdkInfo.EventListener> eventListeners = new CopyOnWriteArrayList<>();
    public final AnalyticsManager analytics;
    public final JalvilixVideoApi video;
    public boolean useDefaultPlaybackOptions = true;
    public long loadStartTime;

    private final JalvilixSDK sdk;
    /**
     * A single thread, so video data requests run one at a time in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JalvilixGlobals.JalvilixDataEventListener dataListener;
    private JalvilixGlobals.JalvilixVideoEventListener videoListener;
    // The last play request and what it loaded, played again when the player asks for its
    // session to restart (the player keeps its resume position in the Playable).
    private PlaybackEvent lastPlayEvent;
    private Bundle lastPlayBundle;
    private JalvilixPlaybackOptions lastPlayOptions;
    private Playable lastPlayable;
    private Bundle lastLoadBundle;
    /**
     * Volatile because playMcp reads it on the executor thread while close() sets it on another
     * thread.
     */
    private volatile boolean closed = false;

    PlaybackManager(Context context, JalvilixSDK sdk) {
        this.sdk = sdk;
        analytics = new AnalyticsManager(context);
        // Added first, so analytics sees every internal event before any listener registered
        // later.
        eventListeners.add(analytics);
        video = new JalvilixVideoApi(this);
    }

    void setListeners(JalvilixGlobals.JalvilixDataEventListener dataListener, JalvilixGlobals.JalvilixVideoEventListener videoListener) {
        this.dataListener = dataListener;
        this.videoListener = videoListener;
    }

    /**
     * The player UI and session are in place: the SDK gives out the UI and analytics starts.
     */
    public void onPlayerInitialized() {
        // Only at this point does the SDK's ui field get the player UI.
        sdk.ui = ui;
        analytics.start();
    }

    public void publishDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        // A null bundle becomes an empty one, so neither the app nor analytics ever receives null;
        // the app listener's answer is not used.
        Bundle b = bundle != null ? bundle : new Bundle();
        AnvtLog.d(TAG, "DataEvent " + event + ": " + message);
        if (dataListener != null) {
            dataListener.onDataEvent(event, message, b);
        }
        analytics.onDataEvent(event, message, b);
    }

    /**
     * Hands a video event to the player session first, then the app and analytics.
     */
    public void publishVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        Bundle b = bundle != null ? bundle : new Bundle();
        PlayerSession session = video.getVideoSession();
        if (session != null) {
            session.onVideoEvent(event, b);
        }
        if (videoListener != null) {
            videoListener.onVideoEvent(event, b);
        }
        analytics.onVideoEvent(event, b);
    }

    /**
     * Hands an internal event to the event listeners, the player session first.
     */
    public void sendPlayerEvent(SdkInfo.PlayerEvent event, Bundle bundle) {
        Bundle b = bundle != null ? bundle : new Bundle();
        // Every listener, analytics included, sees the event before any restart is started for it.
        for (SdkInfo.EventListener listener : eventListeners) {
            listener.onEvent(event, b);
        }
        // A restart needs something to replay: a Playable from a finished URL or MCP load, or an
        // offline play, which never records a Playable. After close() nothing restarts.
        if (event == SdkInfo.PlayerEvent.REQUEST_RESTART_VIDEO_SESSION && !closed
                && (lastPlayable != null || lastPlayEvent == PlaybackEvent.PLAY_MCP_OFFLINE)) {
            restart();
        }
    }

    /**
     * Plays the last load again as a restart: VIDEO_LOAD_SUCCESS says isRestarting, and the
     * options tell the player so.
     */
    private void restart() {
        // The remembered options object itself is marked, so the player sees isRestarting on the
        // same options as the first load; with no stored options, fresh defaults are used.
        JalvilixPlaybackOptions options = lastPlayOptions != null ? lastPlayOptions : JalvilixPlaybackOptions.getInstance();
        options.setRestarting(true);
        // Offline plays keep no load bundle, so they restart without a VIDEO_LOAD_SUCCESS.
        if (lastLoadBundle != null) {
            // Copied so that the remembered bundle keeps its original isRestarting value.
            Bundle b = new Bundle(lastLoadBundle);
            b.putBoolean("isRestarting", true);
            publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "Video session restarted.", b);
        }
        // The stored Playable is handed over again without asking for new video data, and nothing
        // is remembered anew.
        dispatch(lastPlayEvent, lastPlayBundle, options, lastPlayable);
    }

    /**
     * Carries out a playback event: PLAY_* make the Playable and hand it to the player session;
     * the others go to the playback listeners as they are.
     */
    public void handlePlaybackEvent(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options) {
        AnvtLog.d(TAG, "handlePlaybackEvent " + event);
        if (closed) {
            return;
        }
        if (options != null) {
            // A request arriving here is never a restart, so a flag left by restart() on these
            // options is cleared.
            options.setRestarting(false);
        }
        switch (event) {
            case PLAY_MCP:
            case PLAY_MCP_DIRECT:
            case PLAY_URL:
                // Clears the previous Playable at once, so a restart asked for before this load
                // finishes replays nothing instead of the old video.
                rememberPlay(event, bundle, options, null, null);
                if (event == PlaybackEvent.PLAY_URL) {
                    playUrl(event, bundle, options);
                } else {
                    // MCP requests need a network round trip, so they leave the calling thread;
                    // the result comes back on the main thread.
                    executor.execute(() -> playMcp(event, bundle, options));
                }
                break;
            case PLAY_MCP_OFFLINE:
                rememberPlay(event, bundle, options, null, null);
                // Offline plays reach the listeners with a null Playable and without any load
                // event from this class.
                dispatch(event, bundle, options, null);
                break;
            default:
                dispatch(event, bundle, options, null);
                break;
        }
    }

    /**
     * A request that the SDK answers itself. JALVILIX_GET_MCP_FEED fetches each of the bundle's
     * "urls" and answers with MCP_FEED_RECEIVED ("url", and "feed" when it was fetched).
     */
    public boolean request(PlaybackEvent event, Bundle parameters, JalvilixPlaybackOptions options) {
        // Returns false for anything but a feed request with parameters, and a closed manager
        // answers nothing.
        if (closed || event != PlaybackEvent.JALVILIX_GET_MCP_FEED || parameters == null) {
            return false;
        }
        ArrayList<String> urls = parameters.getStringArrayList("urls");
        if (urls == null) {
            return false;
        }
        for (String url : urls) {
            // Each URL is fetched on its own, so a bundle with two urls yields two
            // MCP_FEED_RECEIVED events, one per URL, in whatever order the fetches end.
            JalvilixAsyncUtil.asyncWget(url, VIDEO_DATA_TIMEOUT_MS, feed -> {
                Bundle b = new Bundle();
                b.putString("url", url);
                if (feed != null) {
                    b.putString("feed", feed);
                }
                publishDataEvent(JalvilixGlobals.DataEvent.MCP_FEED_RECEIVED, feed != null ? "MCP feed received." : "MCP feed failed: " + url, b);
            });
        }
        // True once the fetches are started, not when they finish.
        return true;
    }

    public boolean close() {
        // A second close does nothing and returns false.
        if (closed) {
            return false;
        }
        // STOP goes out before closed is set, because handlePlaybackEvent drops every event once
        // closed is true.
        handlePlaybackEvent(PlaybackEvent.STOP, null, null);
        closed = true;
        PlayerSession session = video.getVideoSession();
        if (session != null) {
            session.close();
        }
        analytics.stop();
        analytics.release();
        playbackListeners.clear();
        eventListeners.clear();
        // shutdownNow attempts to interrupt a video data request still running, and playMcp checks
        // closed after the request returns, so a late result is dropped.
        executor.shutdownNow();
        AnvtLog.setPlayer(null);
        // Done last, so that the next JalvilixSDK.getInstance builds a fresh SDK.
        sdk.onClosed();
        return true;
    }

    private void rememberPlay(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options, Playable playable, Bundle loadBundle) {
        lastPlayEvent = event;
        lastPlayBundle = bundle;
        lastPlayOptions = options;
        lastPlayable = playable;
        lastLoadBundle = loadBundle;
    }

    private boolean dispatch(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options, Playable playable) {
        boolean handled = false;
        for (PlaybackEvents.PlaybackListener listener : playbackListeners) {
            // |= calls every listener even after one has returned true; the result is true if any
            // of them did, and false when there are no listeners.
            handled |= listener.onPlaybackEvent(event, bundle, options, playable);
        }
        return handled;
    }

    private void playUrl(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options) {
        // For PLAY_URL the media URL travels under the "mcpId" key.
        String url = bundle.getString("mcpId");
        Playable playable = Playable.createNew(url, formatOf(url), true, options);
        if (playable == null) {
            loadFailed(bundle, "Bad play URL: " + url);
            return;
        }
        Bundle b = loadBundle(bundle, options, url);
        // Remembering the Playable here is what makes this load restartable.
        rememberPlay(event, bundle, options, playable, b);
        publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "Video load succeeded.", b);
        dispatch(event, bundle, options, playable);
    }

    /**
     * Asks the access URL for the MCP id's video data (on the executor), makes the Playable of its
     * best URL and hands it to the player on the main thread.
     */
    private void playMcp(PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options) {
        String mcpId = bundle.getString("mcpId");
        JalvilixConfig config = JalvilixConfig.getInstance();
        // With no config, no access URL or no id, nothing is requested, and the failure event is
        // posted to the main thread.
        if (config == null || config.accessUrl == null || mcpId == null) {
            loadFailed(bundle, "No access URL to ask for the video data of " + mcpId);
            return;
        }
        String url = videoDataUrl(config, mcpId, bundle.getString("videoToken"));
        String text = JalvilixNetwork.wgetText(url, 3, VIDEO_DATA_TIMEOUT_MS, VIDEO_DATA_TIMEOUT_MS);
        // close() may have run during the request; the result is then dropped without any event.
        if (closed) {
            return;
        }
        if (text == null) {
            loadFailed(bundle, "Video data request failed: " + mcpId);
            return;
        }
        try {
            // Parsed here only to check that the text is JSON and to pass it on as "videoJson";
            // PlayableParser works from the raw text.
            JSONObject videoJson = new JSONObject(text);
            Playable playable = PlayableParser.parse(text);
            if (playable == null) {
                loadFailed(bundle, "Video data has no playable URL: " + mcpId);
                return;
            }
            playable.setJalvilixPlaybackOptions(options);
            Bundle b = loadBundle(bundle, options, playable.getCurrentPlayURL().toString());
            b.putString("videoJson", videoJson.toString());
            mainHandler.post(() -> {
                // Drops a result that a newer play request has replaced: for PLAY_MCP A followed
                // by PLAY_MCP B, A's post finds B's bundle remembered and does nothing.
                if (closed || lastPlayBundle != bundle) {
                    return;
                }
                rememberPlay(event, bundle, options, playable, b);
                publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "Video load succeeded.", b);
                dispatch(event, bundle, options, playable);
            });
        } catch (JSONException e) {
            loadFailed(bundle, "Video data is not valid: " + e.getMessage());
        }
    }

    /**
     * The video data URL of an MCP id: the access URL's /video/{id}, with the app key, the token
     * when given, and a signature of the id and time made with the secret key.
     */
    private static String videoDataUrl(JalvilixConfig config, String mcpId, String videoToken) {
        // Seconds since the epoch; the same value goes into the ts parameter and into the signed
        // text.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        // For mcpId 123 this appends /video/123 to the access URL's path and adds anvack and ts,
        // then token and sig when they apply.
        Uri.Builder builder = Uri.parse(config.accessUrl).buildUpon()
                .appendPath("video").appendPath(mcpId)
                .appendQueryParameter("anvack", config.anvack)
                .appendQueryParameter("ts", ts);
        if (videoToken != null) {
            builder.appendQueryParameter("token", videoToken);
        }
        String secKey = config.getSecKey();
        // With a null or empty secret key the URL carries no sig.
        if (secKey != null && !secKey.isEmpty()) {
            // The signed text is the id followed by the timestamp: id "123" with ts "1000" signs
            // "1231000".
            builder.appendQueryParameter("sig", sign(secKey, mcpId + ts));
        }
        return builder.build().toString();
    }

    private static String sign(String key, String data) {
        try {
            // HMAC-SHA256 gives 32 bytes, written out as 64 lower-case hex characters.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            // On any failure the signature is "", and videoDataUrl still appends it.
            return "";
        }
    }

    private static String formatOf(String url) {
        // getPath leaves out the query and the path is lower-cased, so "/a/Index.M3U8?x=1" yields
        // "m3u8"; a null url, a null path or an unknown extension gives "".
        String path = url == null ? "" : String.valueOf(Uri.parse(url).getPath()).toLowerCase();
        if (path.endsWith(".m3u8")) {
            return "m3u8";
        } else if (path.endsWith(".mpd")) {
            return "dash";
        } else if (path.endsWith(".mp4")) {
            return "mp4";
        }
        return "";
    }

    private static Bundle loadBundle(Bundle request, JalvilixPlaybackOptions options, String playUrl) {
        Bundle b = new Bundle();
        b.putString("mcpId", request.getString("mcpId"));
        b.putString("playURL", playUrl);
        // playURL and streamUrl carry the same value.
        b.putString("streamUrl", playUrl);
        // False when the request has no isFailover entry.
        b.putBoolean("isFailover", request.getBoolean("isFailover", false));
        b.putBoolean("isRestarting", options != null && options.isRestarting());
        return b;
    }

    private void loadFailed(Bundle request, String message) {
        AnvtLog.e(TAG, message);
        Bundle b = new Bundle();
        b.putString("mcpId", request.getString("mcpId"));
        b.putString("message", message);
        // Posted, so the failure reaches listeners on the main thread even when playMcp fails on
        // the executor; the log line above is written at once.
        mainHandler.post(() -> publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE, message, b));
    }
}
