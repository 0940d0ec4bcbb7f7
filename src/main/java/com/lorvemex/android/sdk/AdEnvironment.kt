package com.lorvemex.android.sdk

import kotlinx.serialization.Serializable

/**
 * The sampled environment of one scanned ad (web view or native), sent as an InAppSample report.
 */
@Serializable
internal class AdEnvironment(
    val adDomain: String?,
    val isNative: Boolean,
    val configVersion: String,
    val scanningScriptVersion: String,
    val configRandom: Double,
    val additionalConfigsSelected: List<String>?,
    val environment: Environment,
)
