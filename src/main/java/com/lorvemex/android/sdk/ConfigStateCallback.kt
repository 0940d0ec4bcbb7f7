/*
 * Stores the WebViewHolder from a Success message as lorvemex.runtimeState while holding
 * lorvemex.lock; a Failure message leaves the previous state in place.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.helpers.WebViewHolder
import kotlin.concurrent.withLock

internal class ConfigStateCallback(
        val lorvemex: Lorvemex
): Callback<Any> {
    override fun call(message: Any) {
        val r = message as Result<WebViewHolder, Any>
        lorvemex.lock.withLock {
            when(r) {
                is Result.Success -> { lorvemex.runtimeState = r.value }
                is Result.Failure -> {}
            }
        }
    }
}
