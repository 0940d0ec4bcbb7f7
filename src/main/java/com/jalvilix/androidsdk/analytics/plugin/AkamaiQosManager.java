package com.jalvilix.androidsdk.analytics.plugin;

import android.content.Context;

/**
 * Akamai QoS plugin, added when the config switches akamaiqos on; it reports nothing of its own.
 */
public class AkamaiQosManager implements AnalyticsPlugin {

    /**
     * The context is not kept; every callback keeps the interface's empty default.
     */
    public AkamaiQosManager(Context context) {
    }
}
