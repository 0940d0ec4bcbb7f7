/*
 * Manages the ad plugin settings under "plugins/dfp/" in three groups: typed parameters named by
 * the DFPParam enum, free-form key/values found in the init JSON, and a nested clientSide object
 * with its own customParams. init lets the base class load the JSON first, then copies each
 * top-level key that is not an enum constant into keyValues. The client-side setters check
 * isActive, create any missing dfp, clientSide and customParams objects one level at a time, then
 * write through setNestedParam. initialize and removeDFPClientCustomParams instead reach into
 * JalvilixConfig.configJSON directly.
 */
package com.jalvilix.androidsdk.integration.configs;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginConfig;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.DFPParams;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DFPConfig extends PluginConfig {
    final static String dfpPrefix = "plugins/dfp/";
    final static String dfpClientPrefix = "plugins/dfp/clientSide/";
    final static String dfpCustomParamsPrefix = "plugins/dfp/clientSide/customParams/";

    /**
     * Custom key/values gathered by init or setKeyValues; putting a key again overwrites its
     * value.
     */
    final HashMap<String, String> keyValues;
    /**
     * Built once in the constructor from the clientSide values present at that moment; init does
     * not rebuild it.
     */
    public DFPClientConfig clientSide;

    public DFPConfig() {
        super(dfpPrefix, JalvilixConfig.createDefaultJSON(JalvilixConfig.DFPParam.class), JalvilixConfig.Plugin.dfp, JalvilixConfig.DFPParam.class);
        keyValues = new HashMap<>();
        clientSide = new DFPClientConfig();
    }

    /**
     * Numeric client-side settings in which a missing or non-positive value becomes null, so
     * callers can tell an unset value from a real number.
     */
    public class DFPClientConfig {
        public Float vastLoadTimeout;
        public Float loadVideoTimeout;
        public Float adsRequestTimeout;
        public Integer bitrate;
        public Boolean isDebugMode;

        public DFPClientConfig() {
            // -1 is the default for a missing key; with the > 0 tests below, a configured 0 also
            // counts as unset. For example, vastLoadTimeout 5 gives Float 5.0, while 0 or no key
            // gives null.
            double vlt = getDouble(dfpClientPrefix + "vastLoadTimeout", -1);
            double lvt = getDouble(dfpClientPrefix + "loadVideoTimeout", -1);
            double art = getDouble(dfpClientPrefix + "adsRequestTimeout", -1);
            long br = getLong(dfpClientPrefix + "bitrate", -1);

            vastLoadTimeout = (vlt > 0) ? Float.valueOf((float) vlt) : null;
            loadVideoTimeout = (lvt > 0) ? Float.valueOf((float) lvt) : null;
            adsRequestTimeout = (art > 0) ? Float.valueOf((float) art) : null;
            // The long is narrowed with an int cast, so a bitrate above Integer.MAX_VALUE wraps to
            // a different value.
            bitrate = (br > 0) ? Integer.valueOf((int) br) : null;
            isDebugMode = false;
        }
    }

    @Override
    public void init(JSONObject json) {
        super.init(json);
        Set<String> definedKeys = new HashSet<>();
        // Collects the names of enumData's constants; any top-level key outside this set is
        // treated as a custom key/value.
        for(Enum param : enumData.getEnumConstants()) {  //Add all known dfp params to the list
            definedKeys.add(param.toString());
        }

        Iterator<String> keys = json.keys();
        while(keys.hasNext()) {
            String jsonKey = keys.next();
            try {
                if (!definedKeys.contains(jsonKey)) {
                    // A JSONException on one key is logged at debug level, and only that key is
                    // skipped; the loop carries on.
                    setKeyValues(jsonKey, json.getString(jsonKey));

                }
            } catch (JSONException e) {
                AnvtLog.d(TAG, String.format("Adding custom key value for DFP JSON param %s skipped", jsonKey));
            }
        }
    }

    @SuppressWarnings("unused")
    public HashMap<String, String> getDFPKeyValues() {
        // Returns the field itself, so a caller's changes to the map show up in this config.
        return keyValues;
    }

    @SuppressWarnings("WeakerAccess")
    public void setKeyValues(final String key, final String value) {
        keyValues.put(key, value);
    }

    @SuppressWarnings("WeakerAccess")
    public String getDFPClientParam (@NonNull JalvilixConfig.DFPClientParam key) {
        // Reads the clientSide path directly, so it sees later writes, unlike the clientSide
        // object built at construction.
        return getStringOrDefault(dfpClientPrefix + key.toString(), null);
    }

    @Deprecated
    public String getDFPParam(@NonNull final JalvilixConfig.DFPParam key) {
        return this.getParam(key.toString());
    }

    @Deprecated
    public boolean setDFPParam(@NonNull final JalvilixConfig.DFPParam key, @NonNull final String value) {
        return setParam(key.toString(), value);
    }

    @Deprecated
    public String getDFPParam(@NonNull final String key) {
        return this.getParam(key);
    }

    @Deprecated
    public boolean setDFPParam(@NonNull final String key, @NonNull final String value) {
        return setParam(key, value);
    }

    @Override
    public boolean setParam(String name, String value) {
        // Each name passed to setParam, including those from the string-keyed overloads, is added
        // to DFPParams.dfpParams before the base class stores the value.
        DFPParams.dfpParams.add(name);
        return super.setParam(name, value);
    }

    @SuppressWarnings("unused")
    public boolean removeDFPClientCustomParams(){
        if (!isActive()) {
            AnvtLog.e(JalvilixConfig.TAG, getClass() + " is not enabled");
            return false;
        }

        try {
            // Goes through JalvilixConfig.configJSON rather than the path helpers, so plugins, dfp
            // and clientSide must already exist, or getJSONObject throws and false is returned.
            JSONObject pluginsJson = JalvilixConfig.configJSON.getJSONObject("plugins");
            JSONObject dfpJson = pluginsJson.getJSONObject(JalvilixConfig.Plugin.dfp.toString());
            JSONObject clientSideJson = dfpJson.getJSONObject(JalvilixConfig.DFPParam.clientSide.toString());
            clientSideJson.put(JalvilixConfig.DFPClientParam.customParams.toString(), new JSONObject());
            return true;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Configuration exception, removeDFPClientCustomParams() failed " + "\t" + e.getMessage());
        }

        return false;
    }

    public boolean setDFPClientCustomParam(@NonNull String key, @NonNull String value) {
        if (!isActive()) {
            AnvtLog.e(JalvilixConfig.TAG, getClass() + " is not enabled");
            return false;
        }
        
        // Each missing level is created parent first, because the next lookup needs the level
        // above it; e.g. with only plugins present, the three blocks add dfp, then clientSide,
        // then customParams.
        if (getJsonObject("plugins/dfp") == null){
            JSONObject pluginsJson = getJsonObject("plugins");
            try {
                pluginsJson.put("dfp", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put dfp Json into config in setDFPClientCustomParam");
                return false;
            }
        }

        if (getJsonObject("plugins/dfp/clientSide") == null){
            JSONObject dfpJson = getJsonObject("plugins/dfp");
            try {
                dfpJson.put("clientSide", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put clientSide Json into config in setDFPClientCustomParam");
                return false;
            }
        }

        if (getJsonObject("plugins/dfp/clientSide/customParams") == null){
            JSONObject clientJson = getJsonObject("plugins/dfp/clientSide");
            try {
                clientJson.put("customParams", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put customParams Json into config in setDFPClientCustomParam");
                return false;
            }
        }

        return setNestedParam(dfpCustomParamsPrefix, key, value);
    }

    @SuppressWarnings("unused")
    public String getDFPClientCustomParam (@NonNull String key) {
        return getStringOrDefault(dfpCustomParamsPrefix + key, null);
    }

    @SuppressWarnings("unused")
    public boolean setDFPClientParam(@NonNull JalvilixConfig.DFPClientParam key, String value) {
        if (!isActive()) {
            AnvtLog.e(JalvilixConfig.TAG, getClass() + " is not enabled");
            return false;
        }

        // The same level-by-level creation as in setDFPClientCustomParam, stopping at clientSide
        // because the value is stored there directly.
        if (getJsonObject("plugins/dfp") == null){
            JSONObject pluginsJson = getJsonObject("plugins");
            try {
                pluginsJson.put("dfp", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put dfp Json into config in setDFPClientParam");
                return false;
            }
        }

        if (getJsonObject("plugins/dfp/clientSide") == null){
            JSONObject dfpJson = getJsonObject("plugins/dfp");
            try {
                dfpJson.put("clientSide", new JSONObject());
            }
            catch (JSONException e) {
                AnvtLog.e(TAG, "failed to put clientSide Json into config in setDFPClientParam");
                return false;
            }
        }

        return setNestedParam(dfpClientPrefix, key.toString(), value);
    }

    /**
     * Replaces the dfp clientSide object with an empty one and sets server_url to an empty string,
     * without checking isActive; plugins and plugins/dfp must already exist, or false is returned.
     */
    public boolean initialize() {
        try {
            JSONObject pluginsJson = JalvilixConfig.configJSON.getJSONObject("plugins");
            JSONObject dfpPluginJson = pluginsJson.getJSONObject(JalvilixConfig.Plugin.dfp.toString());
            dfpPluginJson.put(JalvilixConfig.DFPParam.clientSide.toString(), new JSONObject());
            setParam(JalvilixConfig.DFPParam.server_url.toString(), "");
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

}
