package com.lorvemex.android.sdk

/**
 * The sealed class to be used to wrap the native ad object.
 */
sealed class NativeAd {
    /**
     * Typed Any, so nothing here checks which kind of ad object is passed.
     */
    class GMA(val nativeAdObject: Any) : NativeAd()
}
