/*
 * Exposes top-level SDK actions by delegating to the playback manager: closing it, and requesting
 * an MCP feed after each feed URL has been checked for correct form. The validated list reaches
 * the manager inside a Bundle under the "urls" key, together with the JALVILIX_GET_MCP_FEED event.
 */
package com.jalvilix.androidsdk.integration.playback;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;
import com.jalvilix.androidsdk.integration.api.JalvilixAPI;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class JalvilixAPIImpl extends JalvilixAPI {
    private static final String logTag = JalvilixSDK.class.getSimpleName();
    private final PlaybackManager sdk;

    public JalvilixAPIImpl(PlaybackManager sdk) {
        this.sdk = sdk;
    }

    @Override
    public boolean close() {
        return sdk.close();
    }

    @Override
    public boolean getMCPFeed(ArrayList<String> urls) {
        AnvtLog.d(logTag, "JalvilixSDK::getMCPFeed() " + urls);
        // A null list is rejected, but an empty list passes the loop and is still sent as a
        // request with no URLs.
        if (urls == null) {
            AnvtLog.e(logTag, "JalvilixSDK::getMCPFeed: Please don't set urls to null.");
            return false;
        }
        // The first malformed entry aborts the whole request. For example, in a two-element list
        // whose second entry has no scheme, false is returned and nothing reaches the manager.
        for (String url : urls) {
            try {
                // Only checks that the url is well-formed
                new URL(url);
            } catch (MalformedURLException e) {
                AnvtLog.e(logTag, "JalvilixSDK::getMCPFeed: Bad url for mcp feed: " + url);
                return false;
            }
        }
        Bundle parameters = new Bundle();
        parameters.putStringArrayList("urls", urls);
        // The boolean returned is the manager's own result for the request.
        return sdk.request(PlaybackEvents.PlaybackEvent.JALVILIX_GET_MCP_FEED, parameters, null);
    }
}
