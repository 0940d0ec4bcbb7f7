package com.jalvilix.androidsdk.analytics.plugin;

import android.content.Context;

/**
 * Google Analytics plugin, added when the config switches googleanalytics on; it reports nothing
 * of its own.
 */
public class GoogleAnalyticsManager implements AnalyticsPlugin {

    /**
     * The context is not kept; every callback keeps the interface's empty default.
     */
    public GoogleAnalyticsManager(Context context) {
    }
}
