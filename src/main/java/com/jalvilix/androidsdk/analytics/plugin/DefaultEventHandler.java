package com.jalvilix.androidsdk.analytics.plugin;

/**
 * Always the last plugin of AnalyticsManager; it reports nothing of its own.
 */
public class DefaultEventHandler implements AnalyticsPlugin {
}
