package com.welvatro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the WelvaTroModule module and the WelvaTroView view manager with the React Native host.
 */
class WelvaTroPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds new module and view manager instances.
        return listOf(WelvaTroModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> {
        return listOf(WelvaTroViewManager())
    }
}
