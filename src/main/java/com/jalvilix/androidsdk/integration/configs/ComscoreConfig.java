/*
 * Binds the settings under "plugins/comscore/" to the generic plugin config, with deprecated typed
 * accessors that forward to getParam and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import org.json.JSONObject;

public class ComscoreConfig extends PluginConfig {
    final static String comscorePrefix = "plugins/comscore/";
    public JSONObject mapping;
    public ComscoreConfig() {
        super(comscorePrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.ComscoreParam.class), JalvilixConfig.Plugin.comscore, JalvilixConfig.ComscoreParam.class);
        // Assigned straight from the lookup with no presence check, so mapping takes whatever
        // getJsonObject yields when the key is missing.
        mapping = this.getJsonObject(comscorePrefix + "mapping");
    }

    @Deprecated
    public String getComscoreParam(@NonNull JalvilixConfig.ComscoreParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setComscoreParam(@NonNull JalvilixConfig.ComscoreParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }
}
