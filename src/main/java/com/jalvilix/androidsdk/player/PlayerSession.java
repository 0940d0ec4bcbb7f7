/*
 * Routes playback requests, SDK events and control calls to one active player: the local
 * JalvilixPlayer or, while a cast session is connected, the ChromecastPlayer. initialize must run
 * first, since it creates the local player the other paths use; close stops the loader and closes
 * the players. Loads, offline loads and autoplay run one at a time on a background thread, while
 * view changes are posted to the main looper. The player field is the shared switch: play,
 * playOffline and switchPlayer reassign it, and the control methods check it for null before
 * forwarding. A SIMID flag tracks whether an interactive ad creative is shown, so video events are
 * mirrored into the SIMID view.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.playback.OfflineDownloadAPIImpl;
import com.jalvilix.androidsdk.integration.playback.PlaybackEvents;
import com.jalvilix.androidsdk.player.chromecast.ChromecastManager;
import com.jalvilix.androidsdk.player.chromecast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One video session behind the video API: it plays the Playables that the PlaybackManager hands
 * it on the local JalvilixPlayer, or on the ChromecastPlayer while a cast session is connected,
 * drives the player UI (captions, play/pause icon, SIMID creatives) from the SDK's events, and
 * carries the controls to the active player.
 */
public class PlayerSession implements PlaybackEvents.PlaybackListener, SdkInfo.EventListener,
        JalvilixGlobals.JalvilixVideoEventListener, SIMIDListener {
    private static final String TAG = "PlayerSession";

    private final Context context;
    private final JalvilixPlayerUI ui;
    /**
     * Moves view changes onto the main thread from whichever thread delivers an event.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Loads fetch manifests, so they run off the caller's thread, one at a time.
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "JalvilixPlayerLoad");
        // Daemon, so a pending load does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });
    private JalvilixPlayer localPlayer;
    private ChromecastPlayer castPlayer;
    private ChromecastManager castManager;
    /**
     * The active player, set to localPlayer or castPlayer once initialize has run. While it is
     * null, the event and control methods return false or a default.
     */
    private BasePlayer2 player;
    /**
     * Volatile because the loader thread writes it in playOffline while event and control paths
     * read it.
     */
    private volatile Playable currentPlayable;
    private String sessionId;
    /**
     * The latest VIDEO_PLAYHEAD bundle, read by skipAd for its skipTime. Cleared on each play so a
     * previous item's skip time can't apply.
     */
    private Bundle lastPlayhead;
    /**
     * Tracks only mutes done through mute and unmute here; it is reported in getStatus and passed
     * to the SIMID view.
     */
    private boolean muted = false;
    private boolean simidActive = false;
    // Client-side ads (IMA): the player holds both weakly, so the session keeps them.
    private ImaAdsLoader adsLoader;
    private AdViewProvider adViewProvider;

    public PlayerSession(Context context, JalvilixPlayerUI ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Makes the local player on the UI's surface and, where the Cast framework is set up, the
     * cast manager and player.
     */
    public void initialize() {
        // The local player draws on the UI's surface view and hosts ads in the UI's ad container.
        localPlayer = new JalvilixPlayer(context, ui.player.surfaceView);
        localPlayer.setAdContainer(ui.player.adContainer);
        player = localPlayer;
        // The SIMID view's requests (pause, resume, stop, skip, volume, fatal error) come back
        // through this session's SIMIDListener methods below.
        ui.player.simidView.listener = this;
        // Catches Throwable, not only Exception, so a linkage error from the Cast library leaves
        // casting off instead of failing initialize; isCasting then reports false.
        try {
            castManager = new ChromecastManager(context);
            castPlayer = new ChromecastPlayer(context);
        } catch (Throwable t) {
            AnvtLog.w(TAG, "Chromecast is not available: " + t.getMessage());
            castManager = null;
            castPlayer = null;
        }
    }

    public void close() {
        // shutdownNow interrupts a running load and drops queued ones; afterwards execute rejects
        // new tasks, so the session can't load again.
        loader.shutdownNow();
        if (localPlayer != null) localPlayer.close(false);
        if (castPlayer != null) castPlayer.close(true);
        if (castManager != null) castManager.close();
        if (adsLoader != null) adsLoader.release();
        endSimid();
        currentPlayable = null;
    }

    // PlaybackListener --------------------------------------------------------

    @Override
    public boolean onPlaybackEvent(PlaybackEvents.PlaybackEvent event, Bundle bundle, JalvilixPlaybackOptions options, Playable playable) {
        // Returns false before initialize, for a play event with a null playable, and for events
        // not handled here.
        if (player == null) return false;
        switch (event) {
            case STOP:
                currentPlayable = null;
                endSimid();
                player.stop(true);
                return true;
            case PLAY_MCP:
            case PLAY_MCP_DIRECT:
            case PLAY_URL:
                if (playable == null) return false;
                play(playable);
                return true;
            case PLAY_MCP_OFFLINE:
                playOffline(bundle.getString("mcpId"), options);
                return true;
            default:
                return false;
        }
    }

    private void play(Playable playable) {
        // A new item drops the previous session id and playhead; VIDEO_PREPARED sets the id again.
        currentPlayable = playable;
        sessionId = null;
        lastPlayhead = null;
        // The loader is made at the first play with client-side ads on (as the player's ads
        // configuration decides them), since the app may set them after initPlayer.
        JalvilixConfig config = JalvilixConfig.getInstance();
        if (adsLoader == null && config.plugin.isActive(JalvilixConfig.Plugin.dfp) && config.video.isImaSdkEnabled) {
            adsLoader = new ImaAdsLoader.Builder(context).build();
            adViewProvider = () -> ui.player.adContainer;
            localPlayer.setAdsLoader(adsLoader, adViewProvider);
        }
        // The player is chosen on each play, so a cast session that connected since the last load
        // takes this one.
        player = isCasting() ? castPlayer : localPlayer;
        if (player == castPlayer) {
            castPlayer.setCustomPayload(castManager.getCustomData());
        }
        // Captured in a local so the queued task prepares the player chosen now, even if player is
        // reassigned before the task runs.
        BasePlayer2 target = player;
        loader.execute(() -> target.prepare(playable));
    }

    /**
     * Plays a downloaded asset from the download cache.
     */
    private void playOffline(String assetId, JalvilixPlaybackOptions options) {
        // The index read and the prepare both run on the loader, in that order.
        loader.execute(() -> {
            MediaItem item = downloadedItem(assetId);
            // A missing download, or one without a playable URI, fails the load with
            // VIDEO_LOAD_FAILURE carrying the asset id.
            if (item == null || item.localConfiguration == null) {
                Bundle b = new Bundle();
                b.putString("mcpId", assetId);
                JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE, "No downloaded asset: " + assetId, b);
                return;
            }
            Playable playable = Playable.createNew(item.localConfiguration.uri.toString(), item.localConfiguration.mimeType, true, options);
            if (playable == null) return;
            currentPlayable = playable;
            // Offline items always play on the local player, even during a cast session.
            player = localPlayer;
            localPlayer.prepare2(item, playable);
        });
    }

    /**
     * The downloaded asset as OfflineDownloadAPIImpl.toMediaItem gives it (the stored metadata
     * and Widevine key set), read straight from the download index: an OfflineDownloadAPIImpl
     * only knows the downloads once its index has loaded, and each one publishes the download
     * events again.
     */
    private MediaItem downloadedItem(String assetId) {
        try {
            Download download = OfflineDownloadAPIImpl.getDownloadManager(context).getDownloadIndex().getDownload(assetId);
            // An unknown id gives null, which playOffline reports as a load failure.
            if (download == null) return null;
            DownloadRequest request = download.request;
            MediaItem.Builder builder = request.toMediaItem().buildUpon();
            // Empty request data means no stored metadata. Otherwise the bytes are unmarshalled
            // into a Bundle, rebuilt as a MediaItem, and only its metadata is kept.
            if (request.data.length > 0) {
                builder.setMediaMetadata(MediaItem.CREATOR.fromBundle(OfflineDownloadAPIImpl.unmarshallBundle(request.data)).mediaMetadata);
            }
            // A stored key set means offline Widevine licenses were saved with the download;
            // attaching it lets playback use them.
            if (request.keySetId != null) {
                builder.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setKeySetId(request.keySetId).build());
            }
            return builder.build();
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to read download " + assetId + ": " + e.getMessage());
            return null;
        }
    }

    private boolean isCasting() {
        if (castPlayer == null) return false;
        // Any failure reaching the shared CastContext counts as not casting.
        try {
            CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
            return session != null && session.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Moves the current playable to the other player when a cast session connects or ends. A VOD
     * goes on from where the cast player stopped ("seekTo", which its stop keeps).
     */
    private void switchPlayer(BasePlayer2 next) {
        // Ignores a null target (Cast unavailable) and a switch to the player already active.
        if (next == null || next == player) return;
        BasePlayer2 previous = player;
        // The previous player is stopped before the new one is prepared, so the item does not play
        // in both places.
        previous.stop(true);
        player = next;
        Playable playable = currentPlayable;
        if (playable != null) {
            if (next == castPlayer) castPlayer.setCustomPayload(castManager.getCustomData());
            // For VOD the resume point is the extras' seekTo in ms, or 0 if absent; other items
            // restart at 0. For example, seekTo 95000 makes the local player seek to 95 s after
            // prepare.
            long resumeMs = playable.isVod() ? playable.getExtraInfo().getLong("seekTo", 0) : 0;
            loader.execute(() -> {
                next.prepare(playable);
                // Only the local player seeks here, and only after prepare returns on the loader;
                // a resume point of 0 skips the seek.
                if (next == localPlayer && resumeMs > 0) next.seekTo(resumeMs);
            });
        }
    }

    // Internal events -----------------------------------------------------------

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle b) {
        switch (event) {
            case REQUEST_CC_PRINT_TO_TEXTBOX:
                // The caption text and is608 flag are read when the post runs on the main thread;
                // missing keys give an empty caption and false.
                mainHandler.post(() -> ui.cc.showCaption(b.getString("caption", ""), b.getBoolean("is608", false)));
                break;
            case REQUEST_CC_CLEAR_FROM_TEXTBOX:
                mainHandler.post(ui.cc::clearCaption);
                break;
            case UPDATE_PLAY_PAUSE_ICON:
                // The icon follows the active player's state at the time the post runs, not when
                // the event was sent.
                mainHandler.post(() -> ui.player.setPlaying(player != null && player.getState() == BasePlayer2.PlayerState.Playing));
                break;
            case REQUEST_TOGGLE_PP:
                // Any state other than Playing leads to resume.
                if (player != null && player.getState() == BasePlayer2.PlayerState.Playing) pause(); else resume();
                break;
            case EVENT_INCOMING_VAST_AD:
                startSimid(b.getString("vast"));
                break;
            case EVENT_USER_DATA:
                if (castPlayer != null) castPlayer.setCustomDataString(b.getString("userData"));
                break;
            case EVENT_CHROMECAST_USER_DATA:
                if (castManager != null) castManager.onEvent(event, b);
                break;
            default:
                // Events not listed above go to the cast handler only when a cast player exists.
                if (castPlayer != null) onCastEvent(event, b);
                break;
        }
        // Returns false for every event, including the handled ones.
        return false;
    }

    /**
     * The receiver's messages that ChromecastManager publishes, for the cast player.
     */
    private void onCastEvent(SdkInfo.PlayerEvent event, Bundle b) {
        switch (event) {
            case CHROMECAST_METADATA_LOADED:
                castPlayer.requestAvailableCaptions();
                break;
            case CHROMECAST_AD_BREAKS:
                castPlayer.handleAdPodList(b);
                break;
            case CHROMECAST_AD_BREAK_STARTED:
                castPlayer.onAdBreakStarted(b);
                break;
            case CHROMECAST_AD_STARTED:
                castPlayer.onAdStarted(b);
                break;
            case CHROMECAST_AD_COMPLETED:
                castPlayer.ignoreEvent(b);
                break;
            case CHROMECAST_AD_BREAK_COMPLETED:
                castPlayer.onAdBreakCompleted(b);
                break;
            case CHROMECAST_SEEK_STARTED:
                castPlayer.publishSeekStarted(b);
                break;
            case CHROMECAST_VIDEO_COMPLETED:
                castPlayer.stopPlayback();
                break;
            default:
                break;
        }
    }

    // Video events ----------------------------------------------------------------

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle b) {
        switch (event) {
            case VIDEO_PREPARED:
                // A prepared event without sessionId keeps the current id, which is null after a
                // new play.
                if (b.containsKey("sessionId")) sessionId = b.getString("sessionId");
                startPrepared();
                break;
            case VIDEO_PLAYHEAD:
                lastPlayhead = b;
                // Each playhead is stored for skipAd and, while a creative is active, forwarded to
                // the SIMID view.
                if (simidActive) ui.player.simidView.setVideoPlayhead(b);
                break;
            case VIDEO_BUFFERING_STARTED:
                mainHandler.post(() -> ui.player.setProgressBarVisibility(View.VISIBLE));
                break;
            case VIDEO_BUFFERING_COMPLETED:
                mainHandler.post(() -> ui.player.setProgressBarVisibility(View.GONE));
                break;
            case VIDEO_PAUSED:
                if (simidActive) ui.player.simidView.pauseMedia();
                break;
            case VIDEO_RESUMED:
                if (simidActive) ui.player.simidView.playMedia();
                break;
            case VIDEO_MUTED:
            case VIDEO_UNMUTED:
            case VIDEO_VOLUME_CHANGED:
                // The SIMID view gets the active player's volume (-1 with no player) and the
                // session's muted flag.
                if (simidActive) ui.player.simidView.notifyVolumeChange(getVolume(), muted);
                break;
            case VIDEO_PLAYBACK_ERROR:
                if (simidActive) ui.player.simidView.setPlaybackError(b.getString("message", ""), b.getInt("err_what", -1));
                break;
            case STREAMINFO_CONTENT_STARTED:
            case VIDEO_ENDED:
                if (simidActive) {
                    // Content starting or the video ending ends the creative: the view is notified
                    // with 1 and the flag is cleared, without the reset that endSimid schedules.
                    ui.player.simidView.notifyAdStopped(1);
                    simidActive = false;
                }
                break;
            case CHROMECAST_CONNECTED:
                // Connect and disconnect move the current item between players; switchPlayer
                // ignores a null cast player.
                switchPlayer(castPlayer);
                break;
            case CHROMECAST_DISCONNECTED:
                switchPlayer(localPlayer);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The prepared stream starts as its load's options say: muted or not, at once or on resume().
     */
    private void startPrepared() {
        Playable playable = currentPlayable;
        JalvilixPlaybackOptions options = playable != null ? playable.getJalvilixPlaybackOptions() : null;
        // Nothing starts without a current playable carrying options. A mute option mutes first;
        // only autoplay plays, on the loader, and otherwise playback waits for resume.
        if (options == null || player == null) return;
        if (options.videoInfo.isMute) mute();
        BasePlayer2 target = player;
        if (options.videoInfo.autoplay) loader.execute(target::play);
    }

    // SIMID ---------------------------------------------------------------------

    /**
     * Starts the SIMID creative of an incoming ad, if it has one.
     */
    private void startSimid(String vastString) {
        if (vastString == null) return;
        try {
            VastAd vastAd = new VastAd(new JSONObject(vastString));
            VastAd.InteractiveCreative interactive = vastAd.getInteractive();
            // Only an interactive creative whose apiFramework is SIMID, in any case, is started;
            // other ads are ignored here.
            if (interactive == null || !interactive.apiFramework.equalsIgnoreCase("SIMID")) return;
            // The flag is set before the post, so video events arriving before startAd runs are
            // already forwarded to the view.
            simidActive = true;
            ui.player.simidView.setIsMuted(muted);
            mainHandler.post(() -> ui.player.simidView.startAd(vastAd));
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Unreadable VAST ad: " + e.getMessage());
        }
    }

    private void endSimid() {
        // Resets only while a creative is active, so repeated stops and closes schedule a single
        // reset.
        if (simidActive) {
            simidActive = false;
            ui.player.simidView.scheduleReset();
        }
    }

    @Override
    public boolean pausePlayback() {
        return pause();
    }

    @Override
    public boolean resumePlayback() {
        return resume();
    }

    @Override
    public boolean stopAd() {
        endSimid();
        // Ends the creative and skips from the current position, without skipAd's skip-time check
        // and without publishing STREAMINFO_AD_SKIPPED.
        return player != null && player.skip(player.getCurrentPosition());
    }

    /**
     * Skips the ad pod that plays, once its skip time has come (or when a SIMID creative asks).
     */
    @Override
    public boolean skipAd() {
        if (player == null) return false;
        Bundle playhead = lastPlayhead;
        // Skippable while a SIMID creative is active, or when the last playhead has a skipTime of
        // zero or less; a playhead without skipTime blocks the skip. For example, skipTime 3000
        // returns false and skipTime 0 skips.
        boolean skippable = simidActive
                || (playhead != null && playhead.containsKey("skipTime") && playhead.getLong("skipTime") <= 0);
        if (!skippable || !player.skip(player.getCurrentPosition())) return false;
        // Published only after the player confirms the skip.
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_SKIPPED, null);
        return true;
    }

    @Override
    public boolean changeVolume(float volume, boolean mute) {
        if (mute) return mute();
        // Unmutes first and sets the volume only if that succeeds; false if either step fails.
        return unmute() && setVolume(volume);
    }

    @Override
    public void onFatalError(long errorCode, String message) {
        AnvtLog.e(TAG, "SIMID creative failed: " + errorCode + " " + message);
        // A failed creative is handled like stopAd: SIMID state is reset and the ad is skipped.
        stopAd();
    }

    // Controls ------------------------------------------------------------------

    public Playable getCurrentPlayable() {
        return currentPlayable;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean pause() {
        return player != null && player.pause();
    }

    public boolean resume() {
        return player != null && player.resume();
    }

    public boolean mute() {
        if (player == null || !player.mute()) return false;
        muted = true;
        return true;
    }

    public boolean unmute() {
        if (player == null || !player.unmute()) return false;
        muted = false;
        return true;
    }

    public boolean setVolume(float volume) {
        return player != null && player.setVolume(volume);
    }

    public float getVolume() {
        return player != null ? player.getVolume() : -1;
    }

    public boolean seekToPercent(int percent) {
        if (player == null) return false;
        long duration = player.getDuration();
        // A percentage of the duration in ms; for example, 25 on 200000 ms seeks to 50000. Fails
        // while the duration is zero or negative.
        return duration > 0 && player.seekTo(duration * percent / 100);
    }

    public boolean seekToPosition(long ms) {
        return player != null && player.seekTo(ms);
    }

    /**
     * Seeks a live DVR stream to an epoch time (ms); the player reloads it there.
     */
    public boolean seekToTimestamp(long epochMs) {
        return player != null && player.seekTo(epochMs);
    }

    /**
     * A DVR stream reloads at the live edge.
     */
    public boolean goLive() {
        Playable playable = currentPlayable;
        // Fails for VOD and non-DVR items; position 0 is what is passed to seekTo for the live
        // edge.
        return player != null && playable != null && playable.isLiveDVR() && player.seekTo(0);
    }

    public double getStreamTimeFromContentTime(double contentTime) {
        return player != null ? player.toStreamTime(contentTime) : -1;
    }

    public void setPlaybackRate(float speed) {
        if (player != null) player.setPlaybackRate(speed);
    }

    public float getPlaybackRate() {
        return player != null ? player.getPlaybackRate() : -1;
    }

    public String[] getCaptionsLanguageList() {
        return player != null ? player.getAvailableCaptionLanguages() : null;
    }

    /**
     * Selects the text track of the language (the first one when none matches); null turns
     * captions off.
     */
    public boolean setCaptionsLanguage(String languageCode) {
        if (player == null) return false;
        // The player returns the text track index it chose; a negative index for a non-null
        // language fails the call below.
        int index = player.setCaptionLanguage(languageCode);
        // A cast player applies the language itself, so the track selector work below is for the
        // local player only.
        if (player != localPlayer) return true;

        DefaultTrackSelector selector = localPlayer.getTrackSelector();
        DefaultTrackSelector.MappedTrackInfo info = selector != null ? selector.getCurrentMappedTrackInfo() : null;
        if (info == null || (languageCode != null && index < 0)) return false;
        // The first text renderer with enough groups decides: it either disables text or overrides
        // with the group at the index, then returns. An index past its groups moves on to the next
        // text renderer.
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) != C.TRACK_TYPE_TEXT) continue;
            TrackGroupArray groups = info.getTrackGroups(i);
            if (languageCode == null) {
                // Selector changes are posted to the main thread, so the method returns true
                // before they take effect.
                mainHandler.post(() -> selector.setParameters(selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)));
                return true;
            }
            if (index < groups.length) {
                // Selects track 0 of the chosen group.
                TrackSelectionOverride override = new TrackSelectionOverride(groups.get(index), 0);
                mainHandler.post(() -> selector.setParameters(selector.buildUponParameters()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(override)));
                return true;
            }
        }
        return false;
    }

    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        // With no player the status is an empty object.
        if (player == null) return status;
        try {
            status.put("state", player.getState().name());
            status.put("position", player.getCurrentPosition());
            status.put("duration", player.getDuration());
            status.put("volume", player.getVolume());
            status.put("muted", muted);
            status.put("playbackRate", player.getPlaybackRate());
            status.put("captionLanguage", player.getCaptionLanguage());
            // True for any non-VOD playable, DVR included, and false with no playable.
            status.put("isLive", currentPlayable != null && !currentPlayable.isVod());
            // Compares the active player, so this stays false until a play or connect switches to
            // the cast player.
            status.put("isCasting", player == castPlayer);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "getStatus failed: " + e.getMessage());
        }
        return status;
    }

    // Chromecast ----------------------------------------------------------------

    public boolean sendMessage(String message) {
        // False when Cast was unavailable at initialize.
        return castManager != null && castManager.sendCustomMessage(message);
    }

    public boolean setCustomData(String content) {
        return castManager != null && castManager.sendCustomData(content);
    }
}
