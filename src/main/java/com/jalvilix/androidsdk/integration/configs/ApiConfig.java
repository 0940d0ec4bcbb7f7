/*
 * Binds the "api/" settings to the generic plugin config, with deprecated typed accessors that
 * forward to getParam and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import org.json.JSONObject;

public class ApiConfig extends PluginConfig {
    final static String apiPrefix = "api/";

    public ApiConfig() {
        super(apiPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.ApiParam.class), JalvilixConfig.Plugin.api, JalvilixConfig.ApiParam.class);
    }

    @Deprecated
    public String getApiParam(@NonNull JalvilixConfig.ApiParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setApiParam(@NonNull JalvilixConfig.ApiParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }

    @Override
    public JSONObject toJson() {
        // Returns null instead of a serialized object, so any caller combining plugin JSON gets
        // nothing for this section and must cope with null.
        return null;
    }
}
