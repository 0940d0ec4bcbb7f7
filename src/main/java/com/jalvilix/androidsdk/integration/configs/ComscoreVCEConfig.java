/*
 * Binds the settings under "plugins/comscorevce/" to the generic plugin config and can fill four
 * device-describing parameters from the Android runtime. populateComscoreVceFields needs a live
 * Context; it writes the ANDROID_ID, a fixed implementation type "a", the platform name and the
 * Build.DEVICE value through setParam.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

public class ComscoreVCEConfig extends PluginConfig {
    final static String comscoreVcePrefix = "plugins/comscorevce/";
    public ComscoreVCEConfig() {
        super(comscoreVcePrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.ComscoreVCEParam.class), JalvilixConfig.Plugin.comscorevce, JalvilixConfig.ComscoreVCEParam.class);
    }

    @Deprecated
    public String getComscoreVCEParam(@NonNull JalvilixConfig.ComscoreVCEParam key) {
        return getParam(key.toString());
    }

    @Deprecated
    public boolean setComscoreVCEParam(@NonNull JalvilixConfig.ComscoreVCEParam key, @NonNull String value) {
        return setParam(key.toString(), value);
    }

    @SuppressLint("HardwareIds")
    public void populateComscoreVceFields(Context ctx){
        // A null Context is logged and nothing is written, so any values set earlier stay in
        // place.
        if (ctx == null) {
            AnvtLog.e(TAG, "Context became null");
            return;
        }

        // Reading ANDROID_ID needs the ContentResolver, which is why a Context is required; the
        // HardwareIds lint warning on this read is suppressed above.
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        setParam(JalvilixConfig.ComscoreVCEParam.did_x.toString(), deviceId);
        setParam(JalvilixConfig.ComscoreVCEParam.impl_type.toString(), "a");
        setParam(JalvilixConfig.ComscoreVCEParam.platform.toString(), "android");
        setParam(JalvilixConfig.ComscoreVCEParam.device.toString(), Build.DEVICE);
    }
}
