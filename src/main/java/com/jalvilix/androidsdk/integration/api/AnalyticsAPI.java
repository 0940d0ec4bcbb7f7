package com.jalvilix.androidsdk.integration.api;

/**
 * The SDK's analytics API: the Nielsen user opt-out URL.
 */
public abstract class AnalyticsAPI {
    public abstract String getNielsenUserOptOutUrl();

    /**
     * The boolean result reports whether the URL was set.
     */
    public abstract boolean setNielsenUserOptOutUrl(String url);
}
