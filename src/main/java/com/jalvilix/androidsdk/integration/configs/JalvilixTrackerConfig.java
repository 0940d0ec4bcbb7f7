/*
 * Binds the tracker settings stored under "plugins/anvatotracker/" to the generic plugin config,
 * with default JSON built from the JalvilixTrackerParam enum and the anvatotracker Plugin constant
 * passed to the base constructor.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;

/**
 * Jalvilix tracker plugin settings. The deprecated accessors forward to the generic getParam and
 * setParam.
 */
public class JalvilixTrackerConfig extends PluginConfig {
    final static String jalvilixTrackerPrefix = "plugins/anvatotracker/";
    public JalvilixTrackerConfig() {
        super(jalvilixTrackerPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.JalvilixTrackerParam.class), JalvilixConfig.Plugin.anvatotracker, JalvilixConfig.JalvilixTrackerParam.class);
    }

    @Deprecated
    public String getJalvilixTrackerParam(@NonNull JalvilixConfig.JalvilixTrackerParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setJalvilixTrackerParam(@NonNull JalvilixConfig.JalvilixTrackerParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }
}
