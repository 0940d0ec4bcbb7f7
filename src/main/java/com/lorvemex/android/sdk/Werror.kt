/*
 * Builds the JSON bodies sent to the metrics server from SDK errors, labeled reports and werrors
 * posted by the scanning script; each carries the session id under debug_id_inapp.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

/**
 * An error or telemetry report for the metrics server, sent to `<global.servers.metrics>/werror`.
 */
@Serializable
internal class Werror(
    @SerialName("debug_id_inapp") val sessionId: UInt,
    val body: JsonElement,
) {
    /**
     * fromError keeps an error only if at least one of its tags is in
     * config.inAppErrorsTagsToReport, so an error with no tags always gives null.
     */
    companion object {
        /**
         * Null when none of the error's tags is one the config reports.
         */
        fun fromError(error: Error, config: Config, sessionId: UInt): Werror? =
            if (error.tags.none { it in config.inAppErrorsTagsToReport }) null
            else Werror(
                sessionId,
                JsonObject(
                    mapOf(
                        "propertyId" to JsonPrimitive(config.propertyId.value),
                        "code" to JsonPrimitive(error.code),
                        "label" to JsonPrimitive(error.label),
                        "message" to error.messageJson,
                        "tags" to Codecs.json.encodeToJsonElement(error.tags),
                    )
                )
            )

        /**
         * No tag filter applies here, and the body has no code or tags fields.
         */
        fun fromReport(report: LabeledJsonMessage, propertyId: PropertyId, sessionId: UInt) = Werror(
            sessionId,
            JsonObject(
                mapOf(
                    "propertyId" to JsonPrimitive(propertyId.value),
                    "label" to JsonPrimitive(report.label),
                    "message" to report.message,
                )
            )
        )

        /**
         * The script's id and body are passed through unchanged.
         */
        fun fromWebViewError(werror: WerrorInWebView) = Werror(werror.debugIdInApp, werror.body)
    }
}

/**
 * A werror posted by the scanning script through postWerrorMessage.
 */
@Serializable
internal class WerrorInWebView(
    @SerialName("debug_id_inapp") val debugIdInApp: UInt,
    val body: JsonElement,
)
