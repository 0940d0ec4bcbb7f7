package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The object added to a scanned web view: the scanning script's messages to the SDK, handed to the
 * active instance.
 */
internal class WebView_Interface(private val webView: WebView) {
    @JavascriptInterface
    fun postDebugMessage(str: String) {
        Log.d("LorvemexSDK", "WebView: <$str>")
    }

    @JavascriptInterface
    fun postWerrorMessage(payload: String) {
        // JavaScript interface methods run on a WebView background thread. With no active instance
        // the message is dropped.
        Lorvemex.getActiveInstanceOf?.submitWerror(webView, payload)
    }

    @JavascriptInterface
    fun postOneOffScanResultMessage(payload: String) {
        Lorvemex.getActiveInstanceOf?.submitOneOffScanResult(webView, payload)
    }

    @JavascriptInterface
    fun postDetectionMessage(payload: String) {
        Lorvemex.getActiveInstanceOf?.submitDetectionReport(webView, payload)
    }
}
