/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactContext;

/** Resolves a mounted view by its react tag, which is its id in the current activity. */
public class NativeViewHierarchyManager {
    private final ReactContext reactContext;

    NativeViewHierarchyManager(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    public View resolveView(int tag) {
        View view = reactContext.getCurrentActivity().findViewById(tag);
        // React Native throws IllegalViewOperationException here, not IllegalArgumentException.
        if (view == null) throw new IllegalArgumentException("no view for tag " + tag);
        return view;
    }
}
