/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** A plain Java map in place of the native one. */
public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public WritableNativeMap() {
    }

    WritableNativeMap(Map<String, Object> map) {
        values.putAll(map);
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }

    @Override public String getString(String name) { return (String) values.get(name); }

    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }

    @Override public void putString(String key, String value) { values.put(key, value); }

    @Override public void putDouble(String key, double value) { values.put(key, value); }

    @Override public void putArray(String key, WritableArray value) { values.put(key, value); }

    @Override public String toString() { return values.toString(); }
}
