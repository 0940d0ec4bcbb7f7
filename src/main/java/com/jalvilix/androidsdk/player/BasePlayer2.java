package com.jalvilix.androidsdk.player;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.AdViewProvider;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A video player: its state, the fields the health checks share, and the public API that the
 * player session drives. The API calls the *2 hooks (and the other protected-style hooks) that a
 * player overrides; a player may also override the API itself. initialize() starts the health
 * tick, which calls checkPlaybackProgress every 200 ms until the player closes.
 */
public abstract class BasePlayer2 extends BasePlayer {
    private static final String TAG = "BasePlayer2";
    /**
     * Five ticks per second.
     */
    public static final long TICK_MS = 200;

    public enum PlayerState {
        Idle,
        Ready,
        Playing,
        Paused
    }

    protected volatile PlayerState state = PlayerState.Idle;

    /** Runs the task on the main thread: in place when called there, else posted to it. */
    protected static void runOnMainThread(Runnable task) {
        // On the main thread the task has finished on return; from any other thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
    /**
     * Health counters, zeroed by resetComponent.
     */
    protected int sameTicks = 0;
    protected int stallTicks = 0;
    protected boolean buffering = false;
    protected boolean inErrorState = false;
    protected boolean hideVideo = false;
    protected float volume = 1f;
    // Content position (ms) a stitched stream starts at; -1 for none.
    protected long pendingStartMs = -1;
    protected long playedTime = 0;
    protected final List<String> ccLanguages = new CopyOnWriteArrayList<>();
    protected WeakReference<ViewGroup> adContainerRef;
    protected WeakReference<AdsLoader> adsLoaderRef;
    protected WeakReference<AdViewProvider> adViewProviderRef;
    private String captionLanguage = "";
    private ScheduledExecutorService ticker;
    private boolean immediateClose = false;

    protected void initialize() {
        // A second call is a no-op while a ticker runs; after close clears it, a new one starts.
        if (ticker != null) return;
        ticker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JalvilixPlayerTick");
            // A daemon thread does not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        });
        // The first check runs 200 ms after initialize; runs never overlap, and a slow run delays
        // the next.
        ticker.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        // A run that throws would cancel every later run of a fixed-rate task, so all throwables
        // are caught here.
        try {
            // A tick that fires while the player is closed does nothing.
            if (!isClosed()) checkPlaybackProgress();
        } catch (Throwable t) {
            AnvtLog.e(TAG, "Playback check failed: " + t);
        }
    }

    public void checkPlaybackProgress() {
    }

    protected void setState(PlayerState newState, String reason) {
        // Logged before the change, so the old state still shows.
        AnvtLog.d(TAG, "State " + state + " -> " + newState + " (" + reason + ")");
        state = newState;
    }

    public PlayerState getState() {
        return state;
    }

    // Lifecycle ---------------------------------------------------------------

    /**
     * Closes the player; an immediate close skips stopping playback first.
     */
    public void close(boolean immediate) {
        // The flag is never reset: a later plain close() reuses the last value, and it changes
        // nothing when already closed.
        immediateClose = immediate;
        close();
    }

    @Override
    protected void onClose() {
        onClose(immediateClose);
    }

    protected void onClose(boolean immediate) {
        if (ticker != null) {
            // shutdownNow also interrupts a running check; the field is cleared so initialize can
            // start again.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    @Override
    protected void onReset() {
        // A reset touches only health state; the ticker and player state stay.
        resetComponent();
    }

    /**
     * Clears the per-stream health state.
     */
    public void resetComponent() {
        sameTicks = 0;
        stallTicks = 0;
        buffering = false;
        inErrorState = false;
    }

    // Hooks of a player; by default a player does not support them ------------

    public boolean load(Playable playable) {
        return false;
    }

    public void prepare2(MediaItem mediaItem, Playable playable) {
    }

    public boolean start2() {
        return false;
    }

    public boolean pause2() {
        return false;
    }

    public boolean resume2() {
        return false;
    }

    public boolean stop2() {
        return false;
    }

    public boolean seek(long msec) {
        return false;
    }

    public long getCurrentPosition2() {
        return 0;
    }

    public void setSpeed(float speed) {
    }

    /**
     * -1 means the player reports no rate.
     */
    public float getSpeed() {
        return -1;
    }

    public double convertToStreamTime(double playheadSec) {
        // -1 means no conversion.
        return -1;
    }

    public void setAdRequestParams(Map<String, String> params) {
    }

    public boolean setLiveWindowPosition(long position) {
        return false;
    }

    public boolean selectStream(String streamId) {
        return false;
    }

    public int findTrackIndexForLanguage(String language) {
        // -1 means no text track for the language.
        return -1;
    }

    public String getCurrentLanguage() {
        // "" until a language is chosen.
        return captionLanguage;
    }

    public JSONObject getVideoInfo() {
        return new JSONObject();
    }

    /**
     * myViewNeedsFocus: another view covers the video, so it is kept hidden.
     */
    public void onVisibilityChanged(boolean myViewNeedsFocus) {
        // Only stored here; the player's own code acts on it.
        hideVideo = myViewNeedsFocus;
    }

    public void setAdContainer(ViewGroup adContainer) {
        // Null clears the container.
        adContainerRef = adContainer != null ? new WeakReference<>(adContainer) : null;
    }

    /**
     * The client-side ads loader and the view it shows ads in, held weakly: the caller keeps both.
     */
    public void setAdsLoader(AdsLoader adsLoader, AdViewProvider adViewProvider) {
        adsLoaderRef = new WeakReference<>(adsLoader);
        adViewProviderRef = new WeakReference<>(adViewProvider);
    }

    public float getVolume() {
        return volume;
    }

    public abstract long getDuration();

    public abstract boolean mute();

    public abstract boolean unmute();

    public abstract boolean setVolume(float volume);

    // The API the player session drives -----------------------------------------

    public boolean prepare(Playable playable) {
        return load(playable);
    }

    public boolean play() {
        return start2();
    }

    public boolean pause() {
        return pause2();
    }

    public boolean resume() {
        return resume2();
    }

    /**
     * The flag is not passed on to stop2.
     */
    public void stop(boolean playNextOrIsStopped) {
        stop2();
    }

    public boolean seekTo(long ms) {
        return seek(ms);
    }

    public long getCurrentPosition() {
        return getCurrentPosition2();
    }

    public void setPlaybackRate(float speed) {
        setSpeed(speed);
    }

    public float getPlaybackRate() {
        return getSpeed();
    }

    /**
     * Chooses the caption language; returns the index of its text track, -1 when there is none.
     */
    public int setCaptionLanguage(String language) {
        // A null language is stored as "" but looked up as null.
        captionLanguage = language == null ? "" : language;
        return findTrackIndexForLanguage(language);
    }

    public String getCaptionLanguage() {
        return getCurrentLanguage();
    }

    public String[] getAvailableCaptionLanguages() {
        // The list is copy-on-write, so this copy is not disturbed by writes from other threads.
        return ccLanguages.toArray(new String[0]);
    }

    /**
     * Skips the ad that plays by going to the content position ms (past the ad pod).
     */
    public boolean skip(long ms) {
        // Only seeks; ms must lie past the end of the playing ad pod.
        return seekTo(ms);
    }

    public boolean isStalled() {
        // A single stalled tick makes this true.
        return stallTicks > 0;
    }

    public void release() {
        // Unlike release(boolean), this closes immediately and does not run onRelease.
        close(true);
    }

    public JSONObject getStats() {
        return getVideoInfo();
    }

    public double toStreamTime(double playheadSec) {
        return convertToStreamTime(playheadSec);
    }

    public boolean loadUrl(String url) {
        return false;
    }

    public void setParameters(Map<String, String> params) {
        setAdRequestParams(params);
    }
}
