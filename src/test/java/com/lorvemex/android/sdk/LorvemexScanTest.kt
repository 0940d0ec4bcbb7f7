/*
 * Tests how the Lorvemex SDK scans ads under Robolectric. Before each test the app state is reset,
 * the shared LorvemexServer serves a scanning-enabled config for PROPERTY_ID, and the SDK is
 * initialised. The Device helpers do what a device would: they route an app's loadDataWithBaseURL
 * through the SDK's hook and post page messages to the JavaScript interface the SDK added. The
 * tests then check the HTML actually loaded, the Werror reports the server received, and the
 * detection events and native-ad scan results passed to callbacks. TestAd and TestImage supply
 * fixed native-ad fields.
 */
package com.lorvemex.android.sdk

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.FrameLayout
import com.lorvemex.android.sdk.core.AsyncQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/**
 * Its fields reappear as the JSON the scan page embeds, which the native-ad test checks.
 */
class TestAd : com.google.android.gms.ads.nativead.NativeAd() {
    override fun getHeadline() = "Headline"
    override fun getBody() = "Body"
    override fun getCallToAction() = "Install"
    override fun getAdvertiser() = "Advertiser"
    override fun getImages(): List<Image> = listOf(TestImage())
}

class TestImage : com.google.android.gms.ads.nativead.NativeAd.Image() {
    override fun getUri(): Uri = Uri.parse("https://ads.example/1.png")
}

@RunWith(RobolectricTestRunner::class)
class LorvemexScanTest {
    private val server = LorvemexServer.get()
    /**
     * ${'$'} puts a literal $ into the raw string; Device.message later replaces $ID with the
     * session id, so the SDK accepts the message.
     */
    private val detection = """{"blockingType": 1, "blockingId": "b-1", "isBlocked": true, "impressionData": {"provider": "gam"},
        "debug_id_inapp": ${'$'}ID, "debug_id_inwebview": 5}"""
    private lateinit var lorvemex: Lorvemex

    @Before
    fun start() {
        startApp()
        server.serve(PROPERTY_ID, true, 3600)
        // first is the completion's result; second, whether it ran on the main thread, is ignored
        // here.
        lorvemex = (initialise(PROPERTY_ID).first as Result.Success).value
    }

    /**
     * Goes through Device.loadDataWithBaseURL, so the HTML is rewritten only while the active
     * instance's hook is installed. The default base URL is not on the config's exclusion list.
     */
    private fun scanned(html: String, baseUrl: String = "https://ads.example/", view: WebView = WebView(RuntimeEnvironment.getApplication())) =
        view.also { Device.loadDataWithBaseURL(it, baseUrl, html) }

    /**
     * Blocks the test thread until a task posted to AsyncQueue at this moment has run.
     */
    private fun drainAsyncQueue() = CountDownLatch(1).also { latch -> AsyncQueue.post { latch.countDown() } }.await()

    /** Threads of scheduled pools waiting for a task that none will ever get. */
    private fun idleSchedulerThreads() = Thread.getAllStackTraces().values.count { trace ->
        trace.any { it.methodName == "take" && it.className.endsWith("DelayedWorkQueue") }
    }

    @Test
    fun webViewScanInjectsTheScriptUnlessExcludedOrScanningIsOff() {
        val script = "\n<script>\n${lorvemex.scanningScript}\n</script>\n"
        // Each pair is the HTML and the index where the script must land: 12 is just after
        // "<html><head>", 6 after "<html>" when there is no head, 3 before the page's first
        // script, and 0 at the start when there is none of these.
        for ((html, at) in listOf("<html><head></head></html>" to 12, "<html><body></body></html>" to 6, "<p><script>s()</script>" to 3, "<p>ad</p>" to 0)) {
            val view = scanned(html)
            assertEquals(html.substring(0, at) + script + html.substring(at), shadowOf(view).lastLoadDataWithBaseURL.data)
            assertTrue(view.settings.javaScriptEnabled)
            // Casts the interface the SDK added to the view, so the loop also fails if that
            // interface is missing.
            Device.bridge(view)
        }
        // The base URL matches the excluded.example regex, so the HTML passes through untouched
        // and JavaScript is not switched on.
        val excluded = scanned("<p>ad</p>", "https://excluded.example/ad")
        assertEquals("<p>ad</p>", shadowOf(excluded).lastLoadDataWithBaseURL.data)
        assertFalse(excluded.settings.javaScriptEnabled)

        // After a fresh start with scanning off and the environment sampling rate at 1.0, the HTML
        // is left unchanged, yet an InAppSample report is still sent.
        startApp()
        server.serve(PROPERTY_ID, false, 3600, 1.0)
        initialise(PROPERTY_ID)
        assertEquals("<p>ad</p>", shadowOf(scanned("<p>ad</p>")).lastLoadDataWithBaseURL.data)
        await("environment sample") { server.werrors().any { it.contains("\"label\":\"InAppSample\"") } }
    }

    @Test
    fun pageMessagesReachTheSdk() {
        val events = CopyOnWriteArrayList<DetectionObserving.Event>()
        assertTrue(Lorvemex.observeDetection(DetectionObserving.Mode.WithoutSlotMatching { events.add(it.second) }) is Result.Success)
        val bridge = Device.bridge(scanned("<p>ad</p>"))
        bridge.postDebugMessage("script ready")
        bridge.postWerrorMessage(Device.message("""{"debug_id_inapp": ${'$'}ID, "body": {"label": "fromPage"}}"""))
        // Session id 7 is not this session's, so this report is refused and a
        // werrorSubmissionFailedWrongId report goes to the server in its place.
        bridge.postWerrorMessage(Device.message("""{"debug_id_inapp": ${'$'}ID, "body": {"label": "fromAnotherPage"}}""", 7))
        bridge.postDetectionMessage(Device.message(detection))
        await("werrors") { server.werrors().any { it.contains("\"fromPage\"") } && server.werrors().any { it.contains("werrorSubmissionFailedWrongId") } }
        assertFalse(server.werrors().any { it.contains("\"label\":\"fromAnotherPage\"") })
        await("detection") { events.size == 1 }
        // Without slot matching, a detection carries no placement id.
        assertNull(events[0].placementId)
        assertEquals("b-1", events[0].detectionReport!!.blockingId)
        // Debug messages from the page are logged under the SDK's tag.
        assertTrue(ShadowLog.getLogsForTag("LorvemexSDK").any { it.msg == "WebView: <script ready>" })
    }

    @Test
    fun nativeAdScanAnswersWithTheScanResultOrTheRendererCrash() {
        val results = CopyOnWriteArrayList<Result<Boolean, Error>>()
        // Submitting opens one hidden scanning web view; single() fails if there is none or more
        // than one.
        Lorvemex.submitNativeAd(NativeAd.GMA(TestAd())) { results.add(it) }
        val view = Device.nativeScanningViews().single()
        val page = shadowOf(view).lastLoadDataWithBaseURL.data
        // The ad's fields are embedded as JSON in variable a, ahead of the scanning script.
        assertTrue(page, page.contains("""<script>var a = {"body":"Body","header":"Headline","ctaText":"Install","advertiser":"Advertiser","images":["https://ads.example/1.png"]}</script>"""))
        assertTrue(page.contains(lorvemex.scanningScript!!))
        Device.bridge(view).postOneOffScanResultMessage(Device.message("""{"isPassed": true, "debug_id_inapp": ${'$'}ID, "debug_id_inwebview": 3}"""))
        await("scan result") { results.size == 1 }
        assertTrue((results[0] as Result.Success).value)

        Lorvemex.submitNativeAd(NativeAd.GMA(TestAd())) { results.add(it) }
        val crashed = Device.nativeScanningViews().single()
        // A renderer crash reported through the view's client ends the scan with a failure in
        // place of a scan result.
        shadowOf(crashed).webViewClient.onRenderProcessGone(crashed, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        await("crash") { results.size == 2 }
        assertTrue((results[1] as Result.Failure).error is Error.OneOffScanResultWebViewRenderProcessGone)
    }

    @Test
    fun detectionsCarryThePlacementIdOfTheMarkedSlot() {
        val events = CopyOnWriteArrayList<DetectionObserving.Event>()
        assertTrue(Lorvemex.observeDetection(DetectionObserving.Mode.WithSlotMatching { events.add(it.second) }) is Result.Success)
        // Once a mode has been selected, any later request for a mode is refused.
        val refused = Lorvemex.observeDetection(DetectionObserving.Mode.WithoutSlotMatching { }) as Result.Failure
        assertSame(Error.DetectionObservingSelectingModeWhenModeAlreadySelected, refused.error)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val slot = FrameLayout(activity).also { content.addView(it) }
        // Marking a slot succeeds with a null value.
        assertNull((Lorvemex.mark(DetectionObserving.Marked.SlotView(slot), "slot-1", false) as Result.Success).value)
        Device.bridge(scanned("<p>ad</p>", view = WebView(activity).also { slot.addView(it) })).postDetectionMessage(Device.message(detection))
        await("matched detection") { events.size == 1 }
        assertEquals("slot-1", events[0].placementId)

        // This slot is neither marked nor attached yet, so its detection produces no event once
        // the queue has drained.
        val laterSlot = FrameLayout(activity)
        val later = scanned("<p>ad</p>", view = WebView(activity).also { laterSlot.addView(it) })
        val idleThreads = idleSchedulerThreads()
        Device.bridge(later).postDetectionMessage(Device.message(detection))
        drainAsyncQueue()
        assertEquals(1, events.size)
        // Once the slot is marked and attached, the held detection is matched and delivered with
        // slot-2.
        Lorvemex.mark(DetectionObserving.Marked.SlotView(laterSlot), "slot-2", false)
        content.addView(laterSlot)
        await("detection matched once marked") { events.size == 2 }
        assertEquals("slot-2", events[1].placementId)
        // After 3.5 s and a drained queue there is still no second delivery of the same detection.
        Thread.sleep(3500)
        drainAsyncQueue()
        assertEquals(2, events.size)
        // The idle-thread count is back to its earlier value, so no scheduled thread from the
        // recheck stays parked.
        assertEquals("the recheck's thread is left behind", idleThreads, idleSchedulerThreads())
    }
}
