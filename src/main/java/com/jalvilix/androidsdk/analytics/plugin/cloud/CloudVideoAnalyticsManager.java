package com.jalvilix.androidsdk.analytics.plugin.cloud;

import android.content.Context;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Cloud video analytics plugin, added when the config switches cloudvideoanalytics on; it reports
 * nothing of its own.
 */
public class CloudVideoAnalyticsManager implements AnalyticsPlugin {

    /**
     * Takes the context as the other plugins made with one do; keeps nothing.
     */
    public CloudVideoAnalyticsManager(Context context) {
    }
}
