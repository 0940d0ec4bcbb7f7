package com.lorvemex.android.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.core.view.ViewCompat
import com.lorvemex.android.sdk.core.ApplicationContextProvider
import com.lorvemex.android.sdk.core.AsyncQueue
import com.lorvemex.android.sdk.core.AttachStateListenerHolderImpl
import com.lorvemex.android.sdk.core.ConfigEndpoint
import com.lorvemex.android.sdk.core.RuntimeHandle
import com.lorvemex.android.sdk.core.ScanningDisableHandler
import com.lorvemex.android.sdk.core.ScanningPreparation
import com.lorvemex.android.sdk.core.ScriptChangeHandler
import com.lorvemex.android.sdk.core.ScriptEndpoint
import com.lorvemex.android.sdk.helpers.ScriptInjector
import com.lorvemex.android.sdk.core.StartHandler
import com.lorvemex.android.sdk.core.StopHandler
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.net.URL
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class Lorvemex private constructor(settings: Settings) {

    private val settings: Settings = settings

    /**
     * Observes Programmatic Ad Impressions.
     */
    private val detectionObserving = DetectionObserving()
    private val pendingCompletions = mutableMapOf<WebView, Completion<Result<Boolean, Error>>>()
    private val observedWebViews = mutableSetOf<WebView>()
    private val handler: Handler = Handler(Looper.getMainLooper())

    private val lock = ReentrantLock()
    private var config: Config = Config.create(settings, null, sessionId, randomValueN, randomValueO, randomValueP, randomValueQ)
    private val listenerHolder = AttachStateListenerHolderImpl(WeakReference(this))
    internal var scriptTemplate: ScanningScriptTemplate? = null
    internal var scanningScript: String? = null
    internal var refreshFuture: ScheduledFuture<*>? = null
    internal var runtimeState: RuntimeHandle? = null

    /**
     * Returns a value only while the runtime is Running. Pending, Paused, Finished or no runtime
     * give null.
     */
    fun activeRuntimeValue(): Long? {
        val currentRuntimeState = lock.withLock {
            runtimeState
        }
        return when (val state = currentRuntimeState?.session?.state) {
            is Runtime.State.Pending, is Runtime.State.Paused, is Runtime.State.Finished -> null
            is Runtime.State.Running -> state.value
            null -> null
        }
    }

    /**
     * Marks the slot view for detection with the given placement id.
     */
    fun mark0(valueToMark: DetectionObserving.Marked, withPlacementId: String, setDefaultId: Boolean): Result<String, Error> = try {
        val config = lock.withLock {
            config.copy()
        }
        when (valueToMark) {
            is DetectionObserving.Marked.SlotView -> when (val result = detectionObserving.mark(valueToMark.slotView, withPlacementId, setDefaultId)) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(result.error)
            }
        }.also {
            if (it is Result.Failure) {
                // Failures are reported with the config snapshot taken at entry, not any config
                // applied meanwhile.
                Werror.fromError(it.error, config, sessionId)?.run {
                    sendWerror(this, config.errorReportingUrl)
                }
            }
        }
    } catch (unexpectedError: Throwable) {
        Result.Failure(Error.Unexpected.create(unexpectedError))
    }

    /**
     * Start detection observing of programmatic ad impressions on the publisher app.
     *
     * This method should be called after initializing Lorvemex SDK
     */
    fun observeDetection0(withMode: DetectionObserving.Mode): Result<Unit, Error> = try {
        val config = lock.withLock {
            config.copy()
        }
        when (val result = detectionObserving.observe(withMode)) {
            is Result.Success -> {
                val (callback, areaViewWebViewPairs) = result.value

                //Only run if observing mode was set
                callback?.let {
                    areaViewWebViewPairs.forEach { areaViewWebViewPair ->
                        val (webView, webViewDetections) = areaViewWebViewPair

                        //Only run if the web view has detections
                        if (webViewDetections.isNotEmpty()) {
                            AsyncQueue.post {
                                val eventsResult: Result<List<DetectionObserving.Event>, Error> = try {
                                    val events = ArrayList<DetectionObserving.Event>()
                                    for (detection in webViewDetections) {
                                        events.add(DetectionObserving.Event(null, DetectionObserving.Report.from(detection)))
                                    }
                                    Result.Success(events)
                                } catch (throwable: Throwable) {
                                    Result.Failure(Error.Unexpected.create(throwable))
                                }
                                when (eventsResult) {
                                    is Result.Success -> eventsResult.value.forEach { event ->
                                        reportEvent(config, callback, webView, event)
                                    }
                                    is Result.Failure -> Log.e("LorvemexSDK", "Unexpected error: <${eventsResult.error.message}>")
                                }
                            }
                        }
                    }
                }
                Result.Success(Unit)
            }
            is Result.Failure -> Result.Failure(result.error)
        }.also {
            if (it is Result.Failure) {
                Werror.fromError(it.error, config, sessionId)?.run {
                    sendWerror(this, config.errorReportingUrl)
                }
            }
        }
    } catch (unexpectedError: Throwable) {
        Result.Failure(Error.Unexpected.create(unexpectedError))
    }

    /**
     * Native ad submission
     *
     * This method should be called after initializing Lorvemex SDK.
     *
     * @param nativeAd Native ad provided by Google Mobile Ads SDK (GMA)
     * @param completion Completion callback
     *
     * @return Returns nothing, result of the submit should be observed in a completion callback
     */
    fun submitNativeAd0(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
        val result: Result<Unit, Error> = try {
            val config = lock.withLock {
                config.copy()
            }
            // Wraps the caller's completion so that failures are reported once and the caller is
            // always invoked on the main thread.
            val callback = object : Completion<Result<Boolean, Error>> {
                override fun done(result: Result<Boolean, Error>) {
                    if (result is Result.Failure) {
                        Werror.fromError(result.error, config, sessionId)?.let {
                            sendWerror(it, config.errorReportingUrl)
                        }
                    }
                    mainHandler.post {
                        completion.done(result)
                    }
                }
            }
            when (nativeAd) {
                is NativeAd.GMA -> run process@{
                    //Look for GMA dependency in classpath
                    val nativeAdClass: Result<Class<*>, Error> = try {
                        val clazz: Class<*> = Class.forName("com.google.android.gms.ads.nativead.NativeAd")
                        Result.Success(clazz)
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.SubmitNativeAdGC.create(throwable.message ?: ""))
                    }
                    val gmaClass = when (nativeAdClass) {
                        is Result.Success -> nativeAdClass.value
                        is Result.Failure -> return@process Result.Failure(nativeAdClass.error)
                    }

                    val adObject: Any = nativeAd.nativeAd
                    val nativeAdImplementationClass: Class<out Any> = adObject.javaClass
                    if (!gmaClass.isAssignableFrom(nativeAdImplementationClass)) {
                        return@process Result.Failure(Error.SubmitNativeAdUC.create(nativeAdImplementationClass, gmaClass))
                    }

                    //Search for getters in the GMA ad implementation
                    val gmaMethodsResult: Result<Array<Method>, Error> = try {
                        Result.Success(nativeAdImplementationClass.declaredMethods)
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.SubmitNativeAdLM.create(throwable.message ?: ""))
                    }
                    val gmaMethods = when (gmaMethodsResult) {
                        is Result.Success -> gmaMethodsResult.value
                        is Result.Failure -> return@process Result.Failure(gmaMethodsResult.error)
                    }

                    var error: Error? = null
                    var getHeadline: Method? = null
                    var getBody: Method? = null
                    var getCta: Method? = null
                    var getAdvertiser: Method? = null
                    var getImages: Method? = null

                    // Only declared methods of the concrete class are searched, so getters
                    // inherited from a superclass are not found and yield a missing-method error.
                    // A name declared twice, for example as overloads, is rejected as ambiguous.
                    for (method in gmaMethods) {
                        when (method.name) {
                            "getCallToAction" -> if (getCta == null) getCta = method else {
                                //more than one occurrence for this method
                                error = Error.SubmitNativeAdMM.create(nativeAdImplementationClass, "getCallToAction")
                                break
                            }
                            "getAdvertiser" -> if (getAdvertiser == null) getAdvertiser = method else {
                                //more than one occurrence for this method
                                error = Error.SubmitNativeAdMM.create(nativeAdImplementationClass, "getAdvertiser")
                                break
                            }
                            "getBody" -> if (getBody == null) getBody = method else {
                                //more than one occurrence for this method
                                error = Error.SubmitNativeAdMM.create(nativeAdImplementationClass, "getBody")
                                break
                            }
                            "getImages" -> if (getImages == null) getImages = method else {
                                //more than one occurrence for this method
                                error = Error.SubmitNativeAdMM.create(nativeAdImplementationClass, "getImages")
                                break
                            }
                            "getHeadline" -> if (getHeadline == null) getHeadline = method else {
                                //more than one occurrence for this method
                                error = Error.SubmitNativeAdMM.create(nativeAdImplementationClass, "getHeadline")
                                break
                            }
                        }
                    }

                    //Check singular occurrence of methods
                    error?.let {
                        return@process Result.Failure(it)
                    }

                    //Check that every getter is present
                    val bodyGetter = getBody
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GBM"))
                    val headlineGetter = getHeadline
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GHM"))
                    val ctaGetter = getCta
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GCTAM"))
                    val advertiserGetter = getAdvertiser
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GAM"))
                    val imagesGetter = getImages
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GIM"))

                    fun invokeGetter(method: Method, methodName: String): Result<String?, Error> = try {
                        //Extract strings
                        when (val value = method.invoke(adObject)) {
                            null -> Result.Success(null)
                            is String -> Result.Success(value)
                            else -> Result.Failure(Error.SubmitNativeAdOT.create(nativeAdImplementationClass, value, methodName))
                        }
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.SubmitNativeAdMC.create(nativeAdImplementationClass, methodName, throwable.message ?: ""))
                    }

                    // All getters are invoked before any result is checked. The failure reported
                    // is the first in body, headline, call-to-action, advertiser, images order.
                    val body = invokeGetter(bodyGetter, "GBM")
                    val headline = invokeGetter(headlineGetter, "GHM")
                    val callToAction = invokeGetter(ctaGetter, "GCTAM")
                    val advertiser = invokeGetter(advertiserGetter, "GAM")

                    //Extract representation of images in native ad
                    val images: Result<List<*>?, Error> = try {
                        when (val imgObjects = imagesGetter.invoke(adObject)) {
                            null -> Result.Success(null)
                            is List<*> -> Result.Success(imgObjects)
                            else -> Result.Failure(Error.SubmitNativeAdOT.create(nativeAdImplementationClass, imgObjects, "GIM"))
                        }
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.SubmitNativeAdMC.create(nativeAdImplementationClass, "GIM", throwable.message ?: ""))
                    }

                    val bodyString = when (body) {
                        is Result.Success -> body.value
                        is Result.Failure -> return@process Result.Failure(body.error)
                    }
                    val headlineString = when (headline) {
                        is Result.Success -> headline.value
                        is Result.Failure -> return@process Result.Failure(headline.error)
                    }
                    val ctaString = when (callToAction) {
                        is Result.Success -> callToAction.value
                        is Result.Failure -> return@process Result.Failure(callToAction.error)
                    }
                    val advertiserString = when (advertiser) {
                        is Result.Success -> advertiser.value
                        is Result.Failure -> return@process Result.Failure(advertiser.error)
                    }
                    val imageObjects = when (images) {
                        is Result.Success -> images.value
                        is Result.Failure -> return@process Result.Failure(images.error)
                    }

                    //Extract URI from representation of image
                    val listOfUrl: Result<List<String>, Error> = if (imageObjects != null) {
                        var listError: Error? = null
                        val extractedUrlStrings = ArrayList<String>()

                        // Null images and images whose URI is null are skipped. Any other fault
                        // aborts the whole list with the first error.
                        loop@ for (imageObject in imageObjects) {
                            if (imageObject == null) {
                                continue
                            }
                            //Extract methods of [imageObject]
                            val imageObjectMethodsResult: Result<Array<Method>, Error> = try {
                                Result.Success(imageObject.javaClass.declaredMethods)
                            } catch (throwable: Throwable) {
                                Result.Failure(Error.SubmitNativeAdILM.create(nativeAdImplementationClass, imageObject, throwable.message ?: ""))
                            }
                            when (imageObjectMethodsResult) {
                                is Result.Success -> {
                                    val getUri = imageObjectMethodsResult.value.firstOrNull { x -> x.name == "getUri" }

                                    //Check that method found
                                    if (getUri == null) {
                                        listError = Error.SubmitNativeAdIMS.create(nativeAdImplementationClass, imageObject)
                                        break@loop
                                    }

                                    //Extract URI from any image representation
                                    val uriResult: Result<Any?, Error> = try {
                                        Result.Success(getUri.invoke(imageObject))
                                    } catch (throwable: Throwable) {
                                        Result.Failure(Error.SubmitNativeAdIMC.create(nativeAdImplementationClass, imageObject, throwable.message ?: ""))
                                    }
                                    when (uriResult) {
                                        is Result.Success -> {
                                            //Images without URI are skipped
                                            val uri = uriResult.value ?: continue@loop
                                            if (uri is Uri) {
                                                extractedUrlStrings.add(uri.toString())
                                            } else {
                                                listError = Error.SubmitNativeAdIOT.create(nativeAdImplementationClass, imageObject, uri)
                                                break@loop
                                            }
                                        }
                                        is Result.Failure -> {
                                            listError = uriResult.error
                                            break@loop
                                        }
                                    }
                                }
                                is Result.Failure -> {
                                    listError = imageObjectMethodsResult.error
                                    break@loop
                                }
                            }
                        }

                        listError?.let {
                            Result.Failure(it)
                        } ?: Result.Success(extractedUrlStrings)
                    } else {
                        // A null image list is treated as no images, not as an error.
                        Result.Success(emptyList())
                    }

                    when (listOfUrl) {
                        is Result.Success -> {
                            submitNativeAdData(
                                NativeAdData(bodyString, headlineString, ctaString, advertiserString, listOfUrl.value),
                                baseUrl.toString(),
                                config,
                                callback
                            )
                            Result.Success(Unit)
                        }
                        is Result.Failure -> Result.Failure(listOfUrl.error)
                    }
                }
            }
        } catch (unexpectedError: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $unexpectedError")
            Result.Failure(Error.Unexpected.create(unexpectedError))
        }

        //Handle general failure
        if (result is Result.Failure) {
            // General failures are delivered through AsyncQueue, not mainHandler, so the callback
            // thread here differs from the success path.
            AsyncQueue.post {
                completion.done(Result.Failure(result.error))
            }
        }
    }

    internal fun submitOneOffScanResult(webView: WebView, payload: String) {
        // The completion is removed under the lock, so a result posted twice, or posted after a
        // render crash, completes the callback at most once.
        val (isPending, pendingCompletion) = lock.withLock {
            val completion = pendingCompletions.remove(webView)
            val isPending = completion != null
            if (isPending) {
                observedWebViews.add(webView)
            }
            Pair(isPending, completion)
        }
        if (isPending) {
            // The view stays in observedWebViews for 1000 ms after its one-off result, then is
            // removed on the main thread.
            handler.postDelayed({
                try {
                    lock.withLock {
                        observedWebViews.remove(webView)
                    }
                } catch (throwable: Throwable) {
                    Log.e("LorvemexSDK", "Unexpected error $throwable")
                }
            }, 1000)
        }
        pendingCompletion?.let { completion ->
            val oneOffResult: Result<Boolean, Error> = when (val result = decodeMessage<OneOffScanResultInternal>(payload)) {
                is Result.Success -> if (result.value.sessionId == sessionId) {
                    Result.Success(result.value.result)
                } else {
                    Result.Failure(Error.OneOffScanResultSubmissionFailedWrongId.create(payload))
                }
                is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, result.error))
            }
            completion.done(oneOffResult)
        }
    }

    internal fun submitWerror(webView: WebView, payload: String) {
        val config = lock.withLock {
            config.copy()
        }
        val werror: Werror? = when (val result = decodeMessage<WerrorInWebView>(payload)) {
            is Result.Success -> Werror.fromWebViewError(result.value).let {
                if (it.sessionId == sessionId) {
                    it
                } else {
                    //Session IDs are different
                    Werror.fromError(Error.WerrorSubmissionFailedWrongId.create(payload), config, sessionId)
                }
            }
            is Result.Failure -> Werror.fromError(Error.WerrorSubmissionFailed.create(payload, result.error), config, sessionId)
        }
        werror?.run {
            sendWerror(this, config.errorReportingUrl)
        }
    }

    /**
     * This always returns usable HTML. On any failure the original content is returned unchanged
     * and the error is reported.
     */
    internal fun hookWebViewContent(webView: WebView, webViewContentString: String, shortenedAdDomain: String?): String = try {
        val config = lock.withLock {
            config.copy()
        }
        val (stringResult, optimusError) = when (val result2 = submitDetectionScript(shortenedAdDomain, false, config)) {
            is Result.Success -> result2.value.let { optimusCompleted ->
                val environment = optimusCompleted.environment

                if (environment != null) {
                    // Environment telemetry is sent whenever the view is sampled, even if the
                    // scanner could not be prepared.
                    submitAdEnvironment(environment, config)
                }

                //Check if scanning script is available
                when (val optimusStarted = optimusCompleted.scanner) {
                    is Result.Success -> when (val scriptInjectionLocal = injectScanningScript(webView, optimusStarted.value, webViewContentString)) {
                        is Result.Success -> Pair<String, Error?>(scriptInjectionLocal.value, null)
                        is Result.Failure -> Pair<String, Error?>(webViewContentString, Error.HookW2.create(scriptInjectionLocal.error))
                    }
                    is Result.Failure -> Pair<String, Error?>(webViewContentString, Error.HookW1.create(optimusStarted.error))
                }
            }
            is Result.Failure -> Pair<String, Error?>(webViewContentString, result2.error)
        }
        //Report
        optimusError?.let {
            Werror.fromError(optimusError, config, sessionId)?.let { werror ->
                sendWerror(werror, config.errorReportingUrl)
            }

            Log.e("LorvemexSDK", "Error: <${optimusError.localizedMessage}>")
        }
        stringResult
    } catch (throwable: Throwable) {
        Log.e("LorvemexSDK", "Unexpected error $throwable")
        webViewContentString
    }

    internal fun observeWebView(webView: WebView) {
        try {
            if (!isNativeScanningWebView(webView)) {
                detectionObserving.currentObservation()?.let { (pendingCallback, markedViews) ->
                    val config = lock.withLock {
                        config.copy()
                    }
                    when (val result = detectionObserving.collectDetections(webView)) {
                        is Result.Success -> result.value?.let { webViewDetections ->
                            if (webViewDetections.isNotEmpty()) {
                                AsyncQueue.post {
                                    val eventsResult: Result<List<DetectionObserving.Event>, Error> = try {
                                        val events = ArrayList<DetectionObserving.Event>()
                                        val placementId = markedViews?.let { placementIdFor(webView, it) }
                                        for (detection in webViewDetections) {
                                            events.add(DetectionObserving.Event(placementId, DetectionObserving.Report.from(detection)))
                                        }
                                        Result.Success(events)
                                    } catch (throwable: Throwable) {
                                        Result.Failure(Error.Unexpected.create(throwable))
                                    }
                                    when (eventsResult) {
                                        is Result.Success -> eventsResult.value.forEach { event ->
                                            reportEvent(config, pendingCallback, webView, event)
                                        }
                                        is Result.Failure -> Log.e("LorvemexSDK", "Unexpected error: <${eventsResult.error.localizedMessage}>")
                                    }
                                }
                            }
                        }
                        is Result.Failure -> Werror.fromError(result.error, config, sessionId)?.run {
                            sendWerror(this, config.errorReportingUrl)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error: <${throwable.message}>")
        }
    }

    /**
     * This completes a pending native-ad scan with a failure when its renderer dies. Removal under
     * the lock ensures it races safely with submitOneOffScanResult, and only one of them calls
     * done.
     */
    internal fun onRenderProcessGone(webView: WebView, didCrash: Boolean?, rendererPriority: Int?) {
        lock.withLock {
            pendingCompletions.remove(webView)
        }?.let { pendingCompletion ->
            pendingCompletion.done(Result.Failure(Error.OneOffScanResultWebViewRenderProcessGone.create(webView.url, didCrash, rendererPriority)))
        }
    }

    internal fun submitDetectionReport(webView: WebView, payload: String) {
        // Reports are dropped entirely when no observation mode is active.
        val observation = detectionObserving.currentObservation() ?: return
        val config = lock.withLock {
            config.copy()
        }
        //Send the raw report
        if (config.reportsDetectionPayloads) {
            val werror = Werror.fromReport(TelemetryReport.fromPayload(payload), config.propertyId, sessionId)
            sendWerror(werror, config.errorReportingUrl)
        }

        //Process detections from webView
        var optimusError: Error? = null
        val reportFromWebView: DetectionObserving.ReportFromWebViewInternal? =
            when (val result = decodeMessage<DetectionObserving.ReportFromWebViewInternal>(payload)) {
                is Result.Success -> if (result.value.sessionId != sessionId) {
                    optimusError = Error.DetectionReportSubmissionFailedWrongId.create(payload)
                    null
                } else {
                    result.value
                }
                is Result.Failure -> {
                    optimusError = Error.DetectionReportSubmissionFailedWithError.create(payload, result.error)
                    null
                }
            }
        //Report error
        optimusError?.let {
            Werror.fromError(it, config, sessionId)?.run {
                sendWerror(this, config.errorReportingUrl)
            }
        }

        val reportWithCallback = observation.first
        AsyncQueue.post {
            var event: DetectionObserving.Event? = null
            try {
                val markedViews = observation.second
                if (markedViews == null) {
                    val detection = DetectionObserving.Detection.create(reportFromWebView, null)
                    event = DetectionObserving.Event(null, DetectionObserving.Report.from(detection))
                } else {
                    // The inspection failure falls back to doing the placement lookup with no web
                    // view info.
                    val inspection: Pair<Boolean, String?> = when (val result = DetectionObserving.inspectWebView(webView)) {
                        is Result.Success -> result.value
                        is Result.Failure -> {
                            Werror.fromError(result.error, config, sessionId)?.run {
                                sendWerror(this, config.errorReportingUrl)
                            }
                            Pair(false, null)
                        }
                    }
                    val (skipPlacementLookup, webViewInfo) = inspection
                    val detection = DetectionObserving.Detection.create(reportFromWebView, webViewInfo)
                    val report = DetectionObserving.Report.from(detection)
                    if (skipPlacementLookup) {
                        event = DetectionObserving.Event(null, report)
                    } else if (markedViews.isEmpty()) {
                        event = DetectionObserving.Event(null, report)
                    } else {
                        val placementId = placementIdFor(webView, markedViews)
                        if (placementId == null) {
                            // When the web view is not yet inside a marked view, the detection is
                            // registered and rechecked after recheckInterval seconds. It is
                            // reported then without a placement id unless resolvePending says it
                            // was handled.
                            when (val pendingResult = detectionObserving.registerPending(detection, webView)) {
                                is Result.Success -> {
                                    //Check again later whether the detection is still unresolved
                                    val service = Executors.newScheduledThreadPool(1)
                                    val delay = DetectionObserving.recheckInterval().seconds.toLong()
                                    service.schedule(Runnable {
                                        var recheckEvent: DetectionObserving.Event? = null
                                        try {
                                            val shouldReport = when (val resolveResult = detectionObserving.resolvePending(detection, webView)) {
                                                is Result.Success -> resolveResult.value
                                                is Result.Failure -> {
                                                    Werror.fromError(resolveResult.error, config, sessionId)?.run {
                                                        sendWerror(this, config.errorReportingUrl)
                                                    }
                                                    // If the pending state cannot be resolved, the
                                                    // detection is still reported so it is not lost.
                                                    true
                                                }
                                            }
                                            if (shouldReport) {
                                                recheckEvent = DetectionObserving.Event(null, report)
                                            }
                                        } catch (throwable: Throwable) {
                                            Log.e("LorvemexSDK", "Unexpected error $throwable")
                                        }
                                        recheckEvent?.let {
                                            reportEvent(config, reportWithCallback, webView, it)
                                        }
                                    }, delay, TimeUnit.SECONDS)
                                }
                                is Result.Failure -> {
                                    Werror.fromError(pendingResult.error, config, sessionId)?.run {
                                        sendWerror(this, config.errorReportingUrl)
                                    }
                                    event = DetectionObserving.Event(null, report)
                                }
                            }
                        } else {
                            event = DetectionObserving.Event(placementId, report)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                //Failures while building the event are ignored
            }
            event?.let {
                reportEvent(config, reportWithCallback, webView, it)
            }
        }
    }

    private fun injectScanningScript(view: WebView, injector: ScriptInjector, content: String): Result<String, Error> = try {
        // JavaScript and the bridge interface are enabled on the view before the content is
        // injected, so the injected script can call back into the SDK.
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(WebView_Interface(view), WebView_Hooks.interfaceName())
        // Weak references keep the listener from retaining the SDK instance or the view after they
        // are otherwise released.
        val reference = WeakReference(this)
        val webViewReference = WeakReference(view)
        if (ViewCompat.isAttachedToWindow(view)) {
            reference.get()?.let { lorvemex ->
                webViewReference.get()?.let { attachedView ->
                    lorvemex.observeWebView(attachedView)
                }
            }
        } else {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself on first attach, so each injection observes the
                    // view once.
                    view.removeOnAttachStateChangeListener(this)
                    val lorvemex = reference.get() ?: return
                    val attachedView = webViewReference.get() ?: return
                    lorvemex.observeWebView(attachedView)
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
        Result.Success(injector.inject(content))
    } catch (throwable: Throwable) {
        Log.e("LorvemexSDK", "Unexpected error $throwable")
        Result.Failure(Error.Unexpected.create(throwable))
    }

    private fun submitAdEnvironment(environment: AdEnvironment, config: Config) {
        try {
            when (val result = TelemetryReport.fromEnvironment(environment)) {
                is Result.Success -> sendWerror(Werror.fromReport(result.value, config.propertyId, sessionId), config.errorReportingUrl)
                is Result.Failure -> Werror.fromError(result.error, config, sessionId)?.let {
                    sendWerror(it, config.errorReportingUrl)
                }
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $throwable")
        }
    }

    private fun submitDetectionScript(adDomain: String?, isNative: Boolean, config: Config): Result<ScanningPreparation, Error> = try {
        val scanningScript = lock.withLock {
            this.scanningScript
        }
        if (config.isEnabled) {
            if (config.isIntegrationEnabled) {
                // One random draw per call decides environment sampling, so sampling is
                // independent for each hooked web view and each native ad.
                val nextDouble = Random().nextDouble()
                val sampled: Boolean
                val scanningEnabled: Boolean
                if (isNative) {
                    sampled = config.sampleNativeEnvironment(nextDouble)
                    scanningEnabled = config.isNativeScanningEnabled
                } else {
                    sampled = config.sampleWebViewEnvironment(nextDouble)
                    scanningEnabled = config.isWebViewScanningEnabled
                }
                val environment = if (sampled) {
                    AdEnvironment(
                        adDomain,
                        isNative,
                        applicationIdentity.identifier(),
                        packageIdentity.identifier(),
                        randomValueR,
                        config.tags,
                        Environment.current()
                    )
                } else {
                    null
                }
                val scanner: Result<ScriptInjector, Error> = if (scanningEnabled) {
                    val usage = Runtime.memoryUsage(ApplicationContextProvider.get())
                    val systemUsage = usage.systemUsage
                    val heapUsage = usage.heapUsage
                    val systemThreshold = config.systemMemoryThreshold
                    // A threshold applies only when both it and the measured usage are non-null.
                    // Usage equal to the threshold already counts as exceeding it.
                    val exceedsSystemThreshold = systemThreshold != null && systemUsage != null && systemUsage >= systemThreshold
                    val heapThreshold = config.heapMemoryThreshold
                    val exceedsHeapThreshold = heapThreshold != null && heapUsage != null && heapUsage >= heapThreshold
                    if (exceedsSystemThreshold || exceedsHeapThreshold) {
                        Result.Failure(Error.ScanningDisabledDueToMemoryThreshold.create(heapUsage, systemUsage))
                    } else {
                        //Only web view scanning is matched against the environment lists
                        val isAllowed = if (isNative) {
                            true
                        } else {
                            // The match is on the enum ordinal. Only ordinals 0 and 1 are handled,
                            // and any further enum entry throws, which is caught below as an
                            // Unexpected error.
                            val (primary, secondary, allowedByDefault) = when (config.environmentMatchingMode.ordinal) {
                                0 -> Triple(config.exclusionMatching, config.inclusionMatching, true)
                                1 -> Triple(config.inclusionMatching, config.exclusionMatching, false)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // Worked example: in mode 0 the exclusion list is primary and the
                            // default is allow, so a domain that matches exclusion but not
                            // inclusion is blocked. Any other combination keeps the default. Mode
                            // 1 swaps the lists and defaults to block.
                            if (primary.matches(adDomain) && !secondary.matches(adDomain)) !allowedByDefault else allowedByDefault
                        }
                        if (isAllowed) {
                            if (scanningScript == null) {
                                Result.Failure(Error.ScanningNotAvailable)
                            } else {
                                Result.Success(ScriptInjector(scanningScript))
                            }
                        } else {
                            Result.Failure(Error.ScanningTargetExcluded)
                        }
                    }
                } else {
                    Result.Failure(Error.ScanningDisabled)
                }
                Result.Success(ScanningPreparation(environment, scanner))
            } else {
                Result.Failure(Error.IntegrationDisabled)
            }
        } else {
            Result.Failure(Error.LorvemexDisabled)
        }
    } catch (throwable: Throwable) {
        Log.e("LorvemexSDK", "Unexpected error $throwable")
        Result.Failure(Error.Unexpected.create(throwable))
    }

    private fun submitNativeAdData(nativeAdData: NativeAdData, adDomain: String, config: Config, callback: Completion<Result<Boolean, Error>>) {
        val result: Result<Unit, Error> = try {
            val context = ApplicationContextProvider.get()
            if (context == null) {
                Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
            } else when (val preparation = submitDetectionScript(adDomain, true, config)) {
                is Result.Success -> {
                    val environment = preparation.value.environment
                    if (environment != null) {
                        submitAdEnvironment(environment, config)
                    }
                    when (val scanner = preparation.value.scanner) {
                        is Result.Success -> when (val encoded = encodeMessage(nativeAdData)) {
                            is Result.Success -> when (val json = MessageCodec.decodeString(encoded.value)) {
                                is Result.Success -> {
                                    //"</" is escaped so that ad texts cannot close the script element
                                    val html = "<html><head></head><body><script>var a = " +
                                        json.value.replace("</", "<\\/") + "</script></body></html>"
                                    // This dedicated class is how isNativeScanningWebView
                                    // recognises SDK-owned views, so observeWebView does not scan
                                    // them as publisher ads.
                                    val view = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                    view.webViewClient = listenerHolder
                                    view.tag = 9998
                                    when (val injected = injectScanningScript(view, scanner.value, html)) {
                                        is Result.Success -> {
                                            // The completion is registered before loading, so a
                                            // result posted back by the script always finds its
                                            // pending entry.
                                            lock.withLock {
                                                pendingCompletions[view] = callback
                                            }
                                            view.loadDataWithBaseURL(baseUrl.toString(), injected.value, "text/html", "UTF-8", null)
                                            Result.Success(Unit)
                                        }
                                        is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(injected.error))
                                    }
                                }
                                is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(Error.SubmitNativeAdData.create(json.error)))
                            }
                            is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(Error.SubmitNativeAdData.create(encoded.error)))
                        }
                        is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(scanner.error))
                    }
                }
                is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(preparation.error))
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $throwable")
            Result.Failure(Error.Unexpected.create(throwable))
        }
        // Synchronous failures complete the callback here. On success it is completed later by the
        // web view result or a render-process crash.
        if (result is Result.Failure) {
            callback.done(Result.Failure(result.error))
        }
    }

    /**
     * Finds the placement id of the nearest marked view containing [webView].
     */
    private fun placementIdFor(webView: WebView, markedViews: Map<View, String>): String? {
        var currentView: View? = webView
        try {
            val windowId = webView.windowId
            val sameWindowViews = markedViews.filterKeys { it.windowId == windowId }
            if (sameWindowViews.isNotEmpty()) {
                while (currentView != null) {
                    // The web view itself counts as a candidate before its parents.
                    markedViews[currentView]?.let {
                        return it
                    }
                    currentView = currentView.parent as? View
                }
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error: <${throwable.message}>")
        }
        return null
    }

    private fun fetchConfig(config: Config, completion: Completion<Result<Unit, Error>>) {
        val url = config.configUrl(applicationIdentity)
        val fetchHandler = ConfigFetchHandler(ConfigFetchCompletion(this, completion), url)
        networkExecutor.execute(FetchTask(url, fetchHandler))
    }

    internal fun updateConfig(config: Config, isInitial: Boolean, forceScriptFetch: Boolean, completion: Completion<Result<Unit, Error>>) {
        applyConfig(
            config,
            isInitial,
            forceScriptFetch,
            ConfigChangeHandlers(
                ScriptChangeHandler(this),
                ScriptChangeReporter(this),
                ScanningDisableHandler(this),
                ScanningDisableReporter(this),
                StartHandler(this),
                StartReporter(this),
                StopHandler(this),
                StopReporter(this),
                ApplyCompletion(completion)
            )
        )
    }

    private fun applyConfig(newConfig: Config, isInitial: Boolean, forceScriptFetch: Boolean, handlers: ConfigChangeHandlers) {
        // Config is swapped under the lock together with a snapshot of the previous state, so the
        // comparison below uses a consistent old config, template and runtime even if another
        // update runs concurrently.
        val (previousConfig, currentTemplate, currentRuntime) = lock.withLock {
            Triple(config.copy(), scriptTemplate, runtimeState).also {
                config = newConfig
            }
        }

        // The decision to report uses the previous config's flag, and the report is sent to the
        // previous reporting URL.
        if (previousConfig.reportsConfigChanges) {
            when (val result = TelemetryReport.fromConfig(randomValueR, newConfig)) {
                is Result.Success -> sendWerror(Werror.fromReport(result.value, newConfig.propertyId, sessionId), previousConfig.errorReportingUrl)
                is Result.Failure -> Werror.fromError(result.error, previousConfig, sessionId)?.let {
                    sendWerror(it, previousConfig.errorReportingUrl)
                }
            }
        }

        val scriptEndpoint = packageIdentity
        val isEnabled = newConfig.isEnabled
        val isIntegrationEnabled = newConfig.isIntegrationEnabled
        val isWebViewScanningEnabled = newConfig.isWebViewScanningEnabled
        val isNativeScanningEnabled = newConfig.isNativeScanningEnabled
        val isScanningEnabled = isWebViewScanningEnabled || isNativeScanningEnabled
        // Any positive sampling rate counts as sampled, so the runtime may start even when web
        // view scanning is off.
        val isRuntimeSampled = newConfig.runtimeSamplingRate > 0.0
        val scriptUri = newConfig.scanningScriptUrl(scriptEndpoint).toURI()
        val refreshInterval = newConfig.scriptRefreshInterval
        var fetchScript = isEnabled && isIntegrationEnabled && isScanningEnabled
        // A refresh interval of exactly 0 seconds disables the refresher.
        var startRefresh = isEnabled && refreshInterval.seconds != 0.0
        var startRuntime = isEnabled && isIntegrationEnabled && (isWebViewScanningEnabled || isRuntimeSampled)
        val compileScript: Boolean
        val clearScript: Boolean
        val disableScanning: Boolean
        val stopRefresh: Boolean
        val stopRuntime: Boolean

        if (isInitial) {
            compileScript = fetchScript
            clearScript = false
            stopRefresh = false
            disableScanning = false
            stopRuntime = false
        } else {
            //Compare with the previous config
            val wasEnabled = previousConfig.isEnabled
            val wasIntegrationEnabled = previousConfig.isIntegrationEnabled
            val wasWebViewScanningEnabled = previousConfig.isWebViewScanningEnabled
            val wasNativeScanningEnabled = previousConfig.isNativeScanningEnabled
            val wasScanningEnabled = wasWebViewScanningEnabled || wasNativeScanningEnabled
            val wasRuntimeSampled = previousConfig.runtimeSamplingRate > 0.0
            val previousScriptUri = previousConfig.scanningScriptUrl(scriptEndpoint).toURI()
            val previousRefreshInterval = previousConfig.scriptRefreshInterval
            val neededScript = wasEnabled && wasIntegrationEnabled && wasScanningEnabled
            val hadRefresh = wasEnabled && previousRefreshInterval.seconds != 0.0
            val neededRuntime = wasEnabled && wasIntegrationEnabled && (wasWebViewScanningEnabled || wasRuntimeSampled)

            disableScanning = neededScript && !fetchScript
            // On a config update the script is refetched only when it is still needed and was
            // forced, was not needed before, or its URL changed. With an unchanged URL the
            // existing template is reused.
            fetchScript = fetchScript && (forceScriptFetch || !neededScript || previousScriptUri != scriptUri)
            // Compilation is needed when a fetch happens or when compilation settings differ. A
            // fetch passes compileScript into ScriptFetchCompletion rather than compiling here.
            compileScript = fetchScript || !previousConfig.compilationSettings.sameAs(newConfig.compilationSettings)
            // The refresher restarts only when the interval changed. Example: 300 s to 600 s gives
            // stopRefresh and startRefresh both true. 300 s to 300 s gives both false. 300 s to 0
            // gives stop only.
            stopRefresh = hadRefresh && (!startRefresh || startRefresh && previousRefreshInterval.seconds != refreshInterval.seconds)
            startRefresh = startRefresh && (!hadRefresh || hadRefresh && previousRefreshInterval.seconds != refreshInterval.seconds)
            stopRuntime = neededRuntime && !startRuntime
            clearScript = disableScanning
            // startRuntime is true only on a transition from not needed to needed. An already
            // needed runtime is left as it is.
            startRuntime = !neededRuntime && startRuntime
        }

        //Runtime is no longer needed
        if (stopRuntime) {
            if (currentRuntime == null) {
                handlers.onStopped(Result.Success(Unit))
            } else {
                when (val result = RuntimeStarter.stop(currentRuntime.session)) {
                    is Result.Success -> handlers.onStopped(Result.Success(Unit))
                    is Result.Failure -> handlers.onStopped(Result.Failure(result.error))
                }
            }
        }

        //Runtime is needed
        if (startRuntime) {
            if (currentRuntime == null) {
                val start = RuntimeStarter.start()
                when (val result = start.result) {
                    is Result.Success -> handlers.onStarted(Result.Success(RuntimeHandle(start.session)))
                    is Result.Failure -> handlers.onStarted(Result.Failure(result.error))
                }
            } else {
                handlers.onStarted(Result.Success(currentRuntime))
            }
        }

        //Scanning script is no longer needed
        if (disableScanning) {
            handlers.onScanningDisabled(Result.Success(Unit))
        }
        if (clearScript) {
            handlers.onScriptChanged(Result.Success(Unit))
        }

        if (fetchScript) {
            //Fetch new scanning script template
            handlers.onScriptFetchStarted()
            fetchScanningScript(scriptUri.toURL(), ScriptFetchCompletion(handlers, compileScript, newConfig))
        } else if (compileScript) {
            //Re-compile the current template
            try {
                if (currentTemplate == null) {
                    handlers.onScriptChanged(Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation))
                } else {
                    handlers.onScriptChanged(Result.Success(buildScanningScript(currentTemplate, newConfig)))
                }
            } catch (throwable: Throwable) {
                Log.e("LorvemexSDK", "Unexpected error $throwable")
                handlers.onScriptChanged(Result.Failure(Error.Unexpected.create(throwable)))
            }
        }

        if (stopRefresh) {
            // Cancels without interrupting a refresh that is running. The scheduled task itself is
            // replaced through onStarted below.
            refreshFuture?.cancel(false)

            handlers.onStopped(Result.Success(Unit))
        }

        //Need to restart refresher
        if (startRefresh) {
            // The period is truncated to whole seconds. An interval below 1 s gives 0, which
            // scheduleWithFixedDelay rejects, and the exception propagates to the caller of
            // applyConfig.
            val period = refreshInterval.seconds.toLong()
            val timer = scheduledExecutor.scheduleWithFixedDelay(RefreshTask(this), period, period, TimeUnit.SECONDS)
            handlers.onStarted(Result.Success(timer))
        }
        handlers.onApplied()
    }

    companion object {
        private var activeInstance: Lorvemex? = null
        private var pendingInstance: Lorvemex? = null
        private val instanceLock = ReentrantLock()
        internal val getActiveInstanceOf: Lorvemex? get() = instanceLock.withLock {
            activeInstance
        }
        internal val getPendingInstanceOf: Lorvemex? get() = instanceLock.withLock {
            pendingInstance
        }
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
        private val networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        private val reportExecutor: ExecutorService = Executors.newFixedThreadPool(2)

        /**
         * Core pool size 0: threads are created on demand for the scheduled refresh task.
         */
        private val scheduledExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(0)

        /**
         * Fair single-permit semaphore serializes initialize calls. It is held across the async
         * config fetch and released only in the fetch completion, or immediately when initialize
         * fails before the fetch starts, so a second caller blocks until the first outcome is
         * known.
         */
        private val initSemaphore = Semaphore(1, true)
        private val applicationIdentity = ConfigEndpoint()
        private val packageIdentity = ScriptEndpoint()
        private val baseUrl = URL("https://protected-by.scanner.example")

        /**
         * A random 32-bit id, shared by every instance in this process, is used to reject web view
         * messages that belong to another session.
         */
        private val sessionId: UInt = Random().nextLong().toUInt()
        private val randomValueN = Random().nextDouble()
        private val randomValueO = Random().nextDouble()
        private val randomValueP = Random().nextDouble()
        private val randomValueQ = Random().nextDouble()
        private val randomValueR = Random().nextDouble()

        @JvmStatic
        fun initialize(settings: Settings, completion: Completion<Result<Lorvemex, Error>>) {
            val initCompletion = object : Completion<Result<Lorvemex, Pair<Error, Config?>>> {
                override fun done(result: Result<Lorvemex, Pair<Error, Config?>>) {
                    val outcome: Result<Lorvemex, Error> = when (result) {
                        is Result.Success -> Result.Success(result.value)
                        is Result.Failure -> {
                            val (error, failedConfig) = result.error
                            failedConfig?.let {
                                Werror.fromError(error, it, sessionId)?.let { werror ->
                                    sendWerror(werror, it.errorReportingUrl)
                                }
                            }
                            Result.Failure(error)
                        }
                    }
                    mainHandler.post {
                        completion.done(outcome)
                    }
                }
            }
            // If the thread is interrupted while waiting, no permit was acquired. The failure path
            // below still releases one, which leaves the semaphore with an extra permit.
            val interrupted: InterruptedException? = try {
                initSemaphore.acquire()
                null
            } catch (exception: InterruptedException) {
                exception
            }
            val result: Result<Unit, Pair<Error, Config?>> = if (interrupted == null) {
                try {
                    val active = getActiveInstanceOf
                    // The pending instance is only consulted when there is no active one, so an
                    // active instance always takes precedence in the error reported.
                    val pending = getPendingInstanceOf.takeIf { active == null }
                    if (active != null) {
                        val config = active.lock.withLock {
                            active.config.copy()
                        }
                        Result.Failure(Pair<Error, Config?>(Error.LorvemexAlreadyInitialized, config))
                    } else if (pending != null) {
                        val config = pending.lock.withLock {
                            pending.config.copy()
                        }
                        Result.Failure(Pair<Error, Config?>(Error.LorvemexRepeatedInitialization, config))
                    } else {
                        val lorvemex = Lorvemex(settings)
                        instanceLock.withLock {
                            pendingInstance = lorvemex
                        }
                        val environment = Environment.current()
                        val android = environment.android
                        val sdkVersionString = environment.sdkVersionString ?: "none"
                        Log.d(
                            "LorvemexSDK",
                            "Environment: sdkVersionString <$sdkVersionString>, android.manufacturer <${android.manufacturer}>, " +
                                "android.model <${android.model}>, android.versionCodename <${android.versionCodename}>, " +
                                "android.versionIncremental <${android.versionIncremental}>, " +
                                "android.versionSDKInt <${android.versionSDKInt}>, android.versionRelease <${android.versionRelease}>, " +
                                "android.utsSysname <${android.utsSysname}>, android.utsMachine <${android.utsMachine}>, " +
                                "android.utsRelease <${android.utsRelease}>, android.utsVersion <${android.utsVersion}>"
                        )
                        Log.d("LorvemexSDK", "Additional Configs Random: <$randomValueR>")
                        val config = lorvemex.lock.withLock {
                            lorvemex.config.copy()
                        }
                        lorvemex.fetchConfig(config, object : Completion<Result<Unit, Error>> {
                            override fun done(result: Result<Unit, Error>) {
                                // The pending instance is cleared whatever the outcome. It becomes
                                // active only on success, so a failed initialize leaves neither
                                // slot set and a later call may retry.
                                instanceLock.withLock {
                                    pendingInstance = null
                                    if (result is Result.Success) {
                                        activeInstance = lorvemex
                                    }
                                }
                                // The permit is released after the instance slots are updated, so
                                // a waiting initialize sees the new active instance and fails with
                                // LorvemexAlreadyInitialized instead of creating a second one.
                                initSemaphore.release()
                                when (result) {
                                    is Result.Success -> initCompletion.done(Result.Success(lorvemex))
                                    is Result.Failure -> initCompletion.done(Result.Failure(Pair<Error, Config?>(result.error, config)))
                                }
                            }
                        })
                        Result.Success(Unit)
                    }
                } catch (throwable: Throwable) {
                    Log.e("LorvemexSDK", "Unexpected error $throwable")
                    Result.Failure(Pair<Error, Config?>(Error.Unexpected.create(throwable), null))
                }
            } else {
                Result.Failure(Pair<Error, Config?>(Error.InitializationInterrupted.create(interrupted), null))
            }
            // Only failures that happened before the fetch was posted reach here. On the success
            // path the permit is released later by the fetch completion, so releasing here too
            // would add a second permit.
            if (result is Result.Failure) {
                initSemaphore.release()
                initCompletion.done(Result.Failure(result.error))
            }
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun mark(valueToMark: DetectionObserving.Marked, withPlacementId: String, setDefaultId: Boolean): Result<String, Error> {
            val lorvemex = getActiveInstanceOf
            return lorvemex?.mark0(valueToMark, withPlacementId, setDefaultId)
                ?: Result.Failure(Error.LorvemexNotInitialized)
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun observeDetection(withMode: DetectionObserving.Mode): Result<Unit, Error> {
            val lorvemex = getActiveInstanceOf
            return lorvemex?.observeDetection0(withMode)
                ?: Result.Failure(Error.LorvemexNotInitialized)
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun submitNativeAd(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
            val lorvemex = getActiveInstanceOf
            if (lorvemex == null) {
                AsyncQueue.post {
                    completion.done(Result.Failure(Error.LorvemexNotInitialized))
                }
            } else {
                lorvemex.submitNativeAd0(nativeAd, completion)
            }
        }

        private fun buildScanningScript(template: ScanningScriptTemplate, config: Config): String =
            template.compile(ConfigToWebView.create(config.webViewSettings, ConfigToWebView.Target.Scanning))

        private fun fetchScanningScript(url: URL, completion: ScriptFetchCompletion) {
            networkExecutor.execute(FetchTask(url, ScriptFetchHandler(url, completion)))
        }

        private fun isNativeScanningWebView(webView: WebView): Boolean {
            val canonicalName = webView.javaClass.canonicalName
            if (canonicalName != null) {
                val scanningClassName = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d.canonicalClassName()
                if (scanningClassName != null) {
                    return canonicalName == scanningClassName
                }
            }
            // Returns true, treating the view as a native scanning view, whenever either class
            // name is unavailable. observeWebView then skips such views.
            return true
        }

        private fun reportEvent(
            config: Config,
            callback: Callback<Pair<WebView, DetectionObserving.Event>>,
            webView: WebView,
            event: DetectionObserving.Event
        ) {
            try {
                if (config.reportsDetectionEvents) {
                    when (val result = TelemetryReport.fromEvent(event)) {
                        is Result.Success -> sendWerror(Werror.fromReport(result.value, config.propertyId, sessionId), config.errorReportingUrl)
                        is Result.Failure -> Werror.fromError(result.error, config, sessionId)?.let {
                            sendWerror(it, config.errorReportingUrl)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                Log.e("LorvemexSDK", "Unexpected error: <${throwable.message}>")
            }
            // The callback is always invoked, even if telemetry reporting threw.
            callback.call(Pair(webView, event))
        }

        /**
         * Reports are encoded, packed and uploaded on a two-thread pool. Failures are only logged,
         * never retried or surfaced.
         */
        private fun sendWerror(werror: Werror, url: URL) {
            when (val encoded = encodeMessage(werror)) {
                is Result.Success -> {
                    val report = encoded.value
                    when (val packed = MessageCodec.pack(report)) {
                        is Result.Success -> {
                            val packedReport = packed.value
                            reportExecutor.execute(ReportUploadTask(url, packedReport, object : Completion<Result<Unit, Error>> {
                                override fun done(result: Result<Unit, Error>) {
                                    if (result is Result.Failure) {
                                        Log.e("LorvemexSDK", "Error Report failed: report <$packedReport>, error <${result.error.localizedMessage}>")
                                    }
                                }
                            }))
                        }
                        is Result.Failure -> Log.e("LorvemexSDK", "Error Report failed: report <$report>, error <${packed.error.localizedMessage}>")
                    }
                }
                is Result.Failure -> Log.e("LorvemexSDK", "Error Report failed: report <$werror>, error <${encoded.error.localizedMessage}>")
            }
        }

        /**
         * Decodes a payload sent from a web view into [T].
         */
        private inline fun <reified T> decodeMessage(payload: String): Result<T, Error> =
            when (val decoded = MessageCodec.decodePayload(payload)) {
                is Result.Success -> when (val text = MessageCodec.decodeString(decoded.value)) {
                    is Result.Success -> try {
                        val format = MessageCodec.stringFormat()
                        Result.Success(format.decodeFromString<T>(text.value))
                    } catch (error: Error) {
                        Result.Failure(Error.ParserDecodingJSONData.create(error))
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.ParserDecodingJSONDataException.create(throwable.message ?: ""))
                    }
                    is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData.create(text.error))
                }
                is Result.Failure -> Result.Failure(decoded.error)
            }

        /**
         * Encodes [value] as JSON bytes.
         */
        private inline fun <reified T> encodeMessage(value: T): Result<ByteArray, Error> = try {
            val format = MessageCodec.stringFormat()
            when (val encoded = MessageCodec.encodeString(format.encodeToString(value))) {
                is Result.Success -> Result.Success(encoded.value)
                is Result.Failure -> Result.Failure(Error.ParserEncodingJSONData.create(encoded.error))
            }
        } catch (error: Error) {
            Result.Failure(Error.ParserEncodingJSONData.create(error))
        } catch (throwable: Throwable) {
            Result.Failure(Error.ParserEncodingJSONDataException.create(throwable.message ?: ""))
        }
    }
}
