/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.uimanager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;

public class UIManagerModule implements NativeModule {
    private final NativeViewHierarchyManager viewHierarchyManager;

    public UIManagerModule(ReactContext reactContext) {
        viewHierarchyManager = new NativeViewHierarchyManager(reactContext);
    }

    @Override public String getName() { return "UIManager"; }

    /** Runs the block on the UI thread once the views are mounted. */
    public void addUIBlock(UIBlock block) {
        // Posts at once; React Native runs it with the next UI batch.
        UiThreadUtil.runOnUiThread(() -> block.execute(viewHierarchyManager));
    }
}
