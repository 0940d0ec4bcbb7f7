/*
 * Queues runnables on the main looper, so they run later on the main thread.
 */
package com.lorvemex.android.sdk.helpers

import android.os.Handler
import android.os.Looper

object MainThreadExecutor {
    private val mainHandler = Handler(Looper.getMainLooper())
    fun post(action: Runnable) {
        mainHandler.post(action)
    }
}
