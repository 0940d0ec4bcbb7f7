/*
 * A WebView subclass that adds no behaviour; its companion returns the class's canonical name,
 * which is nullable as in Java's Class.getCanonicalName.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.webkit.WebView

internal class ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context: Context) : WebView(context) {

    companion object {
        fun getCanonicalName(): String? {
            return ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d::class.java.canonicalName
        }
    }
}
