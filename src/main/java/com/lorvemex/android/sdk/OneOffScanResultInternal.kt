/*
 * Holds a one-off scan's pass result and two unsigned debug ids, serialized under snake_case keys.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The debug ids are UInt, so they hold only non-negative values.
 */
@Serializable
internal class OneOffScanResultInternal(
    val isPassed: Boolean,
    @SerialName("debug_id_inapp") val debugIdInApp: UInt,
    @SerialName("debug_id_inwebview") val debugIdInWebview: UInt,
)
