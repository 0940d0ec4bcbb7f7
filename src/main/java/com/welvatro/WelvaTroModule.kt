/*
 * Turns each JS call into one method call on the WelvaTro instance that getInstance returns for
 * the stored React context. Each bridge method only posts a lambda and returns at once, so the
 * work runs later on the UI thread, in the order the calls were posted. No method returns a value
 * or reports an error back to JS.
 */
package com.welvatro

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Bridge module that forwards every JS call to the shared WelvaTro instance; each call is posted
 * to the UI thread because the player is an Android view.
 */
class WelvaTroModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    /**
     * Held as the context for every getInstance call; it is set once from the constructor argument
     * and never reassigned here.
     */
    private var reactContext: ReactContext = context

    /**
     * JS finds this module by the returned string, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "WelvaTroModule"
    }

    /**
     * Calls getInstance and discards the result, so any effect of start comes from getInstance
     * itself.
     */
    @ReactMethod
    fun start() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext)
        }
    }

    /**
     * The nineteen arguments go to load by position, in this same order. Many of them are Strings,
     * so a swapped pair still compiles. Any added or reordered parameter must match in the JS call
     * and in the load call.
     */
    @ReactMethod
    fun loadVideo(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        siteDomain: String,
        privacyFlag: String,
        station: String,
        ppid: String,
        postTitle: String,
        adUnitPath: String,
        pageType: String,
        descriptionUrl: String,
        disableAds: Boolean,
        nielsenAppId: String
    ) {

        // The lambda captures the arguments and reads them when it runs on the UI thread, after
        // loadVideo has returned.
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).load(videoId, isLive, autoplay, startMuted, postId, vastTag, category, videoAssetId, persistentId, siteDomain, privacyFlag, station, ppid, postTitle, adUnitPath, pageType, descriptionUrl, disableAds, nielsenAppId)
        }
    }

    @ReactMethod
    fun pauseVideo() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).pauseVideo()
        }
    }

    @ReactMethod
    fun resumeVideo() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).resumeVideo()
        }
    }

    @ReactMethod
    fun stopVideo() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).stopVideo()
        }
    }

    @ReactMethod
    fun closePlayer() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).closePlayer()
        }
    }

    @ReactMethod
    fun muteVideo() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).muteVideo()
        }
    }

    @ReactMethod
    fun unmuteVideo() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).unmuteVideo()
        }
    }

    @ReactMethod
    fun turnOnCaptions() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).turnOnCaptions()
        }
    }

    @ReactMethod
    fun turnOffCaptions() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).turnOffCaptions()
        }
    }

    /**
     * The seconds value is passed on unchanged, with no range check in this module.
     */
    @ReactMethod
    fun seekVideo(seconds: Int) {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).seekVideo(seconds)
        }
    }

    /**
     * The volume is forwarded as is, and this module does not clamp it.
     */
    @ReactMethod
    fun setVolume(volume: Float) {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).setVolume(volume)
        }
    }

    /**
     * The start and complete scrubber calls are forwarded separately, and this module keeps no
     * state that pairs them.
     */
    @ReactMethod
    fun scrubberSlidingStart() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).scrubberSlidingStart()
        }
    }

    @ReactMethod
    fun scrubberSlidingComplete() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).scrubberSlidingComplete()
        }
    }

    /**
     * JS must call it enterFullScreen, with a capital S, while the instance method is
     * enterFullscreen. The reactTag is passed through untouched.
     */
    @ReactMethod
    fun enterFullScreen(reactTag: Int) {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).enterFullscreen(reactTag)
        }
    }

    @ReactMethod
    fun exitFullscreen() {
    UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).exitFullscreen()
        }
    }

    @ReactMethod
    fun onFullscreenVideoWillPlay() {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).onFullscreenVideoWillPlay()
        }
    }


    /**
     * The reactTag and the orientation flag are forwarded unchanged.
     */
    @ReactMethod
    fun onFullscreenVideoLoaded(reactTag: Int, isPortrait: Boolean) {
        UiThreadUtil.runOnUiThread {
            WelvaTro.getInstance(reactContext).onFullscreenVideoLoaded(reactTag, isPortrait)
        }
    }

}
