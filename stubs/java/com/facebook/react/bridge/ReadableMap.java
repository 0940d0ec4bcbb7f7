/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
