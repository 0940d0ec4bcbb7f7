package com.lorvemex.android.sdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.core.view.ViewCompat
import com.lorvemex.android.sdk.helpers.AppContextHolder
import com.lorvemex.android.sdk.core.AsyncQueue
import com.lorvemex.android.sdk.helpers.RenderProcessGoneClient
import com.lorvemex.android.sdk.helpers.SdkVersion
import com.lorvemex.android.sdk.helpers.WebViewHolder
import com.lorvemex.android.sdk.helpers.AdEnvironmentCallback
import com.lorvemex.android.sdk.helpers.HtmlInjectionState
import com.lorvemex.android.sdk.helpers.LorvemexResultCallback
import com.lorvemex.android.sdk.helpers.SdkVersionHolder
import com.lorvemex.android.sdk.helpers.ScriptInjector
import com.lorvemex.android.sdk.helpers.ScheduledTaskCallback
import com.lorvemex.android.sdk.helpers.StringResultCallback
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

/**
 * Constructed only inside initialize, where the new object is first stored as the pending instance
 * before its remote config is fetched.
 */
class Lorvemex private constructor(settings: Settings) {

    /**
     * Kept so the initial config can be built from local settings before any remote config has
     * been fetched.
     */
    internal val settings: Settings = settings

    /**
     * Observes Programmatic Ad Impressions.
     */
    private val detectionObserving = DetectionObserving()
    /**
     * Maps each off-screen native scanning web view to the completion that waits for its one-off
     * result. submitNativeAdData adds the entry before loading the page. submitOneOffScanResult or
     * onRenderProcessGone removes it, whichever runs first, so neither path completes the same
     * entry twice. Read and written only under lock.
     */
    private val pendingCompletions = mutableMapOf<WebView, Completion<Result<Boolean, Error>>>()
    /**
     * Holds a web view only for about one second after its one-off result arrives;
     * submitOneOffScanResult adds it and a delayed task on handler removes it. Read and written
     * only under lock.
     */
    private val observedWebViews = mutableSetOf<WebView>()
    /**
     * Main-looper handler that runs the delayed removal from observedWebViews.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Guards config, scriptTemplate, scanningScript, runtimeState, pendingCompletions and
     * observedWebViews. Callers copy what they need while holding it and then work outside it, so
     * network calls and callbacks never run with the lock held.
     */
    internal val lock = ReentrantLock()
    /**
     * Starts as the local settings merged with no remote config, together with the process-wide
     * session id and random values, so the instance has a usable config before any fetch;
     * applyConfig replaces it.
     */
    internal var config: Config = Config.merge(settings, null, sessionId, randomValueN, randomValueO, randomValueP, randomValueQ)
    /**
     * Installed as the WebViewClient of every native scanning web view so that renderer loss
     * reaches onRenderProcessGone. The client holds this instance only through a WeakReference.
     */
    private val renderProcessGoneClient = RenderProcessGoneClient(WeakReference(this))
    /**
     * Scanning script template before compilation; applyConfig recompiles from the value it
     * captures here when only the compilation settings change.
     */
    internal var scriptTemplate: ScriptTemplate? = null
    /**
     * Compiled scanning script that prepareScanning hands to a ScriptInjector; while it is null,
     * scanning fails with ScanningNotAvailable.
     */
    internal var scanningScript: String? = null
    /**
     * Handle of the scheduled config refresh; applyConfig cancels it without interrupting when the
     * refresh has to stop or change its interval.
     */
    internal var refreshFuture: ScheduledFuture<*>? = null
    /**
     * Result of installing the web view hooks; applyConfig uses it to decide between installing,
     * reusing and uninstalling.
     */
    internal var runtimeState: WebViewHolder? = null

    /**
     * Returns the hook id only while the hook is installed. Any other install result, or no
     * runtime, gives null.
     */
    fun activeRuntimeValue(): Long? {
        // Only the reference is read under the lock; the install result is examined after the lock
        // is released.
        val currentRuntimeState = lock.withLock {
            runtimeState
        }
        // Each install outcome is matched: only HookInstalled yields its hookId, and a failed
        // install or a missing runtime yields null.
        return when (val state = currentRuntimeState?.loadRequest?.request) {
            is Runtime.SwizzleResult.OriginalMethodNotFound, is Runtime.SwizzleResult.NewMethodNotFound, is Runtime.SwizzleResult.InstallFailure -> null
            is Runtime.SwizzleResult.HookInstalled -> state.hookId
            null -> null
        }
    }

    /**
     * Marks the slot view for detection with the given placement id.
     */
    fun mark0(valueToMark: DetectionObserving.Marked, withPlacementId: String, setDefaultId: Boolean): Result<String?, Error> = try {
        // Snapshot so the Werror for a failure uses one consistent endpoint and property even if
        // applyConfig swaps config concurrently.
        val config = lock.withLock {
            config.copy()
        }
        // Repackages the result from markView as this method's own Success or Failure.
        when (valueToMark) {
            is DetectionObserving.Marked.SlotView -> when (val result = detectionObserving.markView(valueToMark.slotView, withPlacementId, setDefaultId)) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> Result.Failure(result.error)
            }
        }.also {
            // A failure is reported as a Werror when fromError yields one, and it is still
            // returned to the caller.
            if (it is Result.Failure) {
                Werror.fromError(it.error, config, sessionId)?.run {
                    sendWerror(this, config.endpointWerror)
                }
            }
        }
    } catch (unexpectedError: Throwable) {
        // Any throwable, including one raised while sending the report, is returned as an
        // Unexpected failure and never thrown to the publisher.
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
        // selectMode yields the new callback, which may be null, and the web views paired with
        // detections already collected for them.
        when (val result = detectionObserving.selectMode(withMode)) {
            is Result.Success -> {
                val (callback, areaViewWebViewPairs) = result.value

                //Only run if observing mode was set
                callback?.let {
                    // Replays every stored detection to the new callback, one AsyncQueue task per
                    // web view. These events carry no placement id.
                    areaViewWebViewPairs.forEach { areaViewWebViewPair ->
                        val (webView, webViewDetections) = areaViewWebViewPair

                        //Only run if the web view has detections
                        if (webViewDetections.isNotEmpty()) {
                            AsyncQueue.post {
                                // All events for a web view are built before any is reported, so a
                                // single raw report that fails to convert drops the whole batch
                                // for that web view, which is logged, rather than delivering part
                                // of it.
                                val eventsResult: Result<List<DetectionObserving.Event>, Error> = try {
                                    val events = ArrayList<DetectionObserving.Event>()
                                    for (detection in webViewDetections) {
                                        events.add(DetectionObserving.Event(null, DetectionObserving.Report.fromRawReport(detection)))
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
                // Success means only that the mode was accepted; replayed events arrive later on
                // AsyncQueue.
                Result.Success(Unit)
            }
            is Result.Failure -> Result.Failure(result.error)
        }.also {
            if (it is Result.Failure) {
                Werror.fromError(it.error, config, sessionId)?.run {
                    sendWerror(this, config.endpointWerror)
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
        // Covers only failures found before the scan starts; the scan outcome itself arrives
        // through callback.
        val result: Result<Unit, Error> = try {
            val config = lock.withLock {
                config.copy()
            }
            // Wraps the caller's completion so that a failed scan is also sent as a Werror, and
            // the caller is then notified on the main looper.
            val callback = object : Completion<Result<Boolean, Error>> {
                override fun done(result: Result<Boolean, Error>) {
                    if (result is Result.Failure) {
                        Werror.fromError(result.error, config, sessionId)?.let {
                            sendWerror(it, config.endpointWerror)
                        }
                    }
                    mainHandler.post {
                        completion.done(result)
                    }
                }
            }
            // The labeled run block lets each early return@process produce the Result for this
            // branch.
            when (nativeAd) {
                is NativeAd.GMA -> run process@{
                    //Look for GMA dependency in classpath
                    val nativeAdClass: Result<Class<*>, Error> = try {
                        // Checks at runtime that the Google Mobile Ads NativeAd class is on the
                        // classpath; if it is missing, the call fails with SubmitNativeAdGC
                        // instead of throwing.
                        val clazz: Class<*> = Class.forName("com.google.android.gms.ads.nativead.NativeAd")
                        Result.Success(clazz)
                    } catch (throwable: Throwable) {
                        Result.Failure(Error.SubmitNativeAdGC.create(throwable.message ?: ""))
                    }
                    val gmaClass = when (nativeAdClass) {
                        is Result.Success -> nativeAdClass.value
                        is Result.Failure -> return@process Result.Failure(nativeAdClass.error)
                    }

                    val adObject: Any = nativeAd.nativeAdObject
                    val nativeAdImplementationClass: Class<out Any> = adObject.javaClass
                    // The supplied object must be an instance of that NativeAd class; any other
                    // object fails with SubmitNativeAdUC.
                    if (!gmaClass.isAssignableFrom(nativeAdImplementationClass)) {
                        return@process Result.Failure(Error.SubmitNativeAdUC.create(nativeAdImplementationClass, gmaClass))
                    }

                    //Search for getters in the GMA ad implementation
                    val gmaMethodsResult: Result<Array<Method>, Error> = try {
                        // declaredMethods lists only the methods declared by the concrete class
                        // itself, not inherited ones, so a getter that lives only in a superclass
                        // counts as missing.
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

                    // Each of the five getter names must appear exactly once. A second method with
                    // the same name, such as an overload, stops the scan with SubmitNativeAdMM for
                    // that name, and all other method names are ignored.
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
                        // Duplicates are checked before absences. A class that declares getBody
                        // twice and has no getImages therefore fails with SubmitNativeAdMM, not
                        // SubmitNativeAdMS.
                        return@process Result.Failure(it)
                    }

                    //Check that every getter is present
                    val bodyGetter = getBody
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GBM"))
                    // Each missing getter fails with its own code, checked in the order body,
                    // headline, call to action, advertiser, images.
                    val headlineGetter = getHeadline
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GHM"))
                    val ctaGetter = getCta
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GCTAM"))
                    val advertiserGetter = getAdvertiser
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GAM"))
                    val imagesGetter = getImages
                        ?: return@process Result.Failure(Error.SubmitNativeAdMS.create(nativeAdImplementationClass, "GIM"))

                    // Accepts only null or a String. A getter returning another type, such as a
                    // non-String CharSequence, fails with SubmitNativeAdOT, and an exception
                    // thrown by the invocation fails with SubmitNativeAdMC.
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

                    // All four text getters are invoked before any result is checked, so every one
                    // of them runs even if an earlier one failed; the first failure in the order
                    // below is the one returned.
                    val body = invokeGetter(bodyGetter, "GBM")
                    val headline = invokeGetter(headlineGetter, "GHM")
                    val callToAction = invokeGetter(ctaGetter, "GCTAM")
                    val advertiser = invokeGetter(advertiserGetter, "GAM")

                    //Extract representation of images in native ad
                    val images: Result<List<*>?, Error> = try {
                        // The images getter must return null or a List; any other type fails with
                        // SubmitNativeAdOT.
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

                        // Null elements are skipped. Each other element's class must declare
                        // getUri, and the first declared method with that name is used. A null URI
                        // is skipped and an android.net.Uri is added as its string form. Any other
                        // value, or an exception, ends the loop, and the whole submission fails.
                        // For example, three images where the second is null and the third's
                        // getUri returns null produce a list of one string.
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
                                    val getUri = imageObjectMethodsResult.value.firstOrNull { method -> method.name == "getUri" }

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

                        // A recorded error takes precedence; URLs collected before it are
                        // discarded.
                        listError?.let {
                            Result.Failure(it)
                        } ?: Result.Success(extractedUrlStrings)
                    } else {
                        Result.Success(emptyList())
                    }

                    // On success, baseUrl is passed as the ad domain used for scanning preparation
                    // and as the page base URL.
                    when (listOfUrl) {
                        is Result.Success -> {
                            submitNativeAdData(
                                NativeAdData(bodyString, headlineString, ctaString, advertiserString, listOfUrl.value),
                                baseUrl.toString(),
                                config,
                                callback
                            )
                            // Success here means only that the scan was started; its result
                            // arrives through callback.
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
            // Setup failures go straight to the caller's completion on AsyncQueue. They do not
            // pass through the wrapper callback, so this path neither sends a Werror nor posts to
            // the main handler.
            AsyncQueue.post {
                completion.done(Result.Failure(result.error))
            }
        }
    }

    internal fun submitOneOffScanResult(webView: WebView, payload: String) {
        // Taking and removing the completion in one locked step means a second result message for
        // the same view finds nothing and is ignored.
        val (isPending, pendingCompletion) = lock.withLock {
            val completion = pendingCompletions.remove(webView)
            val isPending = completion != null
            if (isPending) {
                observedWebViews.add(webView)
            }
            Pair(isPending, completion)
        }
        if (isPending) {
            // Removal from observedWebViews runs on the main looper 1000 ms after the result; an
            // exception there is only logged.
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
                is Result.Success -> if (result.value.debugIdInApp == sessionId) {
                    Result.Success(result.value.isPassed)
                } else {
                    Result.Failure(Error.OneOffScanResultSubmissionFailedWrongId.create(payload))
                }
                is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, result.error))
            }
            // Invoked on the thread that delivered the message; the wrapper built in
            // submitNativeAd0 reports failures and moves the call to the main looper.
            completion.done(oneOffResult)
        }
    }

    internal fun submitWerror(webView: WebView, payload: String) {
        val config = lock.withLock {
            config.copy()
        }
        // A decoded report is forwarded as sent only when its sessionId matches. On a mismatch or
        // a decode failure, a report describing that problem is sent in its place.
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
        // fromError may yield null, in which case nothing is sent.
        werror?.run {
            sendWerror(this, config.endpointWerror)
        }
    }

    /**
     * Returns the HTML the web view should load: the content with the script injected when
     * scanning is possible, otherwise the original content unchanged, so the page still loads
     * without scanning.
     */
    internal fun hookWebViewContent(webView: WebView, webViewContentString: String, shortenedAdDomain: String?): String = try {
        val config = lock.withLock {
            config.copy()
        }
        // Web view content is prepared as non-native, so native sampling rates and the native
        // scanning flag do not apply here.
        val (stringResult, error) = when (val result = prepareScanning(shortenedAdDomain, false, config)) {
            is Result.Success -> result.value.let { preparation ->
                val environment = preparation.adEnvironment

                // The environment sample is sent whenever it was drawn, whether or not scanning
                // can proceed.
                if (environment != null) {
                    submitAdEnvironment(environment, config)
                }

                //Check if scanning script is available
                when (val scanner = preparation.htmlInjectionResult) {
                    is Result.Success -> when (val injected = injectScanningScript(webView, scanner.value, webViewContentString)) {
                        is Result.Success -> Pair<String, Error?>(injected.value, null)
                        is Result.Failure -> Pair<String, Error?>(webViewContentString, Error.HookW2.create(injected.error))
                    }
                    is Result.Failure -> Pair<String, Error?>(webViewContentString, Error.HookW1.create(scanner.error))
                }
            }
            is Result.Failure -> Pair<String, Error?>(webViewContentString, result.error)
        }
        //Report
        error?.let {
            Werror.fromError(error, config, sessionId)?.let { werror ->
                sendWerror(werror, config.endpointWerror)
            }

            Log.e("LorvemexSDK", "Error: <${error.localizedMessage}>")
        }
        stringResult
    } catch (throwable: Throwable) {
        Log.e("LorvemexSDK", "Unexpected error $throwable")
        // Any throwable falls back to the original content.
        webViewContentString
    }

    internal fun observeWebView(webView: WebView) {
        try {
            // The SDK's own native scanning web views are skipped; detection observing covers only
            // publisher web views.
            if (!isNativeScanningWebView(webView)) {
                // Does nothing until an observing mode with a callback has been set.
                detectionObserving.getCallbackAndSlotViews()?.let { (pendingCallback, markedViews) ->
                    val config = lock.withLock {
                        config.copy()
                    }
                    // removeReports returns the detections held for this web view, if any.
                    when (val result = detectionObserving.removeReports(webView)) {
                        is Result.Success -> result.value?.let { webViewDetections ->
                            if (webViewDetections.isNotEmpty()) {
                                AsyncQueue.post {
                                    val eventsResult: Result<List<DetectionObserving.Event>, Error> = try {
                                        val events = ArrayList<DetectionObserving.Event>()
                                        // The placement id is resolved once for the whole batch
                                        // now that the view is attached, unlike the replay in
                                        // observeDetection0, which always reports null.
                                        val placementId = markedViews?.let { placementIdFor(webView, it) }
                                        for (detection in webViewDetections) {
                                            events.add(DetectionObserving.Event(placementId, DetectionObserving.Report.fromRawReport(detection)))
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
                            sendWerror(this, config.endpointWerror)
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error: <${throwable.message}>")
        }
    }

    /**
     * Only a still-pending completion is failed, with the page URL, crash flag and renderer
     * priority attached; if the result already arrived, nothing happens.
     */
    internal fun onRenderProcessGone(webView: WebView, didCrash: Boolean?, rendererPriority: Int?) {
        lock.withLock {
            pendingCompletions.remove(webView)
        }?.let { pendingCompletion ->
            pendingCompletion.done(Result.Failure(Error.OneOffScanResultWebViewRenderProcessGone.create(webView.url, didCrash, rendererPriority)))
        }
    }

    internal fun submitDetectionReport(webView: WebView, payload: String) {
        // Reports that arrive before an observing mode has been set are dropped.
        val observation = detectionObserving.getCallbackAndSlotViews() ?: return
        val config = lock.withLock {
            config.copy()
        }
        //Send the raw report
        if (config.inAppDetectionObservingSamplingSubmitEnabled) {
            val werror = Werror.fromReport(LabeledJsonMessage.createInAppDetectionSubmit(payload), config.propertyId, sessionId)
            sendWerror(werror, config.endpointWerror)
        }

        //Process detections from webView
        var error: Error? = null
        // A decode failure or a session mismatch is reported but does not stop processing: an
        // event is still built, with a null report passed to RawReportFactory.
        val reportFromWebView: DetectionObserving.ReportFromWebViewInternal? =
            when (val result = decodeMessage<DetectionObserving.ReportFromWebViewInternal>(payload)) {
                is Result.Success -> if (result.value.debugIdInApp != sessionId) {
                    error = Error.DetectionReportSubmissionFailedWrongId.create(payload)
                    null
                } else {
                    result.value
                }
                is Result.Failure -> {
                    error = Error.DetectionReportSubmissionFailedWithError.create(payload, result.error)
                    null
                }
            }
        //Report error
        error?.let {
            Werror.fromError(it, config, sessionId)?.run {
                sendWerror(this, config.endpointWerror)
            }
        }

        val reportWithCallback = observation.first
        AsyncQueue.post {
            var event: DetectionObserving.Event? = null
            try {
                val markedViews = observation.second
                // Without a map of marked views, the event carries neither a placement id nor web
                // view info.
                if (markedViews == null) {
                    val detection = DetectionObserving.RawReport.RawReportFactory.create(reportFromWebView, null)
                    event = DetectionObserving.Event(null, DetectionObserving.Report.fromRawReport(detection))
                } else {
                    // resolveAdType yields whether to skip the placement lookup and optional info
                    // about the web view; a failure is reported and treated as not skipping, with
                    // no info.
                    val inspection: Pair<Boolean, String?> = when (val result = DetectionObserving.resolveAdType(webView)) {
                        is Result.Success -> result.value
                        is Result.Failure -> {
                            Werror.fromError(result.error, config, sessionId)?.run {
                                sendWerror(this, config.endpointWerror)
                            }
                            Pair(false, null)
                        }
                    }
                    val (skipPlacementLookup, webViewInfo) = inspection
                    val detection = DetectionObserving.RawReport.RawReportFactory.create(reportFromWebView, webViewInfo)
                    val report = DetectionObserving.Report.fromRawReport(detection)
                    // The event has no placement id when the lookup is skipped or when no view has
                    // been marked.
                    if (skipPlacementLookup) {
                        event = DetectionObserving.Event(null, report)
                    } else if (markedViews.isEmpty()) {
                        event = DetectionObserving.Event(null, report)
                    } else {
                        // Walks up from the web view to the nearest marked ancestor in the same
                        // window.
                        val placementId = placementIdFor(webView, markedViews)
                        if (placementId == null) {
                            // When the web view is not yet inside a marked view, the detection is
                            // registered and rechecked after defaultTimeInterval seconds. It is
                            // reported then without a placement id unless removeReport says it
                            // was handled.
                            when (val pendingResult = detectionObserving.storeReport(detection, webView)) {
                                is Result.Success -> {
                                    //Check again later whether the detection is still unresolved
                                    val service = Executors.newScheduledThreadPool(1)
                                    // The interval's seconds are truncated to whole seconds; for
                                    // example, 2.5 becomes a 2-second delay.
                                    val delay = DetectionObserving.defaultTimeInterval.seconds.toLong()
                                    service.schedule(Runnable {
                                        var recheckEvent: DetectionObserving.Event? = null
                                        try {
                                            // removeReport says whether the detection still has to
                                            // be reported; if the check itself fails, the error is
                                            // sent and the detection is reported anyway.
                                            val shouldReport = when (val resolveResult = detectionObserving.removeReport(detection, webView)) {
                                                is Result.Success -> resolveResult.value
                                                is Result.Failure -> {
                                                    Werror.fromError(resolveResult.error, config, sessionId)?.run {
                                                        sendWerror(this, config.endpointWerror)
                                                    }
                                                    true
                                                }
                                            }
                                            // The rechecked detection is reported without a
                                            // placement id.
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
                                    // The scheduled recheck still runs; the pool's thread ends after it.
                                    service.shutdown()
                                }
                                is Result.Failure -> {
                                    // If the detection cannot be stored, it is reported at once
                                    // without a placement id instead of being deferred.
                                    Werror.fromError(pendingResult.error, config, sessionId)?.run {
                                        sendWerror(this, config.endpointWerror)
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
                Log.e("LorvemexSDK", "Unexpected error $throwable")
            }
            // event stays null when reporting was deferred to the recheck or an exception was
            // caught.
            event?.let {
                reportEvent(config, reportWithCallback, webView, it)
            }
        }
    }

    /**
     * Prepares a web view for scanning and returns the content with the script injected; the
     * settings change and the JavaScript interface are applied even if injectScript then throws.
     */
    private fun injectScanningScript(view: WebView, injector: ScriptInjector, content: String): Result<String, Error> = try {
        // The injected script cannot run unless JavaScript is enabled.
        view.settings.javaScriptEnabled = true
        // Exposes WebView_Interface to page scripts under the configured prefix; page messages
        // reach the submit methods through it.
        view.addJavascriptInterface(WebView_Interface(view), WebView_Hooks.PrefixProvider.prefix)
        val reference = WeakReference(this)
        val webViewReference = WeakReference(view)
        // Observing starts at once for an attached view; otherwise it waits for the first attach.
        if (ViewCompat.isAttachedToWindow(view)) {
            reference.get()?.let { lorvemex ->
                webViewReference.get()?.let { attachedView ->
                    lorvemex.observeWebView(attachedView)
                }
            }
        } else {
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // The listener removes itself, so observeWebView runs only on the first attach
                    // after injection.
                    view.removeOnAttachStateChangeListener(this)
                    val lorvemex = reference.get() ?: return
                    val attachedView = webViewReference.get() ?: return
                    lorvemex.observeWebView(attachedView)
                }

                override fun onViewDetachedFromWindow(v: View) {
                }
            })
        }
        // Only the returned string contains the script; the caller must load it for scanning to
        // happen.
        Result.Success(injector.injectScript(content))
    } catch (throwable: Throwable) {
        Log.e("LorvemexSDK", "Unexpected error $throwable")
        Result.Failure(Error.Unexpected.create(throwable))
    }

    private fun submitAdEnvironment(environment: AdEnvironment, config: Config) {
        try {
            // Sends the environment as a sampling report; if the report cannot be built, that
            // error is sent in its place, and any exception is only logged.
            when (val result = LabeledJsonMessage.createInAppSample(environment)) {
                is Result.Success -> sendWerror(Werror.fromReport(result.value, config.propertyId, sessionId), config.endpointWerror)
                is Result.Failure -> Werror.fromError(result.error, config, sessionId)?.let {
                    sendWerror(it, config.endpointWerror)
                }
            }
        } catch (throwable: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $throwable")
        }
    }

    /**
     * Checks, in order, that the SDK and then its integration are enabled. After those two gates
     * it always returns Success, with the optional environment sample and a scanner result that
     * may itself be a failure, so the caller can still send the sample when scanning is not
     * possible.
     */
    private fun prepareScanning(adDomain: String?, isNative: Boolean, config: Config): Result<HtmlInjectionState, Error> = try {
        val scanningScript = lock.withLock {
            this.scanningScript
        }
        if (config.inAppEnabled) {
            if (config.inAppIntegrationEnabled) {
                // One draw decides the sampling for this call only; the native or non-native rate
                // is chosen by isNative.
                val nextDouble = Random().nextDouble()
                val sampled: Boolean
                val scanningEnabled: Boolean
                if (isNative) {
                    sampled = config.isBelowNativeSamplingRate(nextDouble)
                    scanningEnabled = config.inAppScanningEnabledForNative
                } else {
                    sampled = config.isBelowNonNativeSamplingRate(nextDouble)
                    scanningEnabled = config.inAppScanningEnabledForNonNative
                }
                val environment = if (sampled) {
                    AdEnvironment(
                        adDomain,
                        isNative,
                        applicationIdentity.version,
                        packageIdentity.version,
                        randomValueR,
                        config.additionalCDNConfigsSelected,
                        Environment.default
                    )
                } else {
                    null
                }
                val scanner: Result<ScriptInjector, Error> = if (scanningEnabled) {
                    // Scanning is refused when either memory ratio reaches its threshold. A null
                    // threshold or an unavailable ratio never triggers, so a heap ratio of 0.92
                    // against a threshold of 0.9 disables scanning, while a null heap threshold
                    // never does.
                    val usage = Runtime.getMemoryUsage(AppContextHolder.getApplicationContext())
                    val systemUsage = usage.systemRatio
                    val heapUsage = usage.heapRatio
                    val systemThreshold = config.inAppScanningDeviceMemoryThreshold
                    val exceedsSystemThreshold = systemThreshold != null && systemUsage != null && systemUsage >= systemThreshold
                    val heapThreshold = config.inAppScanningVirtualMemoryThreshold
                    val exceedsHeapThreshold = heapThreshold != null && heapUsage != null && heapUsage >= heapThreshold
                    if (exceedsSystemThreshold || exceedsHeapThreshold) {
                        Result.Failure(Error.ScanningDisabledDueToMemoryThreshold.create(heapUsage, systemUsage))
                    } else {
                        //Only web view scanning is matched against the environment lists
                        val isAllowed = if (isNative) {
                            true
                        } else {
                            // Policy ordinal 0 uses the exclude list as primary with default
                            // allow; ordinal 1 uses the include list as primary with default deny.
                            // Any other ordinal throws, and the outer catch turns that into
                            // Unexpected.
                            val (primary, secondary, allowedByDefault) = when (config.inAppExclusionEnvironmentPolicy.ordinal) {
                                0 -> Triple(config.inAppExclusionEnvironmentExclude, config.inAppExclusionEnvironmentInclude, true)
                                1 -> Triple(config.inAppExclusionEnvironmentInclude, config.inAppExclusionEnvironmentExclude, false)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // The default flips only when the primary list matches and the
                            // secondary does not. Under ordinal 0, a domain that is only on the
                            // exclude list is refused, while one on both lists is allowed. Under
                            // ordinal 1, only a domain on the include list and not on the exclude
                            // list is allowed.
                            if (primary.matches(adDomain) && !secondary.matches(adDomain)) !allowedByDefault else allowedByDefault
                        }
                        if (isAllowed) {
                            // The compiled script is absent until a fetch and compilation have
                            // completed.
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
                Result.Success(HtmlInjectionState(environment, scanner))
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

    /**
     * Builds a one-off HTML page holding the ad texts and loads it into a fresh native scanning
     * web view; every failure is delivered through callback.
     */
    private fun submitNativeAdData(nativeAdData: NativeAdData, adDomain: String, config: Config, callback: Completion<Result<Boolean, Error>>) {
        val result: Result<Unit, Error> = try {
            val context = AppContextHolder.getApplicationContext()
            // A WebView cannot be created without the application context.
            if (context == null) {
                Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
            } else when (val preparation = prepareScanning(adDomain, true, config)) {
                is Result.Success -> {
                    val environment = preparation.value.adEnvironment
                    if (environment != null) {
                        submitAdEnvironment(environment, config)
                    }
                    when (val scanner = preparation.value.htmlInjectionResult) {
                        is Result.Success -> when (val encoded = encodeMessage(nativeAdData)) {
                            is Result.Success -> when (val json = Codecs.ResultCodecs.utf8StringOrBase64String(encoded.value)) {
                                is Result.Success -> {
                                    //"</" is escaped so that ad texts cannot close the script element
                                    val html = "<html><head></head><body><script>var a = " +
                                        json.value.replace("</", "<\\/") + "</script></body></html>"
                                    // Each submission gets its own view; the tag and the client
                                    // set on it before the page loads identify it and route
                                    // renderer loss to onRenderProcessGone.
                                    val view = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                    view.webViewClient = renderProcessGoneClient
                                    view.tag = 9998
                                    when (val injected = injectScanningScript(view, scanner.value, html)) {
                                        is Result.Success -> {
                                            // The completion is registered before loading starts,
                                            // so a result that arrives during the load finds it.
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
        // Failures go through callback, which also sends a Werror and posts to the main looper.
        if (result is Result.Failure) {
            callback.done(Result.Failure(result.error))
        }
    }

    /**
     * Finds the placement id of the nearest marked view containing [webView].
     */
    private fun placementIdFor(webView: WebView, markedViews: Map<View, String>): String? {
        // Returns null unless some marked view shares the web view's window id. Otherwise it walks
        // from the web view itself up through parents that are Views and returns the id of the
        // first view found in the full map. For example, a web view in a frame marked p1 inside a
        // layout marked p2 yields p1.
        var currentView: View? = webView
        try {
            val windowId = webView.windowId
            val sameWindowViews = markedViews.filterKeys { it.windowId == windowId }
            if (sameWindowViews.isNotEmpty()) {
                while (currentView != null) {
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

    /**
     * The config URL is derived from the given config and the SDK identity; the download runs on
     * the single network thread, queued behind any script download.
     */
    internal fun fetchConfig(config: Config, completion: Completion<Result<Config, Error>>) {
        val url = config.buildConfigUrl(applicationIdentity)
        val fetchHandler = ConfigCDNCallback(ConfigResolvedCompletion(this, completion), url)
        networkExecutor.execute(DownloadTask(url, fetchHandler))
    }

    /**
     * Bundles the per-step callbacks bound to this instance, together with the caller's
     * completion, into one tracker that applyConfig reports every step to.
     */
    internal fun updateConfig(config: Config, isInitial: Boolean, forceScriptFetch: Boolean, completion: Completion<Result<Unit, Error>>) {
        applyConfig(
            config,
            isInitial,
            forceScriptFetch,
            HookOperationTracker(
                LorvemexResultCallback(this),
                ConfigStateCallback(this),
                AdEnvironmentCallback(this),
                ResolvedCallback(this),
                StringResultCallback(this),
                StringCallback(this),
                ScheduledTaskCallback(this),
                FutureCallback(this),
                UpdateErrorCompletion(completion)
            )
        )
    }

    private fun applyConfig(newConfig: Config, isInitial: Boolean, forceScriptFetch: Boolean, handlers: HookOperationTracker) {
        // The old config, template and runtime are captured and the new config is stored in one
        // locked step, so the comparison below uses a consistent view of the previous state.
        val (previousConfig, currentTemplate, currentRuntime) = lock.withLock {
            Triple(config.copy(), scriptTemplate, runtimeState).also {
                config = newConfig
            }
        }

        // Whether to send the update sample is decided by the previous config, and the sample is
        // sent to the previous config's endpoint.
        if (previousConfig.inAppUpdateSamplingEnabled) {
            when (val result = LabeledJsonMessage.createInAppUpdate(randomValueR, newConfig)) {
                is Result.Success -> sendWerror(Werror.fromReport(result.value, newConfig.propertyId, sessionId), previousConfig.endpointWerror)
                is Result.Failure -> Werror.fromError(result.error, previousConfig, sessionId)?.let {
                    sendWerror(it, previousConfig.endpointWerror)
                }
            }
        }

        val scriptEndpoint = packageIdentity
        val isEnabled = newConfig.inAppEnabled
        val isIntegrationEnabled = newConfig.inAppIntegrationEnabled
        val isWebViewScanningEnabled = newConfig.inAppScanningEnabledForNonNative
        val isNativeScanningEnabled = newConfig.inAppScanningEnabledForNative
        val isScanningEnabled = isWebViewScanningEnabled || isNativeScanningEnabled
        // The runtime is also needed when the non-native environment sampling rate is above zero,
        // even if web view scanning is off.
        val isRuntimeSampled = newConfig.inAppEnvironmentSamplingRateForNonNative > 0.0
        val scriptUri = newConfig.buildScanningScriptUrl(scriptEndpoint).toURI()
        val refreshInterval = newConfig.inAppConfigTimeToLive
        // Target states for the new config; on an update they are narrowed below to actual
        // transitions.
        var fetchScript = isEnabled && isIntegrationEnabled && isScanningEnabled
        var startRefresh = isEnabled && refreshInterval.seconds != 0.0
        var startRuntime = isEnabled && isIntegrationEnabled && (isWebViewScanningEnabled || isRuntimeSampled)
        val compileScript: Boolean
        val clearScript: Boolean
        val disableScanning: Boolean
        val stopRefresh: Boolean
        val stopRuntime: Boolean

        // On first application there is nothing to stop or clear, and the script is compiled
        // exactly when it is fetched.
        if (isInitial) {
            compileScript = fetchScript
            clearScript = false
            stopRefresh = false
            disableScanning = false
            stopRuntime = false
        } else {
            //Compare with the previous config
            val wasEnabled = previousConfig.inAppEnabled
            val wasIntegrationEnabled = previousConfig.inAppIntegrationEnabled
            val wasWebViewScanningEnabled = previousConfig.inAppScanningEnabledForNonNative
            val wasNativeScanningEnabled = previousConfig.inAppScanningEnabledForNative
            val wasScanningEnabled = wasWebViewScanningEnabled || wasNativeScanningEnabled
            val wasRuntimeSampled = previousConfig.inAppEnvironmentSamplingRateForNonNative > 0.0
            val previousScriptUri = previousConfig.buildScanningScriptUrl(scriptEndpoint).toURI()
            val previousRefreshInterval = previousConfig.inAppConfigTimeToLive
            val neededScript = wasEnabled && wasIntegrationEnabled && wasScanningEnabled
            val hadRefresh = wasEnabled && previousRefreshInterval.seconds != 0.0
            val neededRuntime = wasEnabled && wasIntegrationEnabled && (wasWebViewScanningEnabled || wasRuntimeSampled)

            // For example, if scanning was needed before and is not now, disableScanning and
            // clearScript become true and no fetch happens. With the same script URL, no forcing
            // and scanning already needed, nothing is fetched, and compilation happens only if the
            // web view overrides changed.
            disableScanning = neededScript && !fetchScript
            fetchScript = fetchScript && (forceScriptFetch || !neededScript || previousScriptUri != scriptUri)
            // Compilation is needed when a fetch happens, or when the script is still needed and
            // compilation settings differ. A fetch passes compileScript into ScriptFetchCompletion
            // rather than compiling here.
            compileScript = fetchScript || isEnabled && isIntegrationEnabled && isScanningEnabled && !previousConfig.webViewConfigOverrides.sameAs(newConfig.webViewConfigOverrides)
            // A changed interval both stops and restarts the refresh: 300 s becoming 600 s sets
            // both flags, an unchanged 300 s sets neither, and 300 s becoming 0 stops it only.
            stopRefresh = hadRefresh && (!startRefresh || startRefresh && previousRefreshInterval.seconds != refreshInterval.seconds)
            startRefresh = startRefresh && (!hadRefresh || hadRefresh && previousRefreshInterval.seconds != refreshInterval.seconds)
            // The runtime is started only when it becomes needed and stopped only when it stops
            // being needed.
            stopRuntime = neededRuntime && !startRuntime
            clearScript = disableScanning
            startRuntime = !neededRuntime && startRuntime
        }

        //Runtime is no longer needed
        if (stopRuntime) {
            // Without a runtime there is nothing to uninstall, and success is reported.
            if (currentRuntime == null) {
                handlers.reportUninstallHooks(Result.Success(Unit))
            } else {
                when (val result = WebViewInstaller.uninstall(currentRuntime.loadRequest)) {
                    is Result.Success -> handlers.reportUninstallHooks(Result.Success(Unit))
                    is Result.Failure -> handlers.reportUninstallHooks(Result.Failure(result.error))
                }
            }
        }

        //Runtime is needed
        if (startRuntime) {
            // A runtime that already exists is reported again rather than installed twice.
            if (currentRuntime == null) {
                val start = WebViewInstaller.install()
                when (val result = start.result) {
                    is Result.Success -> handlers.reportInstallHooks(Result.Success(WebViewHolder(start.swizzleInfo)))
                    is Result.Failure -> handlers.reportInstallHooks(Result.Failure(result.error))
                }
            } else {
                handlers.reportInstallHooks(Result.Success(currentRuntime))
            }
        }

        //Scanning script is no longer needed
        if (disableScanning) {
            handlers.reportRemoveScanningScriptTemplate(Result.Success(Unit))
        }
        if (clearScript) {
            handlers.reportRemoveCompiledScanningScript(Result.Success(Unit))
        }

        // increment is called before the asynchronous download is queued, ahead of the final
        // tryComplete; ScriptFetchCompletion receives compileScript and the new config for the
        // step after the download.
        if (fetchScript) {
            //Fetch new scanning script template
            handlers.increment()
            fetchScanningScript(scriptUri.toURL(), ScriptFetchCompletion(handlers, compileScript, newConfig))
        } else if (compileScript) {
            //Re-compile the current template
            try {
                // Recompiles from the template captured at the start; a missing template is
                // reported as a failure.
                if (currentTemplate == null) {
                    handlers.reportCompileScanningScript(Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation))
                } else {
                    handlers.reportCompileScanningScript(Result.Success(buildScanningScript(currentTemplate, newConfig)))
                }
            } catch (throwable: Throwable) {
                Log.e("LorvemexSDK", "Unexpected error $throwable")
                handlers.reportCompileScanningScript(Result.Failure(Error.Unexpected.create(throwable)))
            }
        }

        if (stopRefresh) {
            // Cancels without interrupting a refresh that is running. The scheduled task itself is
            // replaced through reportStartUpdateTimer below.
            refreshFuture?.cancel(false)

            handlers.reportStopUpdateTimer(Result.Success(Unit))
        }

        //Need to restart refresher
        if (startRefresh) {
            // The interval's seconds are truncated to whole seconds. With a fixed delay, the first
            // run comes one period after scheduling, and each later run starts one period after
            // the previous one ends; 300.0 gives a 300-second period.
            val period = refreshInterval.seconds.toLong()
            val timer = scheduledExecutor.scheduleWithFixedDelay(ConfigUpdateTask(this), period, period, TimeUnit.SECONDS)
            handlers.reportStartUpdateTimer(Result.Success(timer))
        }
        // Called after every synchronous step has been reported to the tracker.
        handlers.tryComplete()
    }

    companion object {
        /**
         * Set once initialization has succeeded; the static methods delegate only to this
         * instance. Guarded by instanceLock.
         */
        private var activeInstance: Lorvemex? = null
        /**
         * Holds the instance whose initialization is still running, so a concurrent call can be
         * refused. Guarded by instanceLock.
         */
        private var pendingInstance: Lorvemex? = null
        internal val instanceLock = ReentrantLock()
        internal val getActiveInstanceOf: Lorvemex? get() = instanceLock.withLock {
            activeInstance
        }
        internal val getPendingInstanceOf: Lorvemex? get() = instanceLock.withLock {
            pendingInstance
        }
        internal val mainHandler: Handler = Handler(Looper.getMainLooper())
        /**
         * One thread, so config and script downloads run one at a time in submission order.
         */
        private val networkExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Two threads for Werror uploads, so reporting does not wait on config or script
         * downloads.
         */
        private val reportExecutor: ExecutorService = Executors.newFixedThreadPool(2)

        /**
         * Core pool size zero; the executor creates threads as tasks are scheduled.
         */
        private val scheduledExecutor: ScheduledExecutorService = Executors.newScheduledThreadPool(0)

        /**
         * One permit, fair ordering: only one initialize call proceeds past acquire at a time.
         * This method releases the permit only on a synchronous failure; on success it keeps the
         * permit.
         */
        internal val initSemaphore = Semaphore(1, true)
        private val applicationIdentity = SdkVersion()
        private val packageIdentity = SdkVersionHolder()
        private val baseUrl = URL("https://protected-by.scanner.example")

        /**
         * A random Long cut to its low 32 bits, fixed for the life of the process; messages from
         * web views must echo it to be accepted.
         */
        internal val sessionId: UInt = Random().nextLong().toUInt()
        /**
         * Each value is drawn once per process from [0, 1). N through Q feed Config.merge, and R
         * goes into environment samples and the config update report.
         */
        internal val randomValueN = Random().nextDouble()
        internal val randomValueO = Random().nextDouble()
        internal val randomValueP = Random().nextDouble()
        internal val randomValueQ = Random().nextDouble()
        internal val randomValueR = Random().nextDouble()

        @JvmStatic
        fun initialize(settings: Settings, completion: Completion<Result<Lorvemex, Error>>) {
            // Startup is asynchronous: on success the config fetch is queued and completion is
            // invoked later through ConfigLoadCallback.
            val initCompletion = ResultForwarder(completion)
            // If the thread is interrupted while waiting, no permit was acquired, so the failure
            // path below releases none.
            val interrupted: InterruptedException? = try {
                // Blocks the calling thread while another initialization holds the permit.
                initSemaphore.acquire()
                null
            } catch (exception: InterruptedException) {
                exception
            }
            val result: Result<Unit, Pair<Error, Config?>> = if (interrupted == null) {
                try {
                    val active = getActiveInstanceOf
                    // A pending instance is checked only when there is no active one. An existing
                    // active instance fails with AlreadyInitialized and a pending one with
                    // RepeatedInitialization, each with that instance's config attached.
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
                        // Registered as pending before the fetch starts, so a later call sees
                        // initialization in progress.
                        val lorvemex = Lorvemex(settings)
                        instanceLock.withLock {
                            pendingInstance = lorvemex
                        }
                        val environment = Environment.default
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
                        // The config fetch runs on the network thread; ConfigLoadCallback receives
                        // the completion, the instance, its starting config and the environment.
                        lorvemex.fetchConfig(config, ConfigLoadCallback(initCompletion, lorvemex, config, environment))
                        Result.Success(Unit)
                    }
                } catch (throwable: Throwable) {
                    Log.e("LorvemexSDK", "Unexpected error $throwable")
                    Result.Failure(Pair<Error, Config?>(Error.Unexpected.create(throwable), null))
                }
            } else {
                Result.Failure(Pair<Error, Config?>(Error.InitializationInterrupted.create(interrupted), null))
            }
            if (result is Result.Failure) {
                // On an interruption no permit was acquired, so none is released; every other
                // synchronous failure gives the permit back before completing.
                if (interrupted == null) initSemaphore.release()
                initCompletion.done(Result.Failure(result.error))
            }
        }

        /**
         * Called under instanceLock once initialization succeeded.
         */
        internal fun setActiveInstance(lorvemex: Lorvemex) {
            // Promotes the instance and clears the pending slot in one step; the caller holds
            // instanceLock.
            activeInstance = lorvemex
            pendingInstance = null
        }

        /**
         * Called under instanceLock once initialization failed, so that a later call may retry.
         */
        internal fun clearPendingInstance() {
            // Clearing the pending slot lets a later initialize build a new instance.
            pendingInstance = null
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun mark(valueToMark: DetectionObserving.Marked, withPlacementId: String, setDefaultId: Boolean): Result<String?, Error> {
            // Fails with LorvemexNotInitialized until an instance is active, including while
            // initialization is still pending.
            val lorvemex = getActiveInstanceOf
            return lorvemex?.mark0(valueToMark, withPlacementId, setDefaultId)
                ?: Result.Failure(Error.LorvemexNotInitialized)
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun observeDetection(withMode: DetectionObserving.Mode): Result<Unit, Error> {
            // Fails with LorvemexNotInitialized until an instance is active.
            val lorvemex = getActiveInstanceOf
            return lorvemex?.observeDetection0(withMode)
                ?: Result.Failure(Error.LorvemexNotInitialized)
        }

        @Deprecated(message = "Please use instance method")
        @JvmStatic
        fun submitNativeAd(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
            val lorvemex = getActiveInstanceOf
            // Without an active instance, the failure is still delivered asynchronously through
            // completion, never thrown.
            if (lorvemex == null) {
                AsyncQueue.post {
                    completion.done(Result.Failure(Error.LorvemexNotInitialized))
                }
            } else {
                lorvemex.submitNativeAd0(nativeAd, completion)
            }
        }

        /**
         * Fills the template with the config overrides and the default native interface;
         * applyConfig calls it when recompiling.
         */
        internal fun buildScanningScript(template: ScriptTemplate, config: Config): String =
            template.populate(ConfigToWebView.Factory.create(config.webViewConfigOverrides, ConfigToWebView.NativeInterface.DEFAULT))

        /**
         * Queued on the same single network thread as config fetches.
         */
        private fun fetchScanningScript(url: URL, completion: ScriptFetchCompletion) {
            networkExecutor.execute(DownloadTask(url, ScanningScriptCallback(url, completion)))
        }

        internal fun isNativeScanningWebView(webView: WebView): Boolean {
            // canonicalName is null for anonymous and local classes, and a null name on either
            // side makes this return true, so such web views are treated as scanning views and
            // skipped by observeWebView.
            val canonicalName = webView.javaClass.canonicalName
            if (canonicalName != null) {
                val scanningClassName = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d.getCanonicalName()
                if (scanningClassName != null) {
                    return canonicalName == scanningClassName
                }
            }
            return true
        }

        private fun reportEvent(
            config: Config,
            callback: Callback<Pair<WebView, DetectionObserving.Event>>,
            webView: WebView,
            event: DetectionObserving.Event
        ) {
            // The sampling report is optional; any failure in it is logged and does not stop
            // delivery below.
            try {
                if (config.inAppDetectionObservingSamplingCallbackEnabled) {
                    when (val result = LabeledJsonMessage.createInAppDetectionCallback(event)) {
                        is Result.Success -> sendWerror(Werror.fromReport(result.value, config.propertyId, sessionId), config.endpointWerror)
                        is Result.Failure -> Werror.fromError(result.error, config, sessionId)?.let {
                            sendWerror(it, config.endpointWerror)
                        }
                    }
                }
            } catch (throwable: Throwable) {
                Log.e("LorvemexSDK", "Unexpected error: <${throwable.message}>")
            }
            // The publisher callback runs on the calling thread after the sampling step.
            callback.call(Pair(webView, event))
        }

        /**
         * Encodes the report as JSON, then as base64, and queues the upload on reportExecutor; it
         * returns at once, and every failure, including a failed upload, is only logged.
         */
        internal fun sendWerror(werror: Werror, url: URL) {
            when (val encoded = encodeMessage(werror)) {
                is Result.Success -> {
                    val report = encoded.value
                    when (val packed = Codecs.ResultCodecs.base64EncodedDataResult(report)) {
                        is Result.Success -> {
                            val packedReport = packed.value
                            reportExecutor.execute(UploadTask(url, packedReport, object : Completion<Result<Unit, Error>> {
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
            when (val decoded = Codecs.ResultCodecs.base64DataResult(payload)) {
                is Result.Success -> when (val text = Codecs.ResultCodecs.utf8StringOrBase64String(decoded.value)) {
                    is Result.Success -> try {
                        val format = Codecs.json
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
            val format = Codecs.json
            when (val encoded = Codecs.ResultCodecs.encodeStringToUtf8(format.encodeToString(value))) {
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
