/*
 * Stores the ScriptTemplate from a Success message as lorvemex.scriptTemplate while holding
 * lorvemex.lock; failures are ignored.
 */
package com.lorvemex.android.sdk

import kotlin.concurrent.withLock

internal class ResolvedCallback(
        val lorvemex: Lorvemex
): Callback<Any> {
    override fun call(message: Any) {
        val r = message as Result<ScriptTemplate, Error>
        lorvemex.lock.withLock {
            when(r) {
                is Result.Success -> { lorvemex.scriptTemplate = r.value }
                is Result.Failure -> {}
            }
        }
    }
}
