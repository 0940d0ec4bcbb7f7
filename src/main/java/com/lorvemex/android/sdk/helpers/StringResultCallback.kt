package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.Callback
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result
import kotlin.concurrent.withLock

// Clears the instance's scanning script under its lock once the result is a success.
class StringResultCallback(private val lorvemex: Lorvemex) :
    Callback<Result<*, *>> {
    override fun call(message: Result<*, *>) {
        // Takes the instance's lock, matching the other callbacks that change shared fields.
        lorvemex.lock.withLock {
            when (message) {
                is Result.Success -> {
                    // Cleared only on success. A failure leaves the script in place.
                    lorvemex.scanningScript = null
                }
                is Result.Failure -> {

                }
            }
        }
    }
}
