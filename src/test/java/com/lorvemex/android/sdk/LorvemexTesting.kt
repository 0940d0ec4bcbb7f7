package com.lorvemex.android.sdk

import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

internal const val PROPERTY_ID = "Lorvemex-test_property-id-1"

/** Runs the main looper until the condition holds (10 s at most). */
internal fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/**
 * Starts the app as Android would (its InitializationProvider runs LorvemexInitializer); the SDK is
 * initialised once per process, so the instance and runtime of an earlier test are forgotten.
 */
internal fun startApp() {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    Lorvemex.getActiveInstanceOf?.refreshFuture?.cancel(false)
    for (name in listOf("activeInstance", "pendingInstance")) {
        Lorvemex::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    Runtime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}

/** Initialises with the property id; the completion's result and whether it ran on the main thread. */
internal fun initialise(propertyId: String): Pair<Result<Lorvemex, Error>, Boolean> {
    var outcome: Pair<Result<Lorvemex, Error>, Boolean>? = null
    Lorvemex.initialize((Settings.with(propertyId) as Result.Success).value) {
        outcome = it to (Looper.myLooper() == Looper.getMainLooper())
    }
    await("initialize") { outcome != null }
    return outcome!!
}
