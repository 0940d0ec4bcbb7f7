package com.jalvilix.androidsdk.analytics.plugin;

/**
 * Moat plugin, added when the config switches moat on; it reports nothing of its own.
 */
public class MoatManager implements AnalyticsPlugin {
}
