package com.lorvemex.android.sdk.core

import java.util.concurrent.Executors

/**
 * Runs the SDK's callbacks one after another on a background thread, off the caller's thread.
 */
internal object AsyncQueue {
    /**
     * A single thread runs tasks in posting order and never two at once.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun post(task: () -> Unit) {
        executor.execute(task)
    }
}
