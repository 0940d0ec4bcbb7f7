/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
