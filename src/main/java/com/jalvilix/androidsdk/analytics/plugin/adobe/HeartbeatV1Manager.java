package com.jalvilix.androidsdk.analytics.plugin.adobe;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Adobe Heartbeat plugin used when heartbeat is on and heartbeat 2 is not; it reports nothing of
 * its own.
 */
public class HeartbeatV1Manager implements AnalyticsPlugin {
}
