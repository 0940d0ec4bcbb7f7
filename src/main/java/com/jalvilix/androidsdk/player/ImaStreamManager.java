/*
 * Runs a server-side IMA pod stream. initialize binds the ad UI container and creates the ads
 * loader, requestStream sends a pod request built from the GAM config, and onAdsManagerLoaded
 * fills the stream id into the URL, starts the stream manager and hands the URL to the host
 * player. IMA reads player state back through the anonymous VideoStreamPlayer, which forwards
 * pause, resume, seek and volume to the host and reports progress from its ExoPlayer. stop
 * detaches from the current stream, while scheduleDestroy clears the host at once and releases the
 * IMA objects later on the main thread.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests IMA pod streams for an JalvilixPlayer and bridges the player to IMA through a
 * VideoStreamPlayer. Ad events go to an AdEventListenerImpl in server-side mode.
 */
public class ImaStreamManager implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener {
    private static final String TAG = "b";
    /**
     * Server-side mode, so pod start is published on AD_BREAK_STARTED.
     */
    private final AdEventListenerImpl eventListener;
    /**
     * IMA callbacks registered through streamPlayer; they receive the user text that the host
     * passes to dispatchUserText.
     */
    private final List<VideoStreamPlayer.VideoStreamPlayerCallback> callbacks;
    private final VideoStreamPlayer streamPlayer;
    final ImaSdkFactory imaSdkFactory = ImaSdkFactory.getInstance();
    private AdsLoader adsLoader;
    private StreamManager streamManager;
    private StreamDisplayContainer displayContainer;
    private String streamUrl;
    /**
     * Set to null by scheduleDestroy; the later methods check for this or catch the resulting
     * failure.
     */
    private JalvilixPlayer host;

    public interface MetadataListener {
        void onMetadata(String metadata);
    }

    /**
     * The anonymous player reads callbacks only when its methods are called, so assigning the list
     * after it is built works, because IMA gets streamPlayer only in initialize.
     */
    ImaStreamManager(JalvilixPlayer player) {
        host = player;
        eventListener = new AdEventListenerImpl(false);

        streamPlayer = new VideoStreamPlayer() {
            @Override
            public void pause() {
                player.pause2();
            }

            @Override
            public void resume() {
                player.resume2();
            }

            @Override
            public int getVolume() {
                // Scales the host volume by 100 and truncates, so 0.5 becomes 50.
                return (int) (player.getVolume() * 100);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                return computeContentProgress();
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback callback) {
                callbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback callback) {
                callbacks.remove(callback);
            }

            @Override
            public void seek(long position) {
                player.seek(position);
            }

            // Left empty, because the stream URL reaches the player through host.setPlayUrl in
            // onAdsManagerLoaded.
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
            }

            @Override
            public void onAdBreakEnded() {
            }

            @Override
            public void onAdBreakStarted() {
            }

            @Override
            public void onAdPeriodEnded() {
            }

            @Override
            public void onAdPeriodStarted() {
            }
        };

        callbacks = new ArrayList<>();
    }

    /**
     * Must run before requestStream, which uses adsLoader without a null check.
     */
    public void initialize(ViewGroup adUiContainer) {
        displayContainer = ImaSdkFactory.createStreamDisplayContainer(adUiContainer, streamPlayer);
        host.setAdsListener(userText -> dispatchUserText(userText));
        ImaSdkSettings settings = imaSdkFactory.createImaSdkSettings();
        settings.setPlayerType(JalvilixSDK.getPlayerName());
        // Any earlier loader is released before a new one is bound to the new display container.
        releaseAdsLoader();
        this.adsLoader = imaSdkFactory.createAdsLoader(host.contextRef.get(), settings, displayContainer);
    }

    private void dispatchUserText(String userText) {
        for (VideoStreamPlayer.VideoStreamPlayerCallback callback: callbacks) {
            callback.onUserTextReceived(userText);
        }
    }

    protected void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }

    /**
     * Listeners are removed and then added again, so repeated requests do not register this object
     * twice on the same loader.
     */
    public void requestStream(String streamUrl, Playable.Format2 format, String assetKey) {
        this.adsLoader.removeAdErrorListener(this);
        this.adsLoader.removeAdsLoadedListener(this);
        String networkCode = JalvilixConfig.getInstance().gam.getParam(JalvilixConfig.GAMParam.networkCode.name());
        String apiKey = JalvilixConfig.getInstance().gam.getParam(JalvilixConfig.GAMParam.apiKey.name());
        // A literal "[apiKey]" value is treated the same as a missing key, and the request is sent
        // with an empty key.
        if (apiKey == null || apiKey.equalsIgnoreCase("[apiKey]")) {
            // unset or placeholder key: request without one
            apiKey = "";
        }
        Map<String, String> targeting = JalvilixConfig.getInstance().gam.getAdTagParameters();
        this.streamUrl = streamUrl;
        StreamRequest request = this.imaSdkFactory.createPodStreamRequest(networkCode, assetKey, apiKey);
        // Formats other than M3U8 and DASH leave the request's own default format.
        switch (format) {
            case M3U8:
                request.setFormat(StreamRequest.StreamFormat.HLS);
                break;
            case DASH:
                request.setFormat(StreamRequest.StreamFormat.DASH);
                break;
        }
        request.setAdTagParameters(targeting);
        this.adsLoader.addAdErrorListener(this);
        this.adsLoader.addAdsLoadedListener(this);
        this.adsLoader.requestStream(request);
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        // Only the event listener is taken off the previous stream manager before the new one
        // replaces it.
        if (this.streamManager != null) {
            this.streamManager.removeAdEventListener(this.eventListener);
        }
        this.streamManager = event.getStreamManager();
        this.streamManager.addAdErrorListener(this);
        this.streamManager.addAdEventListener(this.eventListener);
        String streamId = this.streamManager.getStreamId();
        // The URL given to requestStream may hold a "[[STREAMID]]" placeholder; each occurrence
        // becomes the id of the stream IMA created.
        this.streamUrl = this.streamUrl.replace("[[STREAMID]]", streamId);
        this.streamManager.init();
        // host is null after scheduleDestroy, so a late load starts no playback.
        if (host != null) {
            host.setPlayUrl(streamUrl);
            host.startPlayback();
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        Bundle bd = new Bundle();
        bd.putInt("err_extra", -1);
        bd.putString("errorType", "GAM");
        bd.putString("message", adErrorEvent.getError().getMessage());
        // Ad errors are published as retryable playback errors of type GAM, with the IMA message.
        bd.putBoolean("canRetry", true);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR,bd);
        AnvtLog.e(TAG, adErrorEvent.getError().getMessage());
    }

    /**
     * The host is cleared at once, while the loader and stream manager are released later in a
     * task posted to the main looper.
     */
    void scheduleDestroy() {
        new Handler(Looper.getMainLooper())
                .post(() -> destroyResources());
        host = null;
    }

    private void destroyResources() {
        if (adsLoader != null) {
            adsLoader.release();
        }
        if (streamManager != null) {
            streamManager.destroy();
        }
    }

    /**
     * Detaches from and destroys the current stream and clears the ad views, but keeps adsLoader,
     * so requestStream can be called again.
     */
    void stop() {
        if (streamManager != null) {
            streamManager.removeAdEventListener(eventListener);
            streamManager.removeAdErrorListener(this);
            streamManager.destroy();
        }
        if (displayContainer != null) {
            displayContainer.getAdContainer().removeAllViews();
        }
    }

    /**
     * Returns VIDEO_TIME_NOT_READY when there is no ExoPlayer or reading fails; after
     * scheduleDestroy, host is null and the catch turns that into the same result.
     */
    public VideoProgressUpdate computeContentProgress() {
        VideoProgressUpdate vpu = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
        try {
            ExoPlayer player = host.exoPlayer;
            if (player != null) {
                long position;
                if (player.getCurrentTimeline().isEmpty()) {
                    position = player.getCurrentPosition();
                } else {
                    Timeline.Window window = new Timeline.Window();
                    player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), window);
                    if (window.isLive()) {
                        // For live windows the position is made absolute: 30000 ms into a window
                        // starting at 1,000,000 ms gives 1,030,000.
                        position = player.getCurrentPosition() + window.windowStartTimeMs;
                    } else {
                        position = player.getCurrentPosition();
                    }
                }
                long duration = player.getDuration();
                vpu = new VideoProgressUpdate(position, duration);
            }
        } catch (Exception e) {
            AnvtLog.d(TAG, "Can't get VideoProgressUpdate: " + e.getMessage());
        }
        return vpu;
    }

    /**
     * Does nothing before a stream manager is loaded, and any exception from IMA is swallowed.
     */
    public void updateAdTagParameters(Map<String, String> params) {
        try {
            if (streamManager != null) {
                streamManager.replaceAdTagParameters(params);
            }
        } catch (Exception e) {
            // ignored
        }
    }

}
