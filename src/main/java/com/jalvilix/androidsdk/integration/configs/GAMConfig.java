/*
 * Binds the settings under "plugins/gam/" to the generic plugin config and adds publisher-supplied
 * ad tag parameters, which live only in this object and are merged into the toJson output. The
 * validity check needs an active plugin, a network code that is neither empty nor its
 * "[networkCode]" placeholder, and a type equal to "pod-serve" in any letter case.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GAMConfig extends PluginConfig {
    final static String gamPrefix = "plugins/gam/";
    private Map<String, String> adTagParameters = new HashMap<>();
    public GAMConfig() {
        super(gamPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.GAMParam.class), JalvilixConfig.Plugin.gam, JalvilixConfig.GAMParam.class);
    }

    /**
     * Reads from the JalvilixConfig singleton's gam, not from this instance, and only checks
     * validity. Nothing is activated here.
     */
    public boolean hasRequiredParamsAndActivate() {
        boolean validConfig = true;
        String mcpType = JalvilixConfig.getInstance().gam.getParam(JalvilixConfig.GAMParam.type.name());
        String mcpNetworkCode = JalvilixConfig.getInstance().gam.getParam(JalvilixConfig.GAMParam.networkCode.name());
        // For example, an active plugin with type "POD-SERVE" and networkCode "1234" passes, while
        // type "vod" or a null networkCode fails.
        if (!this.isActive() ||
                mcpNetworkCode == null ||
                mcpNetworkCode.isEmpty() ||
                mcpNetworkCode.equalsIgnoreCase("[networkCode]") ||
                mcpType == null ||
                !mcpType.equalsIgnoreCase("pod-serve")
        ) {
            validConfig = false;
        }
        return validConfig;
    }

    // API to set ad-tag-parameters; null resets them to an empty map.
    public void setAdTagParameters(Map<String, String> adTagParametersMap) {
        if(adTagParametersMap != null) {
            // The caller's map is stored by reference, so the caller's later changes to it are
            // seen here.
            adTagParameters = adTagParametersMap;
        }
        else {
            adTagParameters = new HashMap<>();
        }
    }

    // Retrieve ad-tag-parameters added by publisher
    public Map<String, String> getAdTagParameters() {
        return adTagParameters;
    }

    @Override
    public JSONObject toJson() {
        // An inactive plugin yields null rather than an empty object.
        JSONObject json = null;
        if (this.isActive()) {
            json = super.toJson();
            try {
                json.put("adTagParameters", new JSONObject(this.adTagParameters));
            } catch (Exception ignore) {

            }
        }
        return json;
    }
}
