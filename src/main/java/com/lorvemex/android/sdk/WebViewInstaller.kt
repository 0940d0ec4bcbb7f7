/*
 * Installs a runtime hook that sends a WebView method to WebView_Hooks, and turns the runtime's
 * SwizzleResult into a Result plus a BaseUrlLoadRequest that wraps it. The caller keeps that
 * wrapper and later passes it to uninstall, which hands the same swizzle result back to
 * Runtime.uninstallHook.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView
import com.lorvemex.android.sdk.helpers.Messages

internal object WebViewInstaller {

    /**
     * The wrapper is built from the raw swizzle result even when installation fails, so the caller
     * always has something to pass to uninstall.
     */
    fun install(): InstallResult {
        // Swaps the WebView method taking five String parameters for its counterpart in WebView_Hooks
        val swizzleResult = Runtime.installHook(
            Runtime.MethodSignature(arrayOf(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java)),
            WebView::class.java,
            Runtime.MethodSignature(arrayOf(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java)),
            WebView_Hooks::class.java
        )

        // Each failure case maps to its own error, carrying either the missing signature's method
        // name or the runtime's error message.
        val installResult = when(swizzleResult) {
            is Runtime.SwizzleResult.OriginalMethodNotFound -> Result.Failure(Error.Hook0.create(Messages.get(1), swizzleResult.methodSignature.methodName))
            is Runtime.SwizzleResult.NewMethodNotFound -> Result.Failure(Error.Hook1.create(Messages.get(1), swizzleResult.methodSignature.methodName))
            is Runtime.SwizzleResult.HookInstalled ->  Result.Success(Unit)
            is Runtime.SwizzleResult.InstallFailure -> Result.Failure(Error.Hook4.create(Messages.get(1), swizzleResult.errorMessage))
        }

        return InstallResult(installResult, BaseUrlLoadRequest(swizzleResult))
    }

    /**
     * Any code other than 2 or 3, including 1, ends in the else error, so calling this for a hook
     * that never took reports a failure.
     */
    fun uninstall(installed: BaseUrlLoadRequest): Result<Unit,Error> {
        val swizzleResult = installed.request
        // Runtime.uninstallHook answers 2 when the hook was removed, 3 when removing it failed and 1
        // when none was installed; only 2 counts as success.
        return when(Runtime.uninstallHook(swizzleResult)) {
            3 -> Result.Failure(Error.Hook5.create(Messages.get(2)))
            2 -> Result.Success(Unit)
            else -> Result.Failure(Error.Hook6.create(Messages.get(2)))
        }
    }

    /**
     * swizzleInfo is kept even when result is a Failure, because uninstall needs it.
     */
    class InstallResult(val result: Result<Unit,Error>, val swizzleInfo: BaseUrlLoadRequest)
}
