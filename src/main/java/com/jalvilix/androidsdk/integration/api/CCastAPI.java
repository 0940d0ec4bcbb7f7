package com.jalvilix.androidsdk.integration.api;

import org.json.JSONObject;

/**
 * The SDK's Chromecast API: messages and custom data for the receiver.
 */
public abstract class CCastAPI {
    public abstract boolean sendCustomMessage(String message);

    /**
     * The boolean results report whether the message or data was taken.
     */
    public abstract boolean setCustomData(JSONObject customData);
}
