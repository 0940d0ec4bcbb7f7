package com.lorvemex.android.sdk

// Holds the result of hooking WebView.loadDataWithBaseURL.
internal class BaseUrlLoadRequest(
    loadDataWithBaseURL: Runtime.SwizzleResult
) {
    val request: Runtime.SwizzleResult = loadDataWithBaseURL
}
