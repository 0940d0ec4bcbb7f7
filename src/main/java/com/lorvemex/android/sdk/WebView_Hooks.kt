/*
 * Defines a loadDataWithBaseURL override that finds a hook id and forwards the load with that hook
 * paused. With an active Lorvemex instance it rewrites the HTML through hookWebViewContent unless
 * the view is natively scanned. With only a pending instance it passes the HTML through unchanged.
 * A missing hook id or an exception while resolving it means the load is not forwarded at all.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.util.UUID

@Suppress("NULL_FOR_NONNULL_TYPE")
internal abstract class WebView_Hooks protected constructor(): WebView(null) {

    /**
     * The prefix is generated once when the companion initializes, so every read in the process
     * returns the same value.
     */
    object PrefixProvider {
        val prefix: String get() = randomPrefix
    }

    override fun loadDataWithBaseURL(baseUrl: String?, originalHTMLString: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        var processedHTMLString: String = originalHTMLString
        // hookId stays 0 only when shouldInvokeFlow is false, so forwarding never uses 0.
        var hookId: Long = 0
        val shouldInvokeFlow = try {
            val lorvemex = Lorvemex.getActiveInstanceOf
            if (lorvemex == null) {
                // The pending instance is a fallback used only to obtain a hook id; its HTML is
                // not processed.
                val pendingLorvemex = Lorvemex.getPendingInstanceOf
                if (pendingLorvemex == null) {
                    Log.e("LorvemexSDK", "missing instance on ildwbu")
                    false
                } else {
                    val runtimeHookId = pendingLorvemex.activeRuntimeValue()
                    if (runtimeHookId == null) {
                        Log.e("LorvemexSDK", "error ildwbu")
                        false
                    } else {
                        hookId = runtimeHookId
                        Log.w("LorvemexSDK", "passby ildwbu")
                        true // just passby call
                    }
                }
            } else {
                val runtimeHookId = lorvemex.activeRuntimeValue()
                if (runtimeHookId == null) {
                    Log.e("LorvemexSDK", "error ldwbu")
                    false
                } else {
                    hookId = runtimeHookId
                    // A view reported as natively scanning keeps the original HTML; otherwise the
                    // string returned by hookWebViewContent is what gets loaded.
                    processedHTMLString = if (Lorvemex.isNativeScanningWebView(this)) {
                        processedHTMLString // nothing to do
                    } else {
                        lorvemex.hookWebViewContent(this, originalHTMLString, baseUrl)
                    }
                    true
                }
            }
        } catch (e: Exception) {
            Log.e("LorvemexSDK", "error in ldwbu")
            false
        }
        if (shouldInvokeFlow) {
            try {
                // Pausing the hook around the call stops the inner loadDataWithBaseURL from
                // re-entering this method. If the call throws, the hook is still unpaused.
                when (val originalCallPolicy = Runtime.getOriginalCallPolicy()) {
                    // Policy 1 calls loadDataWithBaseURL again on this view, policy 2 asks native
                    // code to invoke the original through the hook id, and any other value is
                    // logged and then handled like 1.
                    1 -> {
                        Runtime.pauseHook(hookId)
                        try { this.loadDataWithBaseURL(baseUrl, processedHTMLString, mimeType, encoding, historyUrl) }
                        finally { Runtime.unpauseHook(hookId) }
                    }
                    2 -> {
                        Runtime.pauseHook(hookId)
                        try { Runtime.nativeInvokeCallOriginalVoidMethod(hookId, this, arrayOf(baseUrl, processedHTMLString, mimeType, encoding, historyUrl) ) }
                        finally { Runtime.unpauseHook(hookId) }
                    }
                    else -> {
                        Log.e("LorvemexSDK", String.format("error call ldwbu op <%1\$d>", originalCallPolicy))
                        Runtime.pauseHook(hookId)
                        try { this.loadDataWithBaseURL(baseUrl, processedHTMLString, mimeType, encoding, historyUrl) }
                        finally { Runtime.unpauseHook(hookId) }
                    }
                }
            } catch (e: Throwable) {
                Log.e("LorvemexSDK", "error call ldwbu <${e.message}>")
            }
        }
    }

    companion object {
        /**
         * The result is "cfnt" followed by the UUID's 32 hex digits with hyphens removed, 36
         * characters in all.
         */
        private val randomPrefix = "cfnt" + UUID.randomUUID().toString()
            .replace("-", "")
            .replace("'", "")
    }
}
