package com.talmetec;

import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the maps that JavaScript passes into the string maps that the Adobe SDK takes.
 */
class AnalyticsMapUtil {

    /** Each value becomes its string form; a null map stays null. */
    static Map<String, String> toStringMap(final ReadableMap map) {
        if (map == null) {
            return null;
        }
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            // Null values stay null. Numbers arrive as Double, so 5 becomes "5.0".
            strings.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return strings;
    }
}
