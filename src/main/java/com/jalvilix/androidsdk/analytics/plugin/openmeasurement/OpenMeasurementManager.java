package com.jalvilix.androidsdk.analytics.plugin.openmeasurement;

import android.content.Context;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Open Measurement plugin, added when the config switches openmeasurement on; it reports nothing
 * of its own.
 */
public class OpenMeasurementManager implements AnalyticsPlugin {

    /**
     * Takes the context as the other plugins made with one do; keeps nothing.
     */
    public OpenMeasurementManager(Context context) {
    }
}
