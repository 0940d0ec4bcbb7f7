package com.jalvilix.androidsdk.analytics.plugin.adobe;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Adobe Experience plugin, added when the config switches adobeExperience on; it reports nothing
 * of its own.
 */
public class AdobeExperienceManager implements AnalyticsPlugin {
}
