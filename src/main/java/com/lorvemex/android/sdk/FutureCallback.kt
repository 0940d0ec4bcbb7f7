/*
 * Stores the ScheduledFuture from a Success message as lorvemex.refreshFuture while holding
 * lorvemex.lock; a Failure message changes nothing.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.ScheduledFuture
import kotlin.concurrent.withLock

internal class FutureCallback(
        val lorvemex: Lorvemex
): Callback<Any> {
    override fun call(message: Any) {
        val r = message as Result<ScheduledFuture<*>, Any>
        lorvemex.lock.withLock {
            when(r) {
                is Result.Success -> { lorvemex.refreshFuture = r.value }
                is Result.Failure -> {}
            }
        }
    }
}
