/*
 * Forwards the loss of a WebView's render process to a weakly held Lorvemex instance. It passes
 * the crash flag and the exit priority, which are both null below API 26.
 */
package com.lorvemex.android.sdk.helpers

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvemex.android.sdk.Lorvemex
import java.lang.ref.WeakReference

/**
 * A WebViewClient implementation for a WebView
 *
 * @constructor
 *
 * @param weakLorvemex The reference of the Lorvemex instance
 */
class RenderProcessGoneClient(private val weakLorvemex: WeakReference<Lorvemex>) :
    WebViewClient() {
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        val rpgdDidCrash: Boolean?
        val rpgdRendererPriorityAtExit: Int?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            rpgdDidCrash = detail.didCrash()
            rpgdRendererPriorityAtExit = detail.rendererPriorityAtExit()
        } else {
            rpgdDidCrash = null
            rpgdRendererPriorityAtExit = null
        }

        // If the instance has been collected, nothing is forwarded, but true is still returned.
        // That tells WebView the loss was handled, so the app process is not killed.
        val lorvemex = weakLorvemex.get() ?: return true

        lorvemex.onRenderProcessGone(
            webView = view,
            didCrash = rpgdDidCrash,
            rendererPriority = rpgdRendererPriorityAtExit
        )
        return true
    }
}
