package com.lorvemex.android.sdk

/**
 * Receives a message, possibly many times (detection events, step results).
 */
fun interface Callback<in T> {
    /**
     * Because of in T, a Callback<Any> can stand in for a Callback<String>.
     */
    fun call(message: T)
}
