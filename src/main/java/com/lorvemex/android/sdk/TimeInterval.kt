/*
 * Holds a duration in seconds, created through of and serialized by Codecs.TimeIntervalCodec, with
 * no range check.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = Codecs.TimeIntervalCodec::class)
internal class TimeInterval internal constructor(val seconds: Double) {

    companion object {
        fun of(seconds: Double): TimeInterval {
            return TimeInterval(seconds = seconds)
        }
    }
}
