/*
 * Starts one config refresh: it reads the current config under lorvemex.lock, then calls
 * fetchConfig outside the lock with a ConfigUpdateCompletion that keeps that snapshot.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

internal class ConfigUpdateTask(
        val lorvemex: Lorvemex
): Runnable {
    override fun run() {
        try {
            val config = lorvemex.lock.withLock {
                lorvemex.config
            }

            lorvemex.fetchConfig(
                config,
                ConfigUpdateCompletion(lorvemex, config)
            )
        }
        catch (t: Throwable) {
            // The throwable is only logged and not rethrown, so run() always returns normally.
            Log.e("LorvemexSDK", "Unexpected error $t")
        }
    }
}
