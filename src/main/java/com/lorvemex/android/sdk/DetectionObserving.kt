/*
 * Tracks ad-blocking detection state under one lock: a mode, the placement IDs assigned to slot
 * views, and the raw reports stored per WebView. A mode must be picked with selectMode first;
 * until slot matching is chosen, marking and every report store/remove call fails. resolveAdType
 * inspects a WebView's class name and string fields, through Runtime, to find its ad type, and the
 * factories then turn a report decoded from the WebView into a RawReport tagged with that type,
 * and finally into a serializable Report sent inside an Event. getCallbackAndSlotViews hands the
 * callback and a copy of the marked views to callers.
 */
package com.lorvemex.android.sdk

import android.view.View
import android.webkit.WebView
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class DetectionObserving {
    companion object {
        internal val defaultTimeInterval = TimeInterval.of(3.0)

        /**
         * Exact, case-sensitive matches against this set decide the full-screen flag in
         * resolveAdType.
         */
        private val fullScreenAdTypes = setOf("interstitial", "interstitial_mb", "rewarded_ad", "rewarded_interstitial", "reward_mb")
        fun getFullScreenAdTypes(): Set<String> = fullScreenAdTypes

        // For Google ads web views, tells whether the ad is full-screen and which ad type it has.
        fun resolveAdType(
            webView: WebView
        ): Result<Pair<Boolean, String?>, Error> {
            when (val className = Runtime.getClassName(webView)) {
                is Result.Success -> {
                    // Any other class yields (false, null) with no field lookup.
                    if (className.value.startsWith("com.google.android.gms.ads")) {
                        when (val stringFieldValues = Runtime.getStringFieldValues(webView)) {
                            is Result.Success -> {
                                // Exactly one non-empty string field is expected: ["",
                                // "rewarded_ad"] gives (true, "rewarded_ad"), ["banner"] gives
                                // (false, "banner"), and two non-empty values fail with the full
                                // unfiltered list, empties included.
                                val nonEmptyValues = stringFieldValues.value.filter { it.isNotEmpty() }
                                if (nonEmptyValues.count() > 1) {
                                    return Result.Failure(Error.DetectionObservingGetAdTypeMultipleNonEmptyValues.create(stringFieldValues.value))
                                }
                                val adType = nonEmptyValues.firstOrNull()
                                    ?: return Result.Failure(Error.DetectionObservingGetAdTypeNoNonEmptyValues)
                                val fullscreenAd = getFullScreenAdTypes().contains(adType)
                                return Result.Success(Pair(fullscreenAd, adType))
                            }
                            is Result.Failure -> return Result.Failure(Error.DetectionObservingGetAdType.create(stringFieldValues.error))
                        }
                    } else {
                        return Result.Success(Pair(false, null))
                    }
                }
                is Result.Failure -> return Result.Failure(Error.DetectionObservingGetAdType.create(className.error))
            }
        }
    }

    @Serializable
    class Event(
        val placementId: String?,
        val detectionReport: DetectionObserving.Report?
    )

    /**
     * Disabled rejects marking and report storage; WithoutSlotMatching provides only a callback;
     * WithSlotMatching also enables view marking and per-WebView report storage.
     */
    sealed class Mode {
        object Disabled : Mode()
        class WithoutSlotMatching(val callback: Callback<Pair<WebView, Event>>) : Mode()
        class WithSlotMatching(val callback: Callback<Pair<WebView, Event>>) : Mode()
    }

    sealed class Marked {
        class SlotView(val slotView: View) : Marked()
    }

    @Serializable
    class ImpressionDataFromWebViewInternal(
        val provider: String
    )

    class ImpressionInfo(
        val provider: String,
        val adType: String?
    ) {
        object ImpressionInfoFactory {
            fun create(
                webViewImpressionData: ImpressionDataFromWebViewInternal,
                adType: String?
            ): ImpressionInfo =
                ImpressionInfo(
                    provider = webViewImpressionData.provider,
                    adType = adType
                )
        }
    }

    class RawReport(
        val blockingType: Int,
        val blockingId: String,
        val blocked: Boolean,
        val impressionData: ImpressionInfo
    ) {
        object RawReportFactory {
            /**
             * A null decoded report maps to null; the ad type is supplied separately, and the
             * debug IDs are not carried over.
             */
            fun create(
                rawReportInternal: ReportFromWebViewInternal?,
                adType: String?
            ): RawReport? = rawReportInternal?.let {
                RawReport(
                    blockingType = it.blockingType,
                    blockingId = it.blockingId,
                    blocked = it.blocked,
                    impressionData = ImpressionInfo.ImpressionInfoFactory.create(it.impressionData, adType)
                )
            }
        }
    }

    @Serializable
    class ImpressionData(
        val provider: String,
        val adType: String?
    ) {
        companion object {
            fun fromImpressionInfo(impressionData: ImpressionInfo): ImpressionData =
                ImpressionData(provider = impressionData.provider, adType = impressionData.adType)
        }
    }

    @Serializable
    class Report(
        val blockingType: Int,
        val blockingId: String,
        val isBlocked: Boolean,
        val impressionData: ImpressionData
    ) {
        companion object {
            /**
             * Renames blocked to isBlocked and converts the impression data; null in gives null
             * out.
             */
            fun fromRawReport(rawReport: RawReport?): Report? =
                if (rawReport != null) {
                    Report(
                        blockingType = rawReport.blockingType,
                        blockingId = rawReport.blockingId,
                        isBlocked = rawReport.blocked,
                        impressionData = ImpressionData.fromImpressionInfo(rawReport.impressionData)
                    )
                } else {
                    null
                }
        }
    }

    @Serializable
    class ReportFromWebViewInternal(
        val blockingType: Int,
        val blockingId: String,
        @SerialName("isBlocked")
        val blocked: Boolean,
        val impressionData: ImpressionDataFromWebViewInternal,
        @SerialName("debug_id_inapp")
        val debugIdInApp: UInt,
        @SerialName("debug_id_inwebview")
        val debugIdInWebView: UInt
    )

    /**
     * Guards every field below; each public method takes it for its whole body.
     */
    private val lock = ReentrantLock()
    private var mode: Mode = Mode.Disabled
    /**
     * Weak keys let slot views be garbage-collected without an explicit unmark.
     */
    private val viewPlacementIds = WeakHashMap<View, String>()
    /**
     * Keys are held strongly, so a WebView stays here until its last report is removed or
     * removeReports is called.
     */
    private var reportsByWebView: MutableMap<WebView, MutableList<RawReport?>> = mutableMapOf()

    /**
     * Returns null when Disabled; with slot matching the map is copied inside the lock so callers
     * can read it after the lock is released.
     */
    fun getCallbackAndSlotViews(): Pair<Callback<Pair<WebView, Event>>, Map<View, String>?>? =
        lock.withLock {
            when (val mode = mode) {
                Mode.Disabled -> null
                is Mode.WithoutSlotMatching -> Pair(mode.callback, null)
                is Mode.WithSlotMatching -> Pair(mode.callback, HashMap(viewPlacementIds))
            }
        }

    fun selectMode(
        mode: Mode
    ): Result<Pair<Callback<Pair<WebView, Event>>?, Array<Pair<WebView, Array<RawReport>>>>, Error> = lock.withLock {
        // Only a Disabled instance accepts a mode; it also resets stored reports and marks, and
        // the success value is always (null, empty array).
        when (this.mode) {
            Mode.Disabled -> {
                this.mode = mode
                reportsByWebView = mutableMapOf()
                viewPlacementIds.clear()
                return Result.Success(Pair(null, emptyArray()))
            }
            is Mode.WithoutSlotMatching, is Mode.WithSlotMatching -> {
                return Result.Failure(Error.DetectionObservingSelectingModeWhenModeAlreadySelected)
            }
        }
    }

    fun removeReport(
        report: RawReport?,
        forWebView: WebView
    ): Result<Boolean, Error> = lock.withLock {
        when (mode) {
            Mode.Disabled, is Mode.WithoutSlotMatching -> {
                return Result.Failure(Error.DetectionObservingRemovingReportWhenInModeWithNoSlotMatching)
            }
            is Mode.WithSlotMatching -> {
                val previousReports = reportsByWebView[forWebView]
                // indexOf relies on equals, which RawReport does not override, so this matches the
                // same instance; a null report matches a stored null entry.
                val index = previousReports?.indexOf(report) ?: -1
                val removed = if (index != -1) {
                    // Removing the last report drops the whole entry, e.g. [a] minus a leaves no
                    // key, so removeReports later returns null rather than an empty list; [a, b]
                    // minus a leaves [b].
                    if (previousReports?.size == 1) {
                        reportsByWebView.remove(forWebView)
                    } else {
                        previousReports?.removeAt(index)
                    }
                    true
                } else {
                    false
                }
                return Result.Success(removed)
            }
        }
    }

    /**
     * Appends without checking for duplicates; null reports are stored too.
     */
    fun storeReport(
        report: RawReport?,
        forWebView: WebView
    ): Result<Unit, Error> = lock.withLock {
        when (mode) {
            Mode.Disabled, is Mode.WithoutSlotMatching -> {
                return Result.Failure(Error.DetectionObservingStoringReportWhenInModeWithNoSlotMatching)
            }
            is Mode.WithSlotMatching -> {
                val previousReports = reportsByWebView[forWebView]
                if (previousReports == null) {
                    reportsByWebView[forWebView] = mutableListOf(report)
                } else {
                    previousReports.add(report)
                }
                return Result.Success(Unit)
            }
        }
    }

    fun removeReports(
        detectionReportsForWebView: WebView
    ): Result<List<RawReport?>?, Error> = lock.withLock {
        when (mode) {
            Mode.Disabled, is Mode.WithoutSlotMatching -> {
                return Result.Failure(Error.DetectionObservingRemovingReportsWhenInModeWithNoSlotMatching)
            }
            is Mode.WithSlotMatching -> {
                // Returns the stored list and forgets it, or null when nothing was stored for that
                // WebView.
                return Result.Success(reportsByWebView.remove(detectionReportsForWebView))
            }
        }
    }

    /**
     * On success returns null for a first mark, or the replaced placement ID when
     * forceOverwritePlacementId is true; an existing mark without force fails and keeps the old
     * ID.
     */
    fun markView(
        slotView: View,
        withPlacementId: String,
        forceOverwritePlacementId: Boolean
    ): Result<String?, Error> = lock.withLock {
        when (mode) {
            Mode.Disabled, is Mode.WithoutSlotMatching -> {
                return Result.Failure(Error.DetectionObservingMarkingViewWhenDetectionMarkingIsNotEnabled.create(slotView, withPlacementId))
            }
            is Mode.WithSlotMatching -> {
                val previousPlacementId = viewPlacementIds[slotView]
                if (previousPlacementId == null) {
                    viewPlacementIds[slotView] = withPlacementId
                    return Result.Success(null)
                } else if (forceOverwritePlacementId) {
                    viewPlacementIds[slotView] = withPlacementId
                    return Result.Success(previousPlacementId)
                } else {
                    return Result.Failure(Error.DetectionObservingMarkingViewForDetectionIdentifierAlreadyAssigned.create(
                        slotView,
                        withPlacementId,
                        previousPlacementId
                    ))
                }
            }
        }
    }
}
