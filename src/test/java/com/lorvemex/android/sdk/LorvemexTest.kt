/*
 * Tests Lorvemex initialisation and config handling. startApp clears the SDK's singletons before
 * each test. Each test serves a property's files through LorvemexServer, initialises through the
 * initialise helper or Lorvemex.initialize, and checks the completion's result, the active and
 * pending instances, the hook's runtime and the Werror reports. The last test initialises through
 * the React Native module.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView
import com.evriria.LorvemexModule
import com.evriria.LorvemexPackage
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LorvemexTest {
    private val server = LorvemexServer.get()

    @Before
    fun start() = startApp()

    @Test
    fun initialisesOnceWithAValidPropertyId() {
        server.serve(PROPERTY_ID, true, 3600)
        val (result, onMainThread) = initialise(PROPERTY_ID)
        val lorvemex = (result as Result.Success).value
        // The completion runs on the main thread.
        assertTrue(onMainThread)
        assertSame(lorvemex, Lorvemex.getActiveInstanceOf)
        assertTrue(Runtime.isInitialized)
        assertNotNull(lorvemex.activeRuntimeValue())
        // The Werror endpoint comes from the metrics server in the served config, here the local
        // server.
        assertEquals(server.server.url() + "werror", lorvemex.config.endpointWerror.toString())
        val script = lorvemex.scanningScript!!
        // The scanning script embeds this session's id and posts detections to the SDK's
        // interface.
        assertTrue(script, script.contains("\"debug_id_inapp\":${Lorvemex.sessionId}") && script.contains(".postDetectionMessage(payload)"))

        val (second, _) = initialise(PROPERTY_ID)
        // A second initialisation in the same process is refused.
        assertSame(Error.LorvemexAlreadyInitialized, (second as Result.Failure).error)
    }

    @Test
    fun refusesPropertyIdsOfWrongLengthOrAlphabet() {
        // One id too short, one too long, and one of the right length ending in '!', outside the
        // allowed alphabet.
        for (id in listOf(PROPERTY_ID.drop(1), PROPERTY_ID + "x", PROPERTY_ID.dropLast(1) + "!")) {
            val error = (Settings.with(id) as Result.Failure).error
            assertTrue(id, error is Error.PropertyIdCreationFromStringFailed && error.cause is Error.PropertyIdInvalidFormat)
        }
    }

    @Test
    fun configServerAnswering404FailsAndReportsAWerror() {
        // This id is never served, so the config request answers 404.
        val (result, onMainThread) = initialise("Unserved-property-id-404404")
        val error = (result as Result.Failure).error
        assertTrue(onMainThread && error is Error.ConfigCDNRetrieval && error.cause is Error.DownloadHTTPResponseNotOK)
        // A failed initialisation leaves neither an active nor a pending instance.
        assertNull(Lorvemex.getActiveInstanceOf)
        assertNull(Lorvemex.getPendingInstanceOf)
        await("werror") { server.werrors().any { it.contains("\"label\":\"configCDNRetrieval\"") } }
    }

    @Test
    fun aFailedInitialisationLeavesTheAppsLoadsAsTheyAre() {
        // A valid id whose config is served but whose wrap.js is deleted, so the script download
        // fails.
        val propertyId = "Lorvemex-test_no-script-id1"
        server.serve(propertyId, true, 3600)
        server.dropScript(propertyId)
        var outcome: Result<Lorvemex, Error>? = null
        Lorvemex.initialize((Settings.with(propertyId) as Result.Success).value) { outcome = it }
        // The pending instance is read before the completion runs, then passed as the hook owner
        // for the load below.
        val failed = Lorvemex.getPendingInstanceOf!!
        await("initialize") { outcome != null }
        assertTrue((outcome as Result.Failure).error is Error.Update)
        val view = WebView(RuntimeEnvironment.getApplication())
        Device.loadDataWithBaseURL(view, "https://ads.example/", "<p>ad</p>", failed)
        // The failed instance has no active hook, so the HTML loads unchanged.
        assertEquals("<p>ad</p>", shadowOf(view).lastLoadDataWithBaseURL?.data)
    }

    @Test
    fun refreshAppliesAChangedConfig() {
        // A 1-second time-to-live makes the SDK fetch the config again almost at once, and this
        // time it finds scanning off.
        server.serve(PROPERTY_ID, true, 1)
        val lorvemex = (initialise(PROPERTY_ID).first as Result.Success).value
        assertNotNull(lorvemex.activeRuntimeValue())
        server.serve(PROPERTY_ID, false, 1)
        await("scanning off") { !lorvemex.config.inAppScanningEnabledForNonNative }
        // With scanning off, the hook's runtime and the scanning script are both removed.
        await("hook uninstalled") { lorvemex.activeRuntimeValue() == null && lorvemex.scanningScript == null }
    }

    @Test
    fun reactNativeModuleInitialisesTheSdk() {
        server.serve(PROPERTY_ID, true, 3600)
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        // The package provides exactly one native module.
        val module = LorvemexPackage().createNativeModules(context).single() as LorvemexModule
        module.initialize(PROPERTY_ID)
        // Initialisation has finished once the active instance holds a scanning script.
        await("initialised") { Lorvemex.getActiveInstanceOf?.scanningScript != null }
    }
}
