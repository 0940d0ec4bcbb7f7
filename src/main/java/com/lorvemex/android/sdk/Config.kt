/*
 * Builds and holds the SDK's serializable runtime configuration. The companion's merge combines
 * user Settings with an optional resolved CDN config, falling back to built-in defaults field by
 * field. It turns random numbers supplied by the caller into fixed on/off sampling flags, so each
 * draw is settled once per Config. The resulting instance then answers sampling-rate checks and
 * builds versioned URLs for the CDN config and the scanning script from its stored servers and
 * property id.
 */
package com.lorvemex.android.sdk

import android.net.Uri
import com.lorvemex.android.sdk.helpers.SdkVersion
import com.lorvemex.android.sdk.helpers.SdkVersionHolder
import java.net.MalformedURLException
import java.net.URL
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
internal class Config(
    @Serializable(with = Codecs.PropertyIdEncoder::class)
    val propertyId: PropertyId,
    //
    // [AppConfig.In-App.Init]
    //
    val inAppEnabled: Boolean,
    @Serializable(with = Codecs.TimeIntervalCodec::class)
    val inAppConfigTimeToLive: TimeInterval,
    //
    // [AppConfig.In-App.Sampling]
    //
    val inAppInitSamplingEnabled: Boolean,
    val inAppUpdateSamplingEnabled: Boolean,
    val inAppErrorsTagsToReport: Set<Error.Tag>,
    val inAppDetectionObservingSamplingSubmitEnabled: Boolean,
    val inAppDetectionObservingSamplingCallbackEnabled: Boolean,
    //
    // [AppConfig.In-App.Integration]
    //
    val inAppIntegrationEnabled: Boolean,
    val inAppIntegrationFindPreferByField: Boolean,
    val inAppIntegrationFindFallbackToAlternative: Boolean,
    val inAppIntegrationIntegrationPreferByImported: Boolean,
    val inAppIntegrationIntegrationFallbackToAlternative: Boolean,
    val inAppIntegrationIntegrationImportedValues: IntArray,
    //
    // [AppConfig.In-App.Scanning]
    //
    val inAppEnvironmentSamplingRateForNonNative: Double,
    val inAppScanningEnabledForNonNative: Boolean,
    val inAppEnvironmentSamplingRateForNative: Double,
    val inAppScanningEnabledForNative: Boolean,
    val inAppScanningVirtualMemoryThreshold: Double?,
    val inAppScanningDeviceMemoryThreshold: Double?,
    //
    // [AppConfig.In-App.Exclusion]
    //
    val inAppExclusionEnvironmentPolicy: Exclusion.Policy,
    val inAppExclusionEnvironmentInclude: Exclusion.EnvironmentMatching,
    val inAppExclusionEnvironmentExclude: Exclusion.EnvironmentMatching,
    //
    // [AppConfig.In-App.Debug]
    //
    @Required
    val inAppDebugEnabled: Boolean = false,
    @Required
    val inAppDebugOverrideOfAdditionalConfigsDistributionsRandom: Double? = null,
    @Required
    val inAppDebugOverrideWebViewSettings: String? = null,
    @Required
    val inAppDebugOverrideWebViewIntegration: String? = null,
    @Required
    val inAppDebugNativeScanningWebViewRenderProcessTerminate: Boolean = false,
    //
    // [AppConfig.In-WebView.ToWebView]
    //
    @Serializable(with = Codecs.UrlCodec::class)
    val endpointWerror: URL,
    val additionalCDNConfigsSelected: List<String>?,
    val webViewConfigOverrides: ConfigToWebView.Overrides,
    //
    // [AppSetup]
    //
    @Serializable(with = Codecs.UrlCodec::class)
    val configServer: URL, // used to fetch CDN Config
    @Serializable(with = Codecs.UrlCodec::class)
    val scanningScriptServer: URL, // used to fetch scanning script
) {

    // Strict comparison: with a rate of 0.0025, a random of 0.002 passes and 0.0025 does not, so a
    // rate of 0.0 rejects every random that is 0.0 or above.
    fun isBelowNonNativeSamplingRate(randoms: Double): Boolean {
        return randoms < inAppEnvironmentSamplingRateForNonNative
    }

    // Same strict check as the non-native one; merge fills both rates from the same CDN field, so
    // they differ only in configs built by deserialization.
    fun isBelowNativeSamplingRate(randoms: Double): Boolean {
        return randoms < inAppEnvironmentSamplingRateForNative
    }

    // Config is immutable, so a snapshot of it is the instance itself.
    fun copy(): Config = this

    fun buildConfigUrl(versionConfigCDNFormat: SdkVersion): URL {
        // Round-tripping through Uri lets appendPath percent-encode each segment, so a property id
        // or version containing '/' stays a single path segment.
        val builder = Uri.parse(configServer.toString()).buildUpon()
        builder.appendPath(propertyId.value)
        builder.appendPath("sdk")
        builder.appendPath(versionConfigCDNFormat.version)
        builder.appendPath("appconfig.json")
        // A URL that cannot be built falls back to the bare server, so callers always get a
        // non-null URL but may fetch from the server root.
        return try {
            URL(builder.build().toString())
        } catch (e: MalformedURLException) {
            // Just in case, use what we have, better than crashing!
            configServer
        }
    }

    fun buildScanningScriptUrl(versionScanningScriptAPI: SdkVersionHolder): URL {
        val builder = Uri.parse(scanningScriptServer.toString()).buildUpon()
        builder.appendPath(propertyId.value)
        builder.appendPath("sdk")
        builder.appendPath(versionScanningScriptAPI.version)
        builder.appendPath("wrap.js")
        return try {
            URL(builder.build().toString())
        } catch (e: MalformedURLException) {
            // Just in case, use what we have, better than crashing!
            scanningScriptServer
        }
    }

    internal companion object {
        /**
         * The system property, when set, replaces the built-in server. It is read once, when the
         * companion is first initialized.
         */
        private val defaultMetricsServer = URL(System.getProperty("lorvemex.metricsServer", "https://metrics.example/"))
        private val defaultConfigServer = URL(System.getProperty("lorvemex.configServer", "https://cdn.example/"))
        /**
         * One hour, used whenever the CDN config gives no time to live.
         */
        private val defaultTimeToLive = TimeInterval.of(3600.0)
        /**
         * Error tags reported when the CDN config names none; a CDN set replaces this set rather
         * than adding to it.
         */
        private val defaultErrorTags = setOf(
            Error.Tag.ActivationDeactivation,
            Error.Tag.Critical,
            Error.Tag.DetectionObserving,
            Error.Tag.Hook,
            Error.Tag.Input,
            Error.Tag.Java,
            Error.Tag.Metrics,
            Error.Tag.NativeAd
        )
        /**
         * One shared empty array serves as the default for every merged Config.
         */
        private val emptyIntArray = IntArray(0)
        /**
         * Unlike the other two servers, this default has no system property override.
         */
        private val defaultScanningScriptServer = URL("https://cdn.example/")
        private val defaultExclusionPolicy = Exclusion.Policy.DisallowIncludeExclude
        private val defaultEnvironmentInclude = Exclusion.EnvironmentMatching.empty()
        private val defaultEnvironmentExclude = Exclusion.EnvironmentMatching.empty()

        /**
         * Each random argument is compared against its rate exactly once, so the same inputs
         * always give the same flags. The CDN value wins for most fields whenever a resolved
         * config is present.
         */
        fun merge(
            userSettings: Settings,
            resolvedCDNConfig: ConfigCDN.Resolved?,
            webViewRandom: UInt,
            inAppEnabledRandom: Double,
            inAppInitSamplingRandom: Double,
            inAppUpdateSamplingRandom: Double,
            inAppDetectionObservingRandom: Double,
        ): Config {
            // When no CDN config is resolved, every cdnConfig?. lookup below is null and each
            // field falls to its default.
            val cdnConfig = resolvedCDNConfig?.config
            // The policy decides how the user's sampleRate and the CDN enable rate combine. If the
            // merged value is null, inAppEnabled uses 1.0, which enables the SDK for any random
            // below 1.0.
            val mergePolicy = cdnConfig?.inAppConfigMergePolicy ?: ConfigMergePolicy.InApp
            // A property id from the resolved CDN config overrides the one in the user settings.
            val resolvedPropertyId = resolvedCDNConfig?.propertyId ?: userSettings.propertyId
            // Feeds both the werror endpoint and the WebView overrides, so both follow the same
            // server.
            val metricsServer = cdnConfig?.globalServersMetrics ?: defaultMetricsServer

            // Without a CDN rate, the init, update and detection-observing sampling flags compare
            // against 0.0 and stay off for any random of 0.0 or more. Submit and callback share
            // one random, so rates of 0.1 and 0.2 with a random of 0.15 enable only the callback.
            // Both scanning rates read the same CDN field, defaulting to 0.0025. configServer
            // always takes the default and is never taken from the CDN, while scanningScriptServer
            // prefers the CDN value. A failed WebView overrides build yields empty overrides, so
            // merge itself does not fail on it.
            return Config(
                propertyId = resolvedPropertyId,
                //
                // [AppConfig.In-App.Init]
                //
                inAppEnabled = inAppEnabledRandom < (ConfigMergePolicy.mergeValue(
                    policy = mergePolicy,
                    inApp = userSettings.sampleRate,
                    cdn = cdnConfig?.inAppEnableRate
                ) as Double? ?: 1.0),
                inAppConfigTimeToLive = cdnConfig?.inAppConfigTimeToLive ?: defaultTimeToLive,
                //
                // [AppConfig.In-App.Sampling]
                //
                inAppInitSamplingEnabled = inAppInitSamplingRandom < (cdnConfig?.inAppInitSamplingRate ?: 0.0),
                inAppUpdateSamplingEnabled = inAppUpdateSamplingRandom < (cdnConfig?.inAppUpdateSamplingRate ?: 0.0),
                inAppErrorsTagsToReport = cdnConfig?.inAppErrorsTagsToReport ?: defaultErrorTags,
                inAppDetectionObservingSamplingSubmitEnabled = inAppDetectionObservingRandom < (cdnConfig?.inAppDetectionObservingSamplingSubmitRate ?: 0.0),
                inAppDetectionObservingSamplingCallbackEnabled = inAppDetectionObservingRandom < (cdnConfig?.inAppDetectionObservingSamplingCallbackRate ?: 0.0),
                //
                // [AppConfig.In-App.Integration]
                //
                inAppIntegrationEnabled = cdnConfig?.inAppIntegrationEnabled ?: true,
                inAppIntegrationFindPreferByField = cdnConfig?.inAppIntegrationFindPreferByField ?: false,
                inAppIntegrationFindFallbackToAlternative = cdnConfig?.inAppIntegrationFindFallbackToAlternative ?: false,
                inAppIntegrationIntegrationPreferByImported = cdnConfig?.inAppIntegrationIntegrationPreferByImported ?: false,
                inAppIntegrationIntegrationFallbackToAlternative = cdnConfig?.inAppIntegrationIntegrationFallbackToAlternative ?: false,
                inAppIntegrationIntegrationImportedValues = cdnConfig?.inAppIntegrationIntegrationImportedValues ?: emptyIntArray,
                //
                // [AppConfig.In-App.Scanning]
                //
                inAppEnvironmentSamplingRateForNonNative = cdnConfig?.inAppSamplingEnvironmentRate ?: 0.0025,
                inAppScanningEnabledForNonNative = cdnConfig?.inAppScanningEnabled ?: true,
                inAppEnvironmentSamplingRateForNative = cdnConfig?.inAppSamplingEnvironmentRate ?: 0.0025,
                inAppScanningEnabledForNative = cdnConfig?.inAppScanningEnabled ?: true,
                inAppScanningVirtualMemoryThreshold = cdnConfig?.inAppScanningMemorythresholdVirtualRate,
                inAppScanningDeviceMemoryThreshold = cdnConfig?.inAppScanningMemorythresholdDeviceRate,
                //
                // [AppConfig.In-App.Exclusion]
                //
                inAppExclusionEnvironmentPolicy = cdnConfig?.inAppExclusionEnvironmentPolicy ?: defaultExclusionPolicy,
                inAppExclusionEnvironmentInclude = cdnConfig?.inAppExclusionEnvironmentInclude ?: defaultEnvironmentInclude,
                inAppExclusionEnvironmentExclude = cdnConfig?.inAppExclusionEnvironmentExclude ?: defaultEnvironmentExclude,
                //
                // [AppConfig.In-WebView.ToWebView]
                //
                endpointWerror = Uri.parse(metricsServer.toString())
                    .buildUpon()
                    .appendPath("werror")
                    .build()
                    .toString()
                    .let { uriStr ->
                        try {
                            URL(uriStr)
                        } catch (e: MalformedURLException) {
                            // On a malformed result the bare metrics server is used, so errors are
                            // still sent somewhere rather than failing the merge.
                            metricsServer
                        }
                    },
                additionalCDNConfigsSelected = resolvedCDNConfig?.additionalConfigsSelected,
                webViewConfigOverrides = when (val result = ConfigToWebView.Overrides.fromConfig(
                    resolvedPropertyId,
                    metricsServer,
                    cdnConfig?.inWebViewAdProviders,
                    cdnConfig?.inWebViewAdReporterEnabled,
                    webViewRandom,
                    cdnConfig?.inWebViewDebugEnabled,
                    null,
                    cdnConfig?.inWebViewEnabled,
                    cdnConfig?.inWebViewErrorsTagsToReport,
                    cdnConfig?.inWebViewExclusionScanningRules,
                    cdnConfig?.inWebViewMalwarePassbackVariables,
                    cdnConfig?.inWebViewMalwareScanningRules,
                    cdnConfig?.inWebViewMraidAutoCloseInterstitials,
                    cdnConfig?.inWebViewSamplingCreativeRate,
                    cdnConfig?.inWebViewScanningEnabled
                )) {
                    is Result.Success -> result.value
                    is Result.Failure -> ConfigToWebView.Overrides.empty()
                },
                //
                // [AppSetup]
                //
                configServer = defaultConfigServer,
                scanningScriptServer = cdnConfig?.inAppServersScanningScript ?: defaultScanningScriptServer,
            )
        }
    }
}
