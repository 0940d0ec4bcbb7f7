/*
 * Exposes the authorization flags under "restrictions/authorizations/" as booleans, storing each
 * one as the string "yes" or "no" through the base plugin config.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

public class AccessConfig extends PluginConfig {
    final static String authPrefix = "restrictions/authorizations/";

    public AccessConfig() {
        super(authPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.AuthParams.class), JalvilixConfig.Plugin.auth, JalvilixConfig.AuthParams.class);
    }

    public boolean isAuthorizationEnabled(@NonNull JalvilixConfig.AuthParams key) {
        try {
            // The match ignores case, so "YES" also enables the flag; an absent key falls back to
            // "no" and reads as false.
            return this.getStringOrDefault(authPrefix + key, "no").equalsIgnoreCase("yes");
        } catch (NullPointerException npe) {
            // A null during the lookup is logged, and the flag is then reported as disabled.
            AnvtLog.e(TAG,"Configuration exception, isAuthorizationEnabled() failed " + key + "\t" + npe.getMessage());
        }
        return false;
    }

    public boolean setAuthParams(@NonNull JalvilixConfig.AuthParams key, boolean value) {
        String flag = value ? "yes" : "no";
        return setParam(key.toString(), flag);
    }
}
