package com.jalvilix.androidsdk.analytics.plugin.nielsen;

import android.content.Context;

/**
 * Nielsen TVR plugin, added when the config switches nielsentvr on. It keeps the user's
 * opt-out URL as the DCR plugin does.
 */
public class NielsenTvrManager extends NielsenDcrManager {

    /**
     * Each instance keeps its own opt-out URL, apart from a DCR plugin's.
     */
    public NielsenTvrManager(Context context) {
        super(context);
    }
}
