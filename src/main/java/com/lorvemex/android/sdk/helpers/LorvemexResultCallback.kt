package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.Callback
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result
import kotlin.concurrent.withLock

// Clears the instance's runtime state under its lock once the result is a success.
class LorvemexResultCallback(
    private val lorvemex: Lorvemex,
) : Callback<Result<*, *>> {
    override fun call(message: Result<*, *>) {
        // The field is written under the instance's lock so that threads that read or set it under
        // the same lock see a consistent value.
        lorvemex.lock.withLock {
            when (message) {
                is Result.Success -> {
                    // The field is cleared only on success. A failure leaves it as it was, so a
                    // later call can still read it.
                    lorvemex.runtimeState = null
                }
                is Result.Failure -> {

                }
            }
        }
    }
}
