/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
