package com.lorvemex.android.sdk

/**
 * Receives the outcome of an asynchronous SDK call once.
 */
fun interface Completion<in T> {
    /**
     * Because of in T, a Completion<Any> can stand in for a Completion<String>.
     */
    fun done(result: T)
}
