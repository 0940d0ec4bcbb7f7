/*
 * Reads and writes one section of the shared JalvilixConfig.configJSON tree, named by a
 * slash-separated prefix. Writers (constructor defaults, init, setParam, setPluginEnabled) go
 * through section(), which walks the tree from the root and creates each missing object. Readers
 * go through lookup(), which walks the same path without creating anything. All state lives in
 * that shared tree, so configs built on the same prefix see each other's writes.
 */
package com.jalvilix.androidsdk.integration;

import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A typed view over one section of the SDK config (JalvilixConfig.configJSON), found by a path
 * prefix such as "plugins/dfp/". Paths are keys joined by "/". The section is made when missing,
 * and each key of the defaults that it lacks is added; a plugin is active when its section's
 * "enabled" is true.
 */
public class PluginConfig {
    protected static final String TAG = "PluginConfig";
    protected static final String ENABLED = "enabled";

    /**
     * Must end with "/" because keys are appended by plain concatenation: "plugins/dfp/" +
     * "enabled" gives "plugins/dfp/enabled", while "plugins/dfp" would give "plugins/dfpenabled".
     * Empty parts are skipped, so doubled slashes do no harm.
     */
    protected final String prefix;
    protected final JalvilixConfig.Plugin plugin;
    protected Class<? extends Enum> enumData;

    public PluginConfig(String prefix, JSONObject defaultJSON, JalvilixConfig.Plugin plugin, Class<? extends Enum> enumData) {
        this.prefix = prefix;
        this.plugin = plugin;
        this.enumData = enumData;
        JSONObject section = section();
        if (section != null && defaultJSON != null) {
            Iterator<String> keys = defaultJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only absent keys are filled, so values already in the config outlive the
                // defaults; a key holding JSON null still counts as present.
                if (!section.has(key)) {
                    try {
                        section.put(key, defaultJSON.get(key));
                    } catch (JSONException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Takes the given settings of this section over the ones it holds.
     */
    public void init(JSONObject json) {
        JSONObject section = section();
        // Does nothing for null input, for an unreachable section, or when json is the section
        // itself, since each put would only write a value back to itself. Unlike the constructor,
        // existing keys are overwritten.
        if (json == null || section == null || json == section) {
            return;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                section.put(key, json.get(key));
            } catch (JSONException e) {
                AnvtLog.e(TAG, "init: can't take " + key + " of " + plugin);
            }
        }
    }

    /**
     * This config's section, made (with any missing parent) when absent.
     */
    private JSONObject section() {
        JSONObject node = JalvilixConfig.configJSON;
        try {
            for (String key : prefix.split("/")) {
                if (key.isEmpty()) {
                    continue;
                }
                // optJSONObject also yields null for a value that is present but not an object, so
                // a string or number on the path is replaced by a new empty object.
                JSONObject child = node.optJSONObject(key);
                if (child == null) {
                    child = new JSONObject();
                    node.put(key, child);
                }
                node = child;
            }
        } catch (JSONException e) {
            return null;
        }
        return node;
    }

    /**
     * The value at path, or null when a part of the path is missing or not an object.
     */
    private static Object lookup(String path) {
        Object node = JalvilixConfig.configJSON;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (!(node instanceof JSONObject)) {
                return null;
            }
            node = ((JSONObject) node).opt(key);
        }
        // A missing key makes node null, and the next part then returns null through the
        // instanceof check; JSON null is reported as null too. An empty path returns the whole
        // config.
        return node == JSONObject.NULL ? null : node;
    }

    protected String getStringOrDefault(String path, String defaultValue) {
        Object value = lookup(path);
        // Non-object values are turned to text, so the number 5 comes back as "5"; an object gives
        // the default.
        return value == null || value instanceof JSONObject ? defaultValue : value.toString();
    }

    protected JSONObject getJsonObject(String path) {
        Object value = lookup(path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    protected JSONObject getJsonObject(String path, JSONObject defaultValue) {
        JSONObject value = getJsonObject(path);
        return value != null ? value : defaultValue;
    }

    protected boolean getBoolean(String path, boolean defaultValue) {
        Object value = lookup(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only the strings "true" and "false", in any case, are accepted; "yes" or "1" give the
        // default.
        if (value instanceof String && (((String) value).equalsIgnoreCase("true") || ((String) value).equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    protected long getLong(String path, long defaultValue) {
        Object value = lookup(path);
        try {
            // A missing value becomes the string "null", whose parse throws and yields the
            // default; a stored 2.9 is truncated to 2 by longValue().
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    protected double getDouble(String path, double defaultValue) {
        Object value = lookup(path);
        try {
            // A missing value or a boolean fails the parse of its text and yields the default; the
            // string "1.5" parses to 1.5.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Puts key = value in the object at path (prefix); false when that object is missing.
     */
    protected boolean setNestedParam(String path, String key, String value) {
        // Unlike setParam, this does not create the target: a missing path returns false.
        JSONObject node = getJsonObject(path);
        if (node == null) {
            return false;
        }
        try {
            node.put(key, value);
            return true;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "setNestedParam failed for " + path + key);
            return false;
        }
    }

    public boolean setParam(String key, String value) {
        JSONObject section = section();
        if (section == null) {
            return false;
        }
        try {
            // The value is stored as a string; getBoolean still parses it, so setParam("enabled",
            // "true") makes isActive() true.
            section.put(key, value);
            return true;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "setParam failed for " + prefix + key);
            return false;
        }
    }

    public String getParam(String key) {
        return getStringOrDefault(prefix + key, null);
    }

    public boolean isActive() {
        return getBoolean(prefix + ENABLED, false);
    }

    public boolean setPluginEnabled(boolean enabled) {
        JSONObject section = section();
        if (section == null) {
            return false;
        }
        try {
            section.put(ENABLED, enabled);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A copy of this config's section.
     */
    public JSONObject toJson() {
        JSONObject section = section();
        try {
            // Round-tripping through text gives a deep copy, so changes to the result do not reach
            // the shared config.
            return section == null ? null : new JSONObject(section.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
