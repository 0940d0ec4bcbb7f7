package com.jalvilix.androidsdk.analytics.plugin;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Always the last plugin of AnalyticsManager; it reports nothing of its own, and fires the tracking
 * pings that the player asks for: the "url" of a ping request, of the stream's video view beacon
 * (EVENT_SMART_XML) and of an ad break's end.
 */
public class DefaultEventHandler implements AnalyticsPlugin {
    /**
     * One thread for all instances, so pings go out one at a time, in the order asked.
     */
    private static final ExecutorService pings = Executors.newSingleThreadExecutor();

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle b) {
        // Without a bundle or a "url" nothing is sent.
        String url = b != null ? b.getString("url") : null;
        if (url != null && (event == SdkInfo.PlayerEvent.EVENT_PING_REQUEST || event == SdkInfo.PlayerEvent.EVENT_SMART_XML
                || event == SdkInfo.PlayerEvent.EVENT_AD_POD_END)) {
            // Sent off the caller's thread, since the fetch blocks.
            pings.execute(() -> JalvilixNetwork.wgetText(url, 1, 5000, 5000));
        }
        return false;
    }
}
