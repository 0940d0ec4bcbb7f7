/*
 * Holds preroll ad settings, keeping parameters in its own adParams object and the enabled flag in
 * a local field, so setParam, getParam and isActive bypass the shared configuration that the base
 * class uses.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsConfig extends PluginConfig {
    static final String prerollPrefix = "preroll/";
    static final String adTagUrlKey = "preroll/adTagUrl";

    public final JSONObject adParams;
    public String prerollAdTagUrl;

    private boolean pluginEnabled = true;

    public AdsConfig() {
        super(prerollPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.AdsParam.class), JalvilixConfig.Plugin.ads, JalvilixConfig.AdsParam.class);
        adParams = new JSONObject();
        // Assigned once at construction; it is null when the preroll/adTagUrl key is absent.
        prerollAdTagUrl = getStringOrDefault(adTagUrlKey, null);
    }

    @Override
    public boolean setPluginEnabled(boolean enabled) {
        pluginEnabled = enabled;
        return true;
    }

    @Override
    public boolean isActive() {
        return pluginEnabled;
    }

    @Override
    public boolean setParam(String key, String value) {
        try {
            adParams.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String getParam(String key) {
        // optString yields an empty string rather than null for a missing key.
        return adParams.optString(key);
    }
}
