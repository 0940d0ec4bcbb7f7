package com.lorvemex.android.sdk

import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference

/**
 * Attach state listener validates moment of attaching client's WebView to window and sends event
 * to SDK likewise.
 */
internal class AttachStateListener(
    private val view: View,
    private val lorvemexRef: WeakReference<Lorvemex>,
    private val webViewRef: WeakReference<WebView>,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        // Removed on the first attach, so onWebViewAttached fires at most once per listener even
        // if the view attaches again.
        view.removeOnAttachStateChangeListener(this)
        // Both targets are weak; if either was collected, the attach is ignored.
        lorvemexRef.get()?.let { lorvemex ->
            webViewRef.get()?.let { webView ->
                lorvemex.observeWebView(webView)
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
