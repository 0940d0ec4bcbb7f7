/*
 * Models the configuration document fetched from the CDN and turns it into one effective set of
 * settings for the SDK. The nested classes mirror the JSON shape for kotlinx.serialization: a
 * `common` block of settings, weighted distributions of entries that name additional configs,
 * optional environment filters, and the named additional configs themselves. `resolve` first
 * checks that every named entry exists. It then draws one entry per distribution using the
 * caller's sample and drops any pick whose filter fails against the runtime environment. Finally
 * it overlays the picked configs' settings on `common`, in order, through `Settings.merge`, and
 * returns them with the picked names and the last alternative property id found.
 */
package com.lorvemex.android.sdk

import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * ConfigCDN as it is returned by the CDN endpoint.
 */
@Serializable
internal class ConfigCDN(
    /**
     * Specifies the default [Settings].
     */
    val common: Settings,

    /**
     * Specifies additional config distributions where each [List<AdditionalConfigDistributionEntry>] represents
     * a separate distribution between that list's [AdditionalConfigsDistributionEntry.weight].
     *
     * A list of selected [AdditionalConfig]'s will then be looked up via keys from [additionalConfigs] and
     * collected from each separate entry of a distribution assuming that its [AdditionalConfigsDistributionEntryFilters] do not exclude the match
     * via current environment conditions.
     */
    val additionalConfigsDistributions: List<List<AdditionalConfigsDistributionEntry>>? = null,

    /**
     * @see [additionalConfigsDistributions]
     */
    val additionalConfigs: Map<String, AdditionalConfig>? = null
) {
    /**
     * Resolves this [ConfigCDN] into a [Resolved]
     *
     * The resolution algorithm:
     *
     * - If [additionalConfigs] do not contain any of [AdditionalConfigsDistributionEntry.name] in [additionalConfigsDistributions],
     * fails with [Error.ConfigCDNResolutionMissingAdditionalConfig1].
     *
     * - Run through all [additionalConfigsDistributions],
     * select [AdditionalConfigsDistributionEntry]s based on their [AdditionalConfigsDistributionEntry.weight] and [sample]
     * and if that [ConfigCDN.AdditionalConfigsDistributionEntry]'s [AdditionalConfigsDistributionEntry.filter] matches [runtimeEnvironment].
     *
     * - Collects a selected overall list of [AdditionalConfig]'s via the selected [AdditionalConfigsDistributionEntry.name]'s.
     * If any of them is not found in [ConfigCDN.additionalConfigs], fails with [Error.ConfigCDNResolutionMissingAdditionalConfig2].
     *
     * - Merges all [Settings] of selected [AdditionalConfig]'s on top of [common] (selecting for each setting the last non-null value).
     *
     * @returns [Result.Success] with [Resolved], or [Result.Failure] with an [Error]
     */
    fun resolve(sample: Double, runtimeEnvironment: Environment): Result<Resolved, Error> {
        // Absent collections count as empty, so a document with only `common` resolves to `common`
        // itself, a null property id and an empty selection list.
        val additionalConfigsDistributions = additionalConfigsDistributions ?: listOf()
        val additionalConfigs = additionalConfigs ?: mapOf()
        // Only the keys are needed for the up-front existence check; the full map is used later
        // for lookup.
        val additionalConfigNames = additionalConfigs.keys
        // Names from all entries of all distributions are gathered, including entries that will
        // not be drawn or will be filtered out, so the check below validates the whole document
        // and not just this run's picks.
        val lookupAdditionalConfigs =  additionalConfigsDistributions.flatten().map { it.name }
        // A null name makes the `let` yield null, and `null == true` is false, so entries without
        // a name never fail this check; the first non-null name missing from the map, in flattened
        // order, is the one reported.
        val lookupAdditionalConfigNotFound = lookupAdditionalConfigs.find { it?.let { name -> name !in additionalConfigNames } == true }
        lookupAdditionalConfigNotFound?.let {
            // Returns early, so no selection or merging happens for a document with a dangling
            // reference.
            return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig1.create(it))
        }
        // Exactly one entry is drawn per distribution; `mapNotNull` drops a distribution when
        // nothing is drawn or the drawn entry has no name.
        val distributionSelectedAdditionalConfigs = additionalConfigsDistributions.mapNotNull { distribution ->
            // Scale the sample by the total weight of this distribution
            val distributionSelected =
                distribution.fold(0.0) { acc, entry -> acc + entry.weight }
                    .let { totalWeight -> sample * totalWeight }
                    .let { selectedWeight ->
                        var acc = 0.0
                        // Walks the running total of weights and takes the first entry whose total
                        // exceeds the scaled sample. With weights [1, 3] and sample 0.5, the total
                        // is 4 and the target 2.0: after the first entry the running total is 1
                        // (2.0 < 1 is false), after the second it is 4 (2.0 < 4 is true), so the
                        // second entry is drawn; with sample 0.2 the target 0.8 is below 1, so the
                        // first is drawn.
                        distribution.find { entry ->
                            acc += entry.weight
                            // The comparison is strict, so a zero-weight entry never raises the
                            // running total past the target and can only be reached by the
                            // last-entry fallback. A sample of 1.0 or more, or a distribution
                            // whose weights sum to 0, also ends on the fallback. An empty
                            // distribution yields null.
                            selectedWeight < acc
                        }
                            // Fallback to last if all cumulative weights are lower than sample
                            ?: distribution.lastOrNull()
                    }
            // An entry with a null name is drawn like any other but contributes no config, so its
            // weight acts as a share of samples in which that distribution adds nothing.
            distributionSelected?.name?.let { it to distributionSelected.filter }
        }
        // Filtering happens after the draw, so an entry rejected by the environment is not
        // replaced by another entry of the same distribution; that distribution simply adds
        // nothing. Entries without a filter are always kept, and the meaning of include and
        // exclude rests entirely with `matchesFilters`.
        val selectedAdditionalConfigs = distributionSelectedAdditionalConfigs.mapNotNull { (name, filters) ->
            name.takeUnless { filters != null && !runtimeEnvironment.matchesFilters(filters) }
        }
        // This is mutated inside the fold below, so when several picked configs carry an
        // alternative property id the one processed last wins, and configs without one leave the
        // earlier value in place.
        var propertyIdAlternative: PropertyId? = null
        // The fold starts from `common` and merges each picked config in distribution order, so a
        // later distribution's non-null values override an earlier one's. Missing names are
        // collected rather than aborting, so the fold always runs to the end.
        val (configResolved, notFoundAdditionalConfigs) = selectedAdditionalConfigs.fold(common to emptyList<Error.ConfigCDNResolutionMissingAdditionalConfig2>()) { (acc, notFound), name ->
            when (val lookupConfig = additionalConfigs[name]) {
                // A name absent from the map leaves the accumulated settings unchanged and records
                // an error for it.
                null -> (acc to (notFound + Error.ConfigCDNResolutionMissingAdditionalConfig2.create(name)))
                else -> {
                    // Set propertyId alternative if any additional config has it set
                    propertyIdAlternative = lookupConfig.propertyId ?: propertyIdAlternative
                    // Overlay common with additional config
                    (acc.merge(lookupConfig.settings) to notFound)
                }
            }
        }
        // Any recorded missing name turns the whole result into a failure carrying only the first
        // such error; otherwise the success lists the names that survived filtering, in
        // distribution order.
        return notFoundAdditionalConfigs.firstOrNull()?.let { Result.Failure(it) } ?:
        Result.Success(Resolved(propertyId = propertyIdAlternative, config = configResolved, additionalConfigsSelected = selectedAdditionalConfigs))
    }

    /**
     * One weighted slot of a distribution. `weight` has no default, so the JSON must supply it;
     * `name` and `filter` may be omitted. Weights are relative only to the other entries of the
     * same list, never normalised elsewhere.
     */
    @Serializable
    internal class AdditionalConfigsDistributionEntry(
        /**
         * Name of an `AdditionalConfig` that must exist under [ConfigCDN.additionalConfigs]
         */
        @SerialName("name")
        val name: String? = null,

        /**
         * Specifies the weight of the additional config in the [List<AdditionalConfigsDistributionEntry>] distribution.
         * [ConfigCDN.additionalConfigs]
         */
        @SerialName("weight")
        val weight: Double,

        /**
         * Specifies filters for the [AdditionalConfigsDistributionEntry] selection.
         * If supplied and does not match any conditions of current environment, the selection is ignored.
         */
        @SerialName("filter")
        val filter: AdditionalConfigsDistributionEntryFilters? = null
    )

    /**
     * Both sides are optional; `resolve` passes the whole object to `Environment.matchesFilters`
     * and only consults it when the entry was drawn.
     */
    @Serializable
    internal class AdditionalConfigsDistributionEntryFilters(
        @SerialName("include")
        val include: AdditionalConfigsDistributionEntryFilter? = null,

        @SerialName("exclude")
        val exclude: AdditionalConfigsDistributionEntryFilter? = null
    )

    /**
     * Conditions on the SDK version string and on the Android platform; the platform block is read
     * from the capitalised JSON key `Android`.
     */
    @Serializable
    internal class AdditionalConfigsDistributionEntryFilter(
        @SerialName("sdkVersionString")
        val sdkVersionString: String? = null,

        @SerialName("Android")
        val android: AdditionalConfigsDistributionEntryFilterAndroid? = null
    )

    /**
     * Every field is nullable with a null default, so a filter in the JSON may name any subset of
     * these properties, each under a key equal to the Kotlin property name.
     */
    @Serializable
    internal class AdditionalConfigsDistributionEntryFilterAndroid(
        @SerialName("manufacturer")
        val manufacturer: String? = null,

        @SerialName("model")
        val model: String? = null,

        @SerialName("versionCodename")
        val versionCodename: String? = null,

        @SerialName("versionIncremental")
        val versionIncremental: String? = null,

        @SerialName("versionSDKInt")
        val versionSDKInt: Int? = null,

        @SerialName("versionRelease")
        val versionRelease: String? = null,

        @SerialName("utsSysname")
        val utsSysname: String? = null,

        @SerialName("utsMachine")
        val utsMachine: String? = null,

        @SerialName("utsRelease")
        val utsRelease: String? = null,

        @SerialName("utsVersion")
        val utsVersion: String? = null
    )

    /**
     * A named overlay looked up by `AdditionalConfigsDistributionEntry.name`. Its alternative
     * property id is read from the key `propertyId.alternative` through
     * `Codecs.PropertyIdEncoder`. `settings` has no default and must be present.
     */
    @Serializable
    internal class AdditionalConfig(
        /**
         * Optional alternative propertyId.
         */
        @Serializable(Codecs.PropertyIdEncoder::class)
        @SerialName("propertyId.alternative")
        val propertyId: PropertyId? = null,
        /**
         * Additional [Settings] merged on top of [ConfigCDN.common] when this config is selected.
         */
        val settings: Settings
    )

    /**
     * The output of `resolve`. `propertyId` is null when no picked config set an alternative. It
     * is written under `propertyIdAlternative`, a different key from the one `AdditionalConfig`
     * reads, so a serialized `Resolved` is not in the CDN input format.
     */
    @Serializable
    internal class Resolved(
        @Serializable(Codecs.PropertyIdEncoder::class)
        @SerialName("propertyIdAlternative")
        val propertyId: PropertyId?,

        @SerialName("config")
        val config: Settings,

        @SerialName("additionalConfigsSelected")
        val additionalConfigsSelected: List<String>
    )

    /**
     * Contains settings required by the SDK for its configuration.
     */
    @Serializable
    internal class Settings(
        @Serializable(Codecs.UrlCodec::class)
        @SerialName("global.servers.metrics")
        val globalServersMetrics: URL? = null,

        @SerialName("inApp.config.mergePolicy")
        val inAppConfigMergePolicy: ConfigMergePolicy? = null,

        @Serializable(Codecs.TimeIntervalCodec::class)
        @SerialName("inApp.config.timeToLive")
        val inAppConfigTimeToLive: TimeInterval? = null,

        @SerialName("inApp.init.sampling.rate")
        val inAppInitSamplingRate: Double? = null,

        @SerialName("inApp.update.sampling.rate")
        val inAppUpdateSamplingRate: Double? = null,

        @SerialName("inApp.errors.tagsToReport")
        val inAppErrorsTagsToReport: Set<Error.Tag>? = null,

        @SerialName("inApp.detectionObserving.sampling.submit.rate")
        val inAppDetectionObservingSamplingSubmitRate: Double? = null,

        @SerialName("inApp.detectionObserving.sampling.callback.rate")
        val inAppDetectionObservingSamplingCallbackRate: Double? = null,

        @SerialName("inApp.debug.enabled")
        val inAppDebugEnabled: Boolean? = null,

        @SerialName("inApp.enable.rate")
        val inAppEnableRate: Double? = null,

        @SerialName("inApp.exclusion.environment.exclude")
        val inAppExclusionEnvironmentExclude: Exclusion.EnvironmentMatching? = null,

        @SerialName("inApp.exclusion.environment.include")
        val inAppExclusionEnvironmentInclude: Exclusion.EnvironmentMatching? = null,

        @SerialName("inApp.exclusion.environment.policy")
        val inAppExclusionEnvironmentPolicy: Exclusion.Policy? = null,

        @SerialName("inApp.integration.enabled")
        val inAppIntegrationEnabled: Boolean? = null,

        @SerialName("inApp.integration.find.preferByField")
        val inAppIntegrationFindPreferByField: Boolean? = null,

        @SerialName("inApp.integration.find.fallbackToAlternative")
        val inAppIntegrationFindFallbackToAlternative: Boolean? = null,

        @SerialName("inApp.integration.integration.preferByImported")
        val inAppIntegrationIntegrationPreferByImported: Boolean? = null,

        @SerialName("inApp.integration.integration.fallbackToAlternative")
        val inAppIntegrationIntegrationFallbackToAlternative: Boolean? = null,

        @SerialName("inApp.integration.integration.importedValues")
        val inAppIntegrationIntegrationImportedValues: IntArray? = null,

        @SerialName("inApp.sampling.environment.rate")
        val inAppSamplingEnvironmentRate: Double? = null,

        @SerialName("inApp.scanning.enabled")
        val inAppScanningEnabled: Boolean? = null,

        @SerialName("inApp.scanning.memorythreshold.device.rate")
        val inAppScanningMemorythresholdDeviceRate: Double? = null,

        @SerialName("inApp.scanning.memorythreshold.virtual.rate")
        val inAppScanningMemorythresholdVirtualRate: Double? = null,

        @Serializable(Codecs.UrlCodec::class)
        @SerialName("inApp.servers.scanning.script")
        val inAppServersScanningScript: URL? = null,

        // The inWebView settings are kept as raw JSON
        @SerialName("inWebView.adProviders")
        val inWebViewAdProviders: JsonElement? = null,

        @SerialName("inWebView.adReporter.enabled")
        val inWebViewAdReporterEnabled: JsonElement? = null,

        @SerialName("inWebView.debug.enabled")
        val inWebViewDebugEnabled: JsonElement? = null,

        @SerialName("inWebView.enabled")
        val inWebViewEnabled: JsonElement? = null,

        @SerialName("inWebView.errors.tagsToReport")
        val inWebViewErrorsTagsToReport: JsonElement? = null,

        @SerialName("inWebView.exclusion.scanning.rules")
        val inWebViewExclusionScanningRules: JsonElement? = null,

        @SerialName("inWebView.malware.passback.variables")
        val inWebViewMalwarePassbackVariables: JsonElement? = null,

        @SerialName("inWebView.malware.scanning.rules")
        val inWebViewMalwareScanningRules: JsonElement? = null,

        @SerialName("inWebView.mraid.autoCloseInterstitials")
        val inWebViewMraidAutoCloseInterstitials: JsonElement? = null,

        @SerialName("inWebView.sampling.creative.rate")
        val inWebViewSamplingCreativeRate: JsonElement? = null,

        @SerialName("inWebView.scanning.enabled")
        val inWebViewScanningEnabled: JsonElement? = null
    ) {
        /**
         * Merges one [Settings] instance overriding the values with the ones from the supplied one,
         * returning a new fully merged [Settings] instance.
         */
        fun merge(other: Settings): Settings {
            // The incoming value wins whenever it is non-null, so a null in `other` can never
            // clear a value from `this`. Values are replaced whole and never combined, so sets,
            // arrays and JSON elements from `other` fully replace the local ones: with a local
            // `inAppEnableRate` of 0.5, a null incoming value keeps 0.5, while an incoming 0.1
            // gives 0.1.
            fun <T> lookup(local: T?, additional: T?): T? = additional ?: local
            // A new instance is built and neither operand is changed, though field values such as
            // the `IntArray` and JSON elements are passed by reference, not copied. Each
            // constructor parameter must appear here; a field left out would fall back to its null
            // default and lose both sides' values.
            return Settings(
                globalServersMetrics = lookup(this.globalServersMetrics, other.globalServersMetrics),
                inAppConfigMergePolicy = lookup(this.inAppConfigMergePolicy, other.inAppConfigMergePolicy),
                inAppConfigTimeToLive = lookup(this.inAppConfigTimeToLive, other.inAppConfigTimeToLive),
                inAppInitSamplingRate = lookup(this.inAppInitSamplingRate, other.inAppInitSamplingRate),
                inAppUpdateSamplingRate = lookup(this.inAppUpdateSamplingRate, other.inAppUpdateSamplingRate),
                inAppErrorsTagsToReport = lookup(this.inAppErrorsTagsToReport, other.inAppErrorsTagsToReport),
                inAppDetectionObservingSamplingSubmitRate = lookup(this.inAppDetectionObservingSamplingSubmitRate, other.inAppDetectionObservingSamplingSubmitRate),
                inAppDetectionObservingSamplingCallbackRate = lookup(this.inAppDetectionObservingSamplingCallbackRate, other.inAppDetectionObservingSamplingCallbackRate),
                inAppDebugEnabled = lookup(this.inAppDebugEnabled, other.inAppDebugEnabled),
                inAppEnableRate = lookup(this.inAppEnableRate, other.inAppEnableRate),
                inAppExclusionEnvironmentExclude = lookup(this.inAppExclusionEnvironmentExclude, other.inAppExclusionEnvironmentExclude),
                inAppExclusionEnvironmentInclude = lookup(this.inAppExclusionEnvironmentInclude, other.inAppExclusionEnvironmentInclude),
                inAppExclusionEnvironmentPolicy = lookup(this.inAppExclusionEnvironmentPolicy, other.inAppExclusionEnvironmentPolicy),
                inAppIntegrationEnabled = lookup(this.inAppIntegrationEnabled, other.inAppIntegrationEnabled),
                inAppIntegrationFindPreferByField = lookup(this.inAppIntegrationFindPreferByField, other.inAppIntegrationFindPreferByField),
                inAppIntegrationFindFallbackToAlternative = lookup(this.inAppIntegrationFindFallbackToAlternative, other.inAppIntegrationFindFallbackToAlternative),
                inAppIntegrationIntegrationPreferByImported = lookup(this.inAppIntegrationIntegrationPreferByImported, other.inAppIntegrationIntegrationPreferByImported),
                inAppIntegrationIntegrationFallbackToAlternative = lookup(this.inAppIntegrationIntegrationFallbackToAlternative, other.inAppIntegrationIntegrationFallbackToAlternative),
                inAppIntegrationIntegrationImportedValues = lookup(this.inAppIntegrationIntegrationImportedValues, other.inAppIntegrationIntegrationImportedValues),
                inAppSamplingEnvironmentRate = lookup(this.inAppSamplingEnvironmentRate, other.inAppSamplingEnvironmentRate),
                inAppScanningEnabled = lookup(this.inAppScanningEnabled, other.inAppScanningEnabled),
                inAppScanningMemorythresholdDeviceRate = lookup(this.inAppScanningMemorythresholdDeviceRate, other.inAppScanningMemorythresholdDeviceRate),
                inAppScanningMemorythresholdVirtualRate = lookup(this.inAppScanningMemorythresholdVirtualRate, other.inAppScanningMemorythresholdVirtualRate),
                inAppServersScanningScript = lookup(this.inAppServersScanningScript, other.inAppServersScanningScript),
                inWebViewAdProviders = lookup(this.inWebViewAdProviders, other.inWebViewAdProviders),
                inWebViewAdReporterEnabled = lookup(this.inWebViewAdReporterEnabled, other.inWebViewAdReporterEnabled),
                inWebViewDebugEnabled = lookup(this.inWebViewDebugEnabled, other.inWebViewDebugEnabled),
                inWebViewEnabled = lookup(this.inWebViewEnabled, other.inWebViewEnabled),
                inWebViewErrorsTagsToReport = lookup(this.inWebViewErrorsTagsToReport, other.inWebViewErrorsTagsToReport),
                inWebViewExclusionScanningRules = lookup(this.inWebViewExclusionScanningRules, other.inWebViewExclusionScanningRules),
                inWebViewMalwarePassbackVariables = lookup(this.inWebViewMalwarePassbackVariables, other.inWebViewMalwarePassbackVariables),
                inWebViewMalwareScanningRules = lookup(this.inWebViewMalwareScanningRules, other.inWebViewMalwareScanningRules),
                inWebViewMraidAutoCloseInterstitials = lookup(this.inWebViewMraidAutoCloseInterstitials, other.inWebViewMraidAutoCloseInterstitials),
                inWebViewSamplingCreativeRate = lookup(this.inWebViewSamplingCreativeRate, other.inWebViewSamplingCreativeRate),
                inWebViewScanningEnabled = lookup(this.inWebViewScanningEnabled, other.inWebViewScanningEnabled)
            )
        }
    }
}
