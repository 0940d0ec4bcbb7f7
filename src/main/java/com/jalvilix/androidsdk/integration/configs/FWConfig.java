/*
 * Binds the settings under "plugins/freewheel/" to the generic plugin config and builds a settings
 * JSON from them. getFWSettings walks every FWParam constant, skips those still holding their
 * bracketed placeholder, keys the rest by camelCaseString, and adds the custom object when one
 * exists; setFWCustomParam creates that custom object on first use.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FWConfig extends PluginConfig {
    final static String fwPrefix = "plugins/freewheel/";
    final static String fwCustomPrefix = "plugins/freewheel/custom/";
    public FWConfig() {
        super(fwPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.FWParam.class), JalvilixConfig.Plugin.freewheel, JalvilixConfig.FWParam.class);
    }

    @Deprecated
    public String getFWParam(@NonNull JalvilixConfig.FWParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setFWParam(@NonNull JalvilixConfig.FWParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }

    public JSONObject getFWSettings() {
        JSONObject fwSettings = new JSONObject();
        try {
            for (JalvilixConfig.FWParam key : JalvilixConfig.FWParam.values()) {
                String config = getParam(key.toString());
                // The unconfigured placeholder is the key name in brackets; for example, a key
                // named abc would hold "[abc]" and be left out.
                String defaultConfig = "[" + key.toString() + "]";

                //Do not include values not configured
                if (config != null && config.equals(defaultConfig)) {
                    continue;
                }
                // A null config also reaches put; in org.json, putting null removes the key, so
                // such a parameter ends up absent.
                fwSettings.put(key.camelCaseString, config); // Use camel case here for Freewheel
            }

            if (this.getFWCustomData() != null) {
                fwSettings.put("custom", this.getFWCustomData());
            }

        } catch (JSONException j) {
            // A JSONException ends the loop, so the returned object may hold only the keys added
            // before the failure.
            AnvtLog.e(TAG,"JSON Exception when creating FW Settings JSON");
        }
        return fwSettings;
    }

    public boolean setFWCustomParam(final String key, final String value){
        if (!isActive()) {
            AnvtLog.e(JalvilixConfig.TAG, getClass() + " is not enabled");
            return false;
        }

        // Only the custom level is created here; the freewheel object at fwPrefix must already
        // exist.
        if (getJsonObject(fwCustomPrefix) == null){
            JSONObject freewheelJson = getJsonObject(fwPrefix);
            try {
                freewheelJson.put("custom", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put custom Json into config in setFWCustomParam");
                return false;
            }
        }

        return setNestedParam(fwCustomPrefix, key, value);
    }

    public JSONObject getFWCustomData() {
        return getJsonObject(fwCustomPrefix);
    }
}
