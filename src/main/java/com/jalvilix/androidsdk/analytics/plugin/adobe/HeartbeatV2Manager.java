package com.jalvilix.androidsdk.analytics.plugin.adobe;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Adobe Heartbeat 2 plugin used when heartbeat 2 is enabled; it reports nothing of its own.
 */
public class HeartbeatV2Manager implements AnalyticsPlugin {
}
