package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.api.AnalyticsAPI;
import com.jalvilix.androidsdk.integration.api.CCastAPI;
import com.jalvilix.androidsdk.integration.api.JalvilixAPI;
import com.jalvilix.androidsdk.integration.playback.AnalyticsAPIImpl;
import com.jalvilix.androidsdk.integration.playback.CCastAPIImpl;
import com.jalvilix.androidsdk.integration.playback.JalvilixAPIImpl;
import com.jalvilix.androidsdk.integration.playback.JalvilixVideoApi;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.JalvilixErrorLogger;

/**
 * The SDK's entry point: getInstance sets it up for the current JalvilixConfig and hands its data
 * and video events to the app's listeners. video is the player API; ui the player UI given to
 * video.initPlayer; api, chromecast and analytics the SDK's other APIs.
 */
public class JalvilixSDK {
    private static JalvilixSDK instance;

    private final PlaybackManager manager;
    public final JalvilixVideoApi video;
    public JalvilixPlayerUI ui;
    public final JalvilixAPI api;
    public final CCastAPI chromecast;
    public final AnalyticsAPI analytics;

    /**
     * The manager comes first, since video and the other APIs are built on it.
     */
    private JalvilixSDK(Context context) {
        manager = new PlaybackManager(context, this);
        video = manager.video;
        api = new JalvilixAPIImpl(manager);
        chromecast = new CCastAPIImpl(manager);
        analytics = new AnalyticsAPIImpl(manager);
    }

    /**
     * The SDK, made on the first call after JalvilixConfig.createNew (or after close()); a later
     * call hands the events to the new listeners.
     */
    public static synchronized JalvilixSDK getInstance(Context context,
                                                       JalvilixGlobals.JalvilixDataEventListener dataListener,
                                                       JalvilixGlobals.JalvilixVideoEventListener videoListener) {
        // Every call replaces both listeners, null ones included.
        if (context == null) {
            throw new JalvilixSDKException("Context is null! Unable to create the SDK!");
        }
        if (JalvilixConfig.getInstance() == null) {
            throw new JalvilixSDKException("JalvilixConfig is not initialized! Call JalvilixConfig.createNew first.");
        }
        if (instance == null) {
            instance = new JalvilixSDK(context);
            // Uses the application context when there is one, so the logger doesn't keep an
            // Activity.
            JalvilixErrorLogger.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        instance.manager.setListeners(dataListener, videoListener);
        return instance;
    }

    /**
     * Stops playback, releases the player session and analytics; the next getInstance makes a new
     * SDK.
     */
    public boolean close() {
        return manager.close();
    }

    /**
     * Only clears the static instance when it is still this one, so closing an older SDK can't
     * drop a newer one. ui is cleared either way.
     */
    void onClosed() {
        synchronized (JalvilixSDK.class) {
            if (instance == this) {
                instance = null;
                JalvilixErrorLogger.release();
            }
        }
        ui = null;
    }

    public static void publishDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle bundle) {
        // Read once so a close on another thread can't null it between the check and the call;
        // with no SDK the event is dropped.
        JalvilixSDK sdk = instance;
        if (sdk != null) {
            sdk.manager.publishDataEvent(event, message, bundle);
        }
    }

    public static void publishVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        JalvilixSDK sdk = instance;
        if (sdk != null) {
            sdk.manager.publishVideoEvent(event, bundle);
        }
    }

    public static void publishInternalEvent(SdkInfo.PlayerEvent event, Bundle bundle) {
        JalvilixSDK sdk = instance;
        if (sdk != null) {
            sdk.manager.sendPlayerEvent(event, bundle);
        }
    }

    public static String getPlayerName() {
        return SdkInfo.DISPLAY_NAME;
    }

    public static String getSDKVersion() {
        return SdkInfo.VERSION;
    }
}
