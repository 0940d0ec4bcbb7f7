/*
 * Describes the running device, meaning its build properties and kernel uname fields plus an SDK
 * version string, and tests it against include/exclude filters from config distribution entries.
 * The companion builds the device environment once and default always hands back that same
 * instance. matchesFilters combines two matchesFilter calls, and each matchesFilter treats every
 * null filter field as a wildcard.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.system.Os
import kotlinx.serialization.Serializable

@Serializable
internal class Environment(
  val sdkVersionString: String?,
  val android: Android
) {
  /**
   * Fills the version with a fixed string, so environments built this way, including the device
   * one, all report that same version.
   */
  constructor(android: Android) : this("6.0.0", android)

  /**
   * A missing include counts as matched and a missing exclude as not matched, so empty filters
   * accept every environment; if both are present and both match, the result is false.
   */
  fun matchesFilters(filters: ConfigCDN.AdditionalConfigsDistributionEntryFilters): Boolean {
    val includeSuccess = filters.include?.let { matchesFilter(it) } ?: true
    val excludeSuccess = filters.exclude?.let { matchesFilter(it) } ?: false
    return includeSuccess && !excludeSuccess
  }

  fun matchesFilter(filter: ConfigCDN.AdditionalConfigsDistributionEntryFilter): Boolean {
    // A null field in the filter skips that check; a filter whose android part is null only
    // compares sdkVersionString, and an all-null filter matches everything.
    val sdkVersionStringSuccess = filter.sdkVersionString?.let { sdkVersionString == it } ?: true
    val manufacturerSuccess = filter.android?.manufacturer?.let { android.manufacturer == it } ?: true
    val modelSuccess = filter.android?.model?.let { android.model == it } ?: true
    val versionCodenameSuccess = filter.android?.versionCodename?.let { android.versionCodename == it } ?: true
    val versionIncrementalSuccess = filter.android?.versionIncremental?.let { android.versionIncremental == it } ?: true
    val versionSDKIntSuccess = filter.android?.versionSDKInt?.let { android.versionSDKInt == it } ?: true
    val versionReleaseSuccess = filter.android?.versionRelease?.let { android.versionRelease == it } ?: true
    val utsSysnameSuccess = filter.android?.utsSysname?.let { android.utsSysname == it } ?: true
    val utsMachineSuccess = filter.android?.utsMachine?.let { android.utsMachine == it } ?: true
    val utsReleaseSuccess = filter.android?.utsRelease?.let { android.utsRelease == it } ?: true
    val utsVersionSuccess = filter.android?.utsVersion?.let { android.utsVersion == it } ?: true
    return sdkVersionStringSuccess &&
      manufacturerSuccess && modelSuccess &&
      versionCodenameSuccess && versionIncrementalSuccess && versionSDKIntSuccess && versionReleaseSuccess &&
      utsSysnameSuccess && utsMachineSuccess && utsReleaseSuccess && utsVersionSuccess
  }

  @Serializable
  internal class Android(
    val manufacturer: String,
    val model: String,
    val versionCodename: String,
    val versionIncremental: String,
    val versionSDKInt: Int,
    val versionRelease: String,
    val utsSysname: String,
    val utsMachine: String,
    val utsRelease: String,
    val utsVersion: String
  )

  companion object {
    val default: Environment
      get() = deviceEnvironment

    /**
     * Built once, when the companion object is first initialized, so later changes to the device
     * values are not seen.
     */
    private val deviceEnvironment: Environment = makeDeviceEnvironment()

    private fun makeDeviceEnvironment(): Environment {
      // Kernel information is read once and shared by all uts fields
      val uname = Os.uname()
      val android = Android(
        Build.MANUFACTURER,
        Build.MODEL,
        Build.VERSION.CODENAME,
        Build.VERSION.INCREMENTAL,
        Build.VERSION.SDK_INT,
        Build.VERSION.RELEASE,
        uname.sysname,
        uname.machine,
        uname.release,
        uname.version
      )
      return Environment(android)
    }
  }
}
