package com.jalvilix.androidsdk.analytics.plugin;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;

/**
 * One analytics or tracking module fed by AnalyticsManager. Every call has an empty default, so a
 * plugin overrides only what it reports.
 */
public interface AnalyticsPlugin extends SdkInfo.EventListener,
        JalvilixGlobals.JalvilixDataEventListener,
        JalvilixGlobals.JalvilixVideoEventListener {

    /**
     * A query that AnalyticsManager.fetchFromPlugins hands to each plugin until one answers.
     */
    interface DataRequest {
    }

    default void start() {
    }

    default void stop() {
    }

    default void release() {
    }

    default void attachPlayer(JalvilixPlayerUI player) {
    }

    /**
     * Returns the answer to the query, or null when this plugin has none.
     */
    default JSONObject fetchData(DataRequest query, JSONObject qargs) {
        // Null means no answer, so fetchFromPlugins moves on to the next plugin.
        return null;
    }

    /**
     * The three listener defaults return false, the same value the plugins here return.
     */
    @Override
    default boolean onEvent(SdkInfo.PlayerEvent event, Bundle b) {
        return false;
    }

    @Override
    default boolean onDataEvent(JalvilixGlobals.DataEvent event, String msg, Bundle b) {
        return false;
    }

    @Override
    default boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle b) {
        return false;
    }
}
