package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.Callback
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result
import kotlin.concurrent.withLock

// Clears the instance's script template under its lock once the result is a success.
class AdEnvironmentCallback(private val lorvemex: Lorvemex) :
    Callback<Result<*, *>> {
    override fun call(message: Result<*, *>) {
        // Held while writing, so readers that hold the same lock never see a half-updated state.
        lorvemex.lock.withLock {
            when (message) {
                is Result.Success -> {
                    // Cleared only on success. A failure keeps the template for another attempt.
                    lorvemex.scriptTemplate = null
                }
                is Result.Failure -> {

                }
            }
        }
    }
}
