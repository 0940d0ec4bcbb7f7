package com.lorvemex.android.sdk

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

internal const val PROPERTY_ID = "Lorvemex-test_property-id-1"

/** Runs the main looper until the condition holds (10 s at most). */
internal fun await(what: String, condition: () -> Boolean) {
    // Gives up after 10 s.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Throws IllegalStateException naming what was awaited.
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
    // Stops the earlier instance's scheduled refresh, without interrupting it, so it cannot act
    // after the fields are cleared.
    Lorvemex.getActiveInstanceOf?.refreshFuture?.cancel(false)
    for (name in listOf("activeInstance", "pendingInstance")) {
        // These static fields persist across tests in one process, so they are reset by
        // reflection.
        Lorvemex::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    // Without this, Runtime would still report that it is initialised from an earlier test.
    Runtime::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
}

/** Initialises with the property id; the completion's result and whether it ran on the main thread. */
internal fun initialise(propertyId: String): Pair<Result<Lorvemex, Error>, Boolean> {
    var outcome: Pair<Result<Lorvemex, Error>, Boolean>? = null
    Lorvemex.initialize((Settings.with(propertyId) as Result.Success).value) {
        // Records whether the completion ran on the main thread.
        outcome = it to (Looper.myLooper() == Looper.getMainLooper())
    }
    await("initialize") { outcome != null }
    return outcome!!
}

/**
 * Plays what doesn't run here: the method hook, which on a device makes an app's
 * WebView.loadDataWithBaseURL run WebView_Hooks' method on that web view, and the scanning script's
 * calls to the added JavaScript interface.
 */
internal object Device {
    /**
     * loadDataWithBaseURL's five String parameters.
     */
    private val loadSignature = Runtime.MethodSignature(arrayOf(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java))

    /**
     * The app loads HTML: while the SDK's hook is installed, WebView_Hooks.loadDataWithBaseURL runs with
     * the web view as receiver (the libnhook stand-in's call path, given WebView_Hooks' method as the
     * method to call); otherwise WebView's own method runs. The hook is the active instance's, or
     * that of the instance given.
     */
    @JvmStatic
    @JvmOverloads
    fun loadDataWithBaseURL(webView: WebView, baseUrl: String?, html: String, sdk: Lorvemex? = Lorvemex.getActiveInstanceOf) {
        // With no active runtime, the app's call reaches WebView unchanged.
        if (sdk?.activeRuntimeValue() == null) {
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            return
        }
        val hook = Runtime.installHook(loadSignature, WebView_Hooks::class.java, loadSignature, WebView::class.java)
        try {
            Runtime.nativeInvokeCallOriginalVoidMethod((hook as Runtime.SwizzleResult.HookInstalled).hookId, webView,
                arrayOf(baseUrl, html, "text/html", "UTF-8", null))
        } finally {
            // Uninstalled in finally, so no hook outlives the call, even when it throws.
            Runtime.uninstallHook(hook)
        }
    }

    /** The interface that the SDK added to the web view, which the page's script calls. */
    @JvmStatic
    fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface(WebView_Hooks.PrefixProvider.prefix) as WebView_Interface

    /** A message as the page posts it: Base64 of the JSON, with this session's id for "$ID". */
    @JvmStatic
    fun message(json: String, sessionId: Long = Lorvemex.sessionId.toLong()): String =
        Base64.encodeToString(json.replace("\$ID", sessionId.toString()).toByteArray(), Base64.NO_WRAP)

    /** The hidden web views in which the SDK scans native ads. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun nativeScanningViews(): Set<WebView> = Lorvemex::class.java.getDeclaredField("pendingCompletions")
        .apply { isAccessible = true }.get(Lorvemex.getActiveInstanceOf).let { (it as Map<WebView, *>).keys }
}
