/*
 * Builds an ordered list of analytics plugins from the active plugin flags in JalvilixConfig. It
 * then passes every lifecycle call, player event, data event and video event to each plugin in
 * that order. The constructor fixes the list: ComscoreMapper is always first, DefaultEventHandler
 * always last, and each optional plugin sits between them only when its flag is on. start, stop,
 * release and attachPlayer loop over the whole list, so callers drive every plugin through this
 * one object. fetchFromPlugins instead stops at the first plugin that answers.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.analytics.plugin.AkamaiQosManager;
import com.jalvilix.androidsdk.analytics.plugin.AnalyticsPlugin;
import com.jalvilix.androidsdk.analytics2.ComScoreManager;
import com.jalvilix.androidsdk.analytics2.ConvivaManager;
import com.jalvilix.androidsdk.analytics.plugin.DefaultEventHandler;
import com.jalvilix.androidsdk.analytics.plugin.GoogleAnalyticsManager;
import com.jalvilix.androidsdk.analytics.plugin.MoatManager;
import com.jalvilix.androidsdk.analytics.plugin.adobe.AdobeExperienceManager;
import com.jalvilix.androidsdk.analytics.plugin.adobe.HeartbeatV1Manager;
import com.jalvilix.androidsdk.analytics.plugin.adobe.HeartbeatV2Manager;
import com.jalvilix.androidsdk.analytics.plugin.cloud.CloudVideoAnalyticsManager;
import com.jalvilix.androidsdk.analytics.plugin.nielsen.NielsenDcrManager;
import com.jalvilix.androidsdk.analytics.plugin.nielsen.NielsenTvrManager;
import com.jalvilix.androidsdk.analytics.plugin.openmeasurement.OpenMeasurementManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.AnalyticsController;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AnalyticsManager implements SdkInfo.EventListener,
        JalvilixGlobals.JalvilixDataEventListener,
        JalvilixGlobals.JalvilixVideoEventListener {

    private static final String logTag = "a";

    /**
     * Plugins in the order they were added, which decides who answers fetchFromPlugins first and
     * the order in which every broadcast reaches them; filled only in the constructor.
     */
    private final ArrayList<AnalyticsPlugin> plugins;
    /**
     * Held weakly so the manager does not keep the Context from being garbage collected; get() can
     * return null once the Context is gone.
     */
    protected WeakReference<Context> contextRef;

    public AnalyticsManager(Context c) {

        // A null context or an uninitialised config fails fast with an JalvilixSDKException rather
        // than building a manager with no plugins.
        if (c == null) {
            AnvtLog.e(logTag, "Context is null or invalid! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("Context is null or invalid! Unable to create Analytics Manager!");
        }

        JalvilixConfig ac = JalvilixConfig.getInstance();
        if (ac == null) {
            AnvtLog.e(logTag, "JalvilixConfig is not initialized! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("JalvilixConfig is not initialized! Unable to create Analytics Manager!");
        }

        contextRef = new WeakReference<>(c);
        // Same singleton that was just checked as ac, so it is non-null here.
        JalvilixConfig config = JalvilixConfig.getInstance();

        plugins = new ArrayList<>();

        // Added unconditionally, so it is first in every list and is asked first by
        // fetchFromPlugins.
        plugins.add(new ComscoreMapper());

        // Reads the pal flag through getInstance() again, which returns the same config object as
        // config.
        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.pal)) {
            plugins.add(new AnalyticsController(c));
        }

        boolean active = config.plugin.isActive(JalvilixConfig.Plugin.akamaiqos);
        if (active) {
            plugins.add(new AkamaiQosManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.comscore);
        if (active) {
            plugins.add(new ComScoreManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.comscorevce);
        if (active) {
            AnvtLog.d(logTag, "Warning! ComScoreVCE is not implemented yet!");
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.conviva);
        if (active) {

            try {
                ConvivaManager cm = null;
                // A positive sessionClosedDelay takes the instance from
                // ConvivaManager.getInstance; zero or a negative value builds a new ConvivaManager
                // for this manager.
                if (JalvilixConfig.getInstance().conviva.sessionClosedDelay > 0) {
                    cm = ConvivaManager.getInstance(c);
                } else {
                    cm = new ConvivaManager(c);
                }
                if (cm != null) {
                    plugins.add(cm);
                }
            } catch (Exception ex) {/* ignore */}
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.googleanalytics);
        if (active) {
            plugins.add(new GoogleAnalyticsManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.cloudvideoanalytics);
        if (active) {
            plugins.add(new CloudVideoAnalyticsManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.adobeExperience);
        if (active) {
            plugins.add(new AdobeExperienceManager());
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.heartbeat);
        if (active) {

            // decide on which plugin to use.  heartbeat or heartbeat2.
            if (config.heartbeat.mIsHb2Enabled) {
                plugins.add(new HeartbeatV2Manager());
            } else {
                plugins.add(new HeartbeatV1Manager());
            }
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.moat);
        if ( active ) {
            plugins.add(new MoatManager());
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.nielsendcr);
        if ( active ) {
            plugins.add(new NielsenDcrManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.nielsentvr);
        if ( active ) {
            plugins.add(new NielsenTvrManager(c));
        }

        active = config.plugin.isActive(JalvilixConfig.Plugin.openmeasurement);
        if (active) {
            plugins.add(new OpenMeasurementManager(c));
        }

        // Added last, so in fetchFromPlugins it is asked only after every other plugin returned
        // null.
        plugins.add(new DefaultEventHandler());
    }

    public void start() {
        // Runs in list order; an exception from one plugin propagates and skips the plugins after
        // it, and the same holds for stop and release.
        for (AnalyticsPlugin plugin : plugins) {
            plugin.start();
        }
    }

    /**
     * Returns the first non-null result in list order, or null when no plugin answers. Example: if
     * ComscoreMapper returns null and the next plugin returns an object, that object is returned
     * and later plugins are never asked.
     */
    public JSONObject fetchFromPlugins(AnalyticsPlugin.DataRequest query, JSONObject qargs) {
        for (AnalyticsPlugin plugin : plugins) {
            JSONObject result = plugin.fetchData(query, qargs);
            if (result != null) return result;
        }
        return null;
    }

    public void stop() {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.stop();
        }
    }

    public void release() {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.release();
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent e, String msg, Bundle b) {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onDataEvent(e, msg, b);
        }
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent e, Bundle b) {
        for (AnalyticsPlugin plugin : plugins) {
            plugin.onEvent(e, b);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent e, Bundle b) {
        for (AnalyticsPlugin plugin: plugins) {
            plugin.onVideoEvent(e, b);
        }
        return false;
    }

    /**
     * Hands the same player UI to every plugin in list order.
     */
    public void attachPlayer(JalvilixPlayerUI player) {
        for(AnalyticsPlugin plugin : plugins) {
            plugin.attachPlayer(player);
        }
    }

    /**
     * The match must be the exact fully qualified class name, for example
     * "com.jalvilix.androidsdk.analytics.plugin.MoatManager". A simple name never matches.
     */
    public AnalyticsPlugin findPlugin(String searchstr) {
        if (plugins != null) {
            for (AnalyticsPlugin plugin : plugins) {
                // Compares the runtime class name and returns the first match in list order.
                if (plugin.getClass().getName().equals(searchstr)) {
                    return plugin;
                }
            }
        }
        return null;
    }
}
