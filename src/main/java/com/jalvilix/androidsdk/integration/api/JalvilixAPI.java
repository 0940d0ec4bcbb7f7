package com.jalvilix.androidsdk.integration.api;

import java.util.ArrayList;

/**
 * The SDK's own API: closing the SDK and fetching MCP feeds.
 */
public abstract class JalvilixAPI {
    public abstract boolean close();

    /**
     * urls holds the feed addresses to fetch.
     */
    public abstract boolean getMCPFeed(ArrayList<String> urls);
}
