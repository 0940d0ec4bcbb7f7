/*
 * Reads this plugin's settings under "plugins/conviva/" into public fields and adds them to the
 * toJson output. The field initializers call the base-class getters, and Java runs instance
 * initializers only after super() returns, so they read values after the base constructor has set
 * up the defaults.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import org.json.JSONObject;

/**
 * Conviva config params wrapper
 */

public class ConvivaConfig extends PluginConfig {
    final static String convivaPrefix = "plugins/conviva/";
    public JSONObject mapping = getJsonObject(convivaPrefix + "mapping", new JSONObject());
    /**
     * Looked up at the nested path ".../mapping/context", inside the mapping object, and defaults
     * to an empty object when it is absent.
     */
    public JSONObject context = getJsonObject(convivaPrefix + "mapping" + "/context", new JSONObject());

    public String customerKey = getStringOrDefault(convivaPrefix + "customerKey", null);
    public String gatewayUrl = getStringOrDefault(convivaPrefix + "gatewayUrl", null);
    public boolean isLive = getBoolean(convivaPrefix + "isLive", false);
    public String logLevel = getStringOrDefault(convivaPrefix + "logLevel", null);
    // Session closed delay in milliseconds
    public long sessionClosedDelay = getLong(convivaPrefix + "sessionClosedDelay", 30000);

    public ConvivaConfig() {
        super(convivaPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.ConvivaParam.class), JalvilixConfig.Plugin.conviva, JalvilixConfig.ConvivaParam.class);
    }

    @SuppressWarnings("PMD.AvoidCatchingGenericException")
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // Additionally add the Conviva specific params
        try {
            json.put("gatewayUrl", this.gatewayUrl);
            json.put("customerKey", this.customerKey);

            // Serializing and reparsing mapping gives a separate object, so putting context into
            // it below leaves the mapping field unchanged; any exception here is swallowed, and
            // json keeps whatever was added before the failure.
            JSONObject clonedMapping = new JSONObject(this.mapping.toString());
            // Context is nested inside the copied mapping
            clonedMapping.put("context", this.context);
            json.put("mapping", clonedMapping);
        } catch (Exception ignore) {
        }

        return json;
    }
}
