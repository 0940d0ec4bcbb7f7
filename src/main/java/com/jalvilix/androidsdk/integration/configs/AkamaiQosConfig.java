/*
 * Binds the settings under "plugins/akamaiqos/" to the generic plugin config and captures the
 * nested mapping object once, at construction; the deprecated accessors only forward to getParam
 * and setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import org.json.JSONObject;

public class AkamaiQosConfig extends PluginConfig {
    final static String akamaiQosPrefix = "plugins/akamaiqos/";
    public JSONObject mapping;
    public AkamaiQosConfig() {
        super(akamaiQosPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.AkamaiQosParam.class), JalvilixConfig.Plugin.akamaiqos, JalvilixConfig.AkamaiQosParam.class);
        // mapping is assigned only when the object is present, so it stays null if the config has
        // no mapping.
        if(this.getJsonObject(akamaiQosPrefix + "mapping") != null) {
            mapping = this.getJsonObject(akamaiQosPrefix + "mapping");
        }
    }

    @Deprecated
    public String getAkamaiQosParam(@NonNull JalvilixConfig.AkamaiQosParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setAkamaiQosParam(@NonNull JalvilixConfig.AkamaiQosParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }
}
