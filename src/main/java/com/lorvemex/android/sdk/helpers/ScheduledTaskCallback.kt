package com.lorvemex.android.sdk.helpers

import com.lorvemex.android.sdk.Callback
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Result
import kotlin.concurrent.withLock

// Clears the instance's scheduled refresh under its lock once the result is a success.
class ScheduledTaskCallback(private val lorvemex: Lorvemex) :
    Callback<Result<*, *>> {
    override fun call(message: Result<*, *>) {
        // The write happens under the instance's lock, like the other fields.
        lorvemex.lock.withLock {
            when (message) {
                is Result.Success -> {
                    // Dropping the reference does not cancel the task. Only success clears it.
                    lorvemex.refreshFuture = null
                }
                is Result.Failure -> {

                }
            }
        }
    }
}
