/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A plain Java list in place of the native one. */
public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override public void pushMap(ReadableMap map) { values.add(map); }

    @Override public String toString() { return values.toString(); }
}
