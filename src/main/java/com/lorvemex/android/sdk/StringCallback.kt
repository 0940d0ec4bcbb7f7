/*
 * Stores the String from a Success message as lorvemex.scanningScript while holding lorvemex.lock;
 * a Failure keeps the old script.
 */
package com.lorvemex.android.sdk

import kotlin.concurrent.withLock

internal class StringCallback(
        val lorvemex: Lorvemex
): Callback<Any> {
    override fun call(message: Any) {
        val r = message as Result<String, Error>
        lorvemex.lock.withLock {
            when(r) {
                is Result.Success -> { lorvemex.scanningScript = r.value }
                is Result.Failure -> {}
            }
        }
    }
}
