/*
 * Builds and holds the one SDK configuration. createNew checks its inputs, deep-copies the
 * caller's JSON into the static configJSON, publishes the new instance and then constructs every
 * typed config, which read their values from configJSON. The configs listed by pluginConfigs then
 * each get init with their own section. PluginStatus answers whether a plugin is switched on, and
 * toJSON writes the current instance back out without its secret key. The static configJSON and
 * instance are shared by every reader, so a later createNew replaces what all of them see.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;

import com.jalvilix.androidsdk.integration.configs.AccessConfig;
import com.jalvilix.androidsdk.integration.configs.AdsConfig;
import com.jalvilix.androidsdk.integration.configs.AkamaiQosConfig;
import com.jalvilix.androidsdk.integration.configs.ApiConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreVCEConfig;
import com.jalvilix.androidsdk.integration.configs.ConvivaConfig;
import com.jalvilix.androidsdk.integration.configs.DFPConfig;
import com.jalvilix.androidsdk.integration.configs.FWConfig;
import com.jalvilix.androidsdk.integration.configs.GAMConfig;
import com.jalvilix.androidsdk.integration.configs.JalvilixTrackerConfig;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK configuration: the app's keys, its access URL and the config JSON (configJSON) that the
 * typed configs read and write. createNew makes the one instance that getInstance gives back.
 */
public class JalvilixConfig {
    public static final String TAG = "JalvilixConfig";

    /**
     * The config JSON of the current instance; every PluginConfig reads and writes its section here.
     */
    public static JSONObject configJSON = new JSONObject();
    private static JalvilixConfig instance;

    public enum Plugin {
        auth, api, ads, akamaiqos, anvatotracker, comscore, comscorevce, conviva, dfp, freewheel, gam, pal,
        heartbeat, googleanalytics, cloudvideoanalytics, adobeExperience, moat, nielsendcr, nielsentvr, openmeasurement
    }

    public enum AuthParams {}

    public enum AdsParam {}

    public enum ApiParam {}

    public enum AkamaiQosParam {}

    public enum ConvivaParam {}

    public enum JalvilixTrackerParam {}

    public enum ComscoreParam {
        c2, c3, c4, appname, brandname, implementation_id, project_id
    }

    public enum ComscoreVCEParam {
        did_x, impl_type, platform, device
    }

    public enum DFPParam {
        // enabled is the plugin switch of the section, so DFPConfig.init doesn't take it as a key-value.
        enabled, server_url, clientSide
    }

    public enum DFPClientParam {
        adTagUrl, userAgent, customParams
    }

    public enum GAMParam {
        type, networkCode, apiKey
    }

    /**
     * FreeWheel settings; camelCaseString is the name FreeWheel knows a setting by.
     */
    public enum FWParam {
        ;
        public final String camelCaseString;

        FWParam(String camelCaseString) {
            this.camelCaseString = camelCaseString;
        }
    }

    public enum UserInfo {
        deviceId
    }

    /**
     * Player settings, read from the "video" section.
     */
    public static class VideoConfig extends PluginConfig {
        /**
         * Field initializers run after the PluginConfig constructor, so these lookups use full
         * "video/..." paths against configJSON as it stands when the object is built, each passing
         * its fallback value as the second argument.
         */
        public boolean isImaSdkEnabled = getBoolean("video/isImaSdkEnabled", true);
        public boolean isAdvancedVodExperienceEnabled = getBoolean("video/isAdvancedVodExperienceEnabled", false);
        /**
         * The cast keeps only the low 32 bits of the long value.
         */
        public int minDurationForQualityIncreaseMs = (int) getLong("video/minDurationForQualityIncreaseMs", 10000);
        public int maxDurationForQualityDecreaseMs = (int) getLong("video/maxDurationForQualityDecreaseMs", 25000);
        public long playerLoadThresholdMs = getLong("video/playerLoadThresholdMs", 30000);
        public long playerStallThresholdMs = getLong("video/playerStallThresholdMs", 10000);
        public long metadataLookupTimeout = getLong("video/metadataLookupTimeout", 5000);
        // "ad" or "pod" makes ads skippable; anything else doesn't.
        public String skippableAds = getStringOrDefault("video/skippableAds", "none");
        /**
         * Starts empty; no entry of the config JSON is read into it here.
         */
        public Map<String, String> drmPropertyStrings = new HashMap<>();

        VideoConfig() {
            // No Plugin is passed, and VideoConfig is not in pluginConfigs, so it gets no init
            // call and PluginStatus never matches it.
            super("video/", null, null, null);
        }
    }

    /**
     * PAL nonce settings of the PAL plugin.
     */
    public static class PalConfig extends PluginConfig {
        public String ppid = getStringOrDefault("plugins/pal/ppid", null);
        public String description_url = getStringOrDefault("plugins/pal/description_url", null);

        PalConfig() {
            super("plugins/pal/", null, Plugin.pal, null);
        }
    }

    public static class ChromecastConfig extends PluginConfig {
        public String appId = getStringOrDefault("chromecast/appId", null);

        ChromecastConfig() {
            super("chromecast/", null, null, null);
        }
    }

    public static class HeartbeatConfig extends PluginConfig {
        // Heartbeat 2 instead of heartbeat 1.
        public boolean mIsHb2Enabled = getBoolean("plugins/heartbeat/hb2Enabled", false);

        HeartbeatConfig() {
            super("plugins/heartbeat/", null, Plugin.heartbeat, null);
        }
    }

    public static class UserInfoConfig extends PluginConfig {
        UserInfoConfig() {
            super("userInfo/", null, null, null);
        }

        /**
         * Looks the key up by its enum name, so UserInfo.deviceId reads the "deviceId" entry
         * through getParam.
         */
        public String getUserInfo(UserInfo key) {
            return getParam(key.toString());
        }
    }

    /**
     * Whether a plugin is on: its config's isActive(), or "enabled" of its section under "plugins".
     */
    public class PluginStatus {
        /**
         * Takes the first config in pluginConfigs whose plugin matches and returns its isActive(),
         * without looking at the JSON.
         */
        public boolean isActive(Plugin plugin) {
            for (PluginConfig config : pluginConfigs()) {
                if (config.plugin == plugin) {
                    return config.isActive();
                }
            }
            // Fallback for plugins that no listed config carries: a missing "plugins" object, a
            // missing section or a missing "enabled" flag all give false. For example
            // {"plugins":{"moat":{"enabled":true}}} makes isActive(Plugin.moat) true when no
            // listed config carries Plugin.moat.
            return configJSON.optJSONObject("plugins") != null
                    && configJSON.optJSONObject("plugins").optJSONObject(plugin.toString()) != null
                    && configJSON.optJSONObject("plugins").optJSONObject(plugin.toString()).optBoolean(PluginConfig.ENABLED, false);
        }
    }

    /**
     * anvack holds the app key passed to createNew; ownerId is the JSON's "ownerId" string, or ""
     * when that key is absent.
     */
    public final String anvack;
    /**
     * Handed out only through the package-private getSecKey, and left out of toJSON.
     */
    private final String secKey;
    public final String accessUrl;
    public final String ownerId;

    public AccessConfig access;
    public AdsConfig ads;
    public AkamaiQosConfig akamaiQos;
    public ApiConfig api;
    public ComscoreConfig comscore;
    public ComscoreVCEConfig comscoreVce;
    public ConvivaConfig conviva;
    public DFPConfig dfp;
    public FWConfig freewheel;
    public GAMConfig gam;
    public JalvilixTrackerConfig jalvilixTracker;
    public PalConfig pal;
    public HeartbeatConfig heartbeat;
    public VideoConfig video;
    public ChromecastConfig chromecast;
    public UserInfoConfig userInfo;
    /**
     * As an inner class, PluginStatus reads this instance's config fields through pluginConfigs().
     */
    public final PluginStatus plugin = new PluginStatus();

    /**
     * Private, so createNew is the only way to make a config.
     */
    private JalvilixConfig(String anvack, String secKey, String accessUrl, String ownerId) {
        this.anvack = anvack;
        this.secKey = secKey;
        this.accessUrl = accessUrl;
        this.ownerId = ownerId;
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    /**
     * Makes the SDK config from the app's keys, its config JSON (copied; may be null) and the
     * access URL that video data is asked from. Replaces any earlier config.
     */
    public static synchronized JalvilixConfig createNew(Context context, String appKey, String secKey, JSONObject json, String accessUrl) {
        // The checks and the JSON copy both come before any static field is written, so a
        // createNew that throws here or in the copy leaves the previous instance and configJSON in
        // place.
        if (context == null || appKey == null || appKey.isEmpty()) {
            throw new JalvilixSDKException("JalvilixConfig needs a context and an app key");
        }
        try {
            // Copying through toString gives a deep copy, so later edits to the caller's object
            // don't reach configJSON; a null json starts from an empty object.
            configJSON = json == null ? new JSONObject() : new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new JalvilixSDKException("Config JSON is not valid: " + e.getMessage());
        }
        JalvilixConfig config = new JalvilixConfig(appKey, secKey, accessUrl, configJSON.optString("ownerId", ""));
        // Published before the typed configs exist, so getInstance already returns this object,
        // with its config fields still null, while they are being constructed.
        instance = config;
        // configJSON was replaced above before any of these constructors runs, because their field
        // initializers read from it.
        config.access = new AccessConfig();
        config.ads = new AdsConfig();
        config.akamaiQos = new AkamaiQosConfig();
        config.api = new ApiConfig();
        config.comscore = new ComscoreConfig();
        config.comscoreVce = new ComscoreVCEConfig();
        config.conviva = new ConvivaConfig();
        config.dfp = new DFPConfig();
        config.freewheel = new FWConfig();
        config.gam = new GAMConfig();
        config.jalvilixTracker = new JalvilixTrackerConfig();
        config.pal = new PalConfig();
        config.heartbeat = new HeartbeatConfig();
        config.video = new VideoConfig();
        config.chromecast = new ChromecastConfig();
        config.userInfo = new UserInfoConfig();
        // Only the configs in pluginConfigs are initialized; each gets the section under its
        // prefix, with a fresh empty object passed as the fallback.
        for (PluginConfig pluginConfig : config.pluginConfigs()) {
            pluginConfig.init(pluginConfig.getJsonObject(pluginConfig.prefix, new JSONObject()));
        }
        // Runs after every init call; it is the only step here that uses the context beyond the
        // null check.
        config.comscoreVce.populateComscoreVceFields(context);
        AnvtLog.d(TAG, "JalvilixConfig created for " + accessUrl);
        return config;
    }

    String getSecKey() {
        return secKey;
    }

    private List<PluginConfig> pluginConfigs() {
        // Lists 13 configs: pal and heartbeat are included, while video, chromecast and userInfo
        // are not, so those three are skipped by the init loop, by PluginStatus and by toJSON's
        // plugin loop.
        return Arrays.asList(access, ads, akamaiQos, api, comscore, comscoreVce, conviva, dfp, freewheel, gam, jalvilixTracker, pal, heartbeat);
    }

    /**
     * A placeholder JSON for the keys of a settings enum: each key holds its own name in brackets,
     * which marks it as not configured.
     */
    public static JSONObject createDefaultJSON(Class<? extends Enum> params) {
        // For DFPClientParam, for example, this gives
        // {"adTagUrl":"[adTagUrl]","userAgent":"[userAgent]","customParams":"[customParams]"}.
        JSONObject json = new JSONObject();
        for (Enum param : params.getEnumConstants()) {
            try {
                // put throws JSONException only for a null name or a non-finite number; enum names
                // are never null and the value is a string, so the catch is not reached.
                json.put(param.toString(), "[" + param + "]");
            } catch (JSONException ignore) {
            }
        }
        return json;
    }

    /**
     * The current config: the keys and access URL, and each plugin's settings under its name.
     */
    public static JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // Reads instance once into a local, so a createNew running meanwhile can't switch configs
        // part-way through the output.
        JalvilixConfig config = instance;
        if (config == null) {
            // Before any createNew the result is an empty object.
            return json;
        }
        try {
            json.put("anvack", config.anvack);
            json.put("accessUrl", config.accessUrl);
            json.put("ownerId", config.ownerId);
            // Each plugin section is keyed by its config's Plugin name, and a config whose toJson
            // returns null gets no entry.
            for (PluginConfig pluginConfig : config.pluginConfigs()) {
                JSONObject pluginJson = pluginConfig.toJson();
                if (pluginJson != null) {
                    json.put(pluginConfig.plugin.toString(), pluginJson);
                }
            }
            // The video settings are added after the plugin loop, under "video".
            json.put("video", config.video.toJson());
        } catch (JSONException e) {
            // A failing put is logged, and the keys written before it are still returned.
            AnvtLog.e(TAG, "toJSON failed: " + e.getMessage());
        }
        return json;
    }
}
