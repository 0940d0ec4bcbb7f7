package com.welvatro

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Exposes WelvaTro to JS as the native view "WelvaTroView".
 */
class WelvaTroViewManager : SimpleViewManager<WelvaTro>() {
    override fun getName(): String {
        return "WelvaTroView"
    }

    /**
     * Return a view instance
     */
    override fun createViewInstance(reactContext: ThemedReactContext): WelvaTro {
        // Returns the shared singleton, so every mounted WelvaTroView is the same view instance
        // as the one the module controls.
        return WelvaTro.getInstance(reactContext)
    }

    @ReactProp(name = "appKey")
    fun setAppKey(view: WelvaTro, appKey: String) {
        view.setAppKey(appKey)
    }

    @ReactProp(name = "secKey")
    fun setSecKey(view: WelvaTro, secKey: String) {
        view.setSecKey(secKey)
    }

}
