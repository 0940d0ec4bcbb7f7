package com.jalvilix.androidsdk.player;

import android.content.Context;

import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.integration.JalvilixConfig;

import java.lang.ref.WeakReference;

/**
 * The PAL plugin: AnalyticsManager adds it when the config switches pal on, and the video API
 * asks it whether to request a PAL nonce before an MCP load.
 */
public class AnalyticsController implements AnalyticsPlugin {

    /**
     * Held weakly so this plugin does not keep the UI alive; null until setPlayerUI.
     */
    private WeakReference<JalvilixPlayerUI> playerUI;

    public AnalyticsController(Context context) {
    }

    public void setPlayerUI(JalvilixPlayerUI ui) {
        playerUI = new WeakReference<>(ui);
    }

    public boolean isPalEnabled() {
        JalvilixConfig config = JalvilixConfig.getInstance();
        // Before a config exists, pal counts as off.
        return config != null && config.plugin.isActive(JalvilixConfig.Plugin.pal);
    }
}
