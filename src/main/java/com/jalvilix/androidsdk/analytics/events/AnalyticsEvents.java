package com.jalvilix.androidsdk.analytics.events;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;

/**
 * Requests that the SDK's API sends to the analytics plugins.
 */
public class AnalyticsEvents {

    /**
     * The GET request is answered with {"optOutUrl": url}; the SET request carries that same JSON.
     */
    public enum Event implements AnalyticsPlugin.DataRequest {
        /**
         * Answered through fetchData as {"optOutUrl": url}.
         */
        NIELSEN_GET_OPT_OUT_URL,
        /**
         * Its arguments have the same shape as the GET answer.
         */
        NIELSEN_SET_OPT_OUT_URL
    }
}
