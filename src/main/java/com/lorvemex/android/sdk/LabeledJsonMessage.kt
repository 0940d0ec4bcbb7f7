/*
 * Builds labelled JSON messages for the SDK's reports, each pairing a fixed label with a JSON
 * body. Most factories encode a model through Codecs.json inside a wrapper that turns thrown
 * exceptions into error results. Each factory then maps any failure to its own report-specific
 * error. Init and update put the encoded config inside an object with extra fields, while sample
 * and detection callback use the encoded value itself as the body.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.helpers.PrimitiveMapBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement

internal class LabeledJsonMessage(
    val label: String,
    val message: JsonElement,
) {
    companion object MessageFactory {
        /**
         * Builds a JSON value, turning what the encoder throws into a parser error.
         */
        private fun createJsonWithErrorHandling(build: () -> JsonElement): Result<JsonElement, Error> = try {
            Result.Success(build())
        } catch (error: Error) {
            // An Error thrown while building is wrapped as a JSON encoding error. Any other
            // throwable keeps only its message, or an empty string when it has none.
            Result.Failure(Error.ParserEncodingJSON.create(error))
        } catch (throwable: Throwable) {
            Result.Failure(Error.ParserEncodingJSONException.create(throwable.message ?: ""))
        }

        /**
         * Has no encoding step and so no failure path. The object's map comes from
         * PrimitiveMapBuilder, given the payload and the "payload" string.
         */
        fun createInAppDetectionSubmit(detectionReportPayload: String) =
            LabeledJsonMessage(
                "InAppDetectionSubmit",
                JsonObject(
                    PrimitiveMapBuilder.of(
                        detectionReportPayload,
                        "payload",
                    ),
                ),
            )

        fun createInAppInit(
            environment: Environment,
            inAppEnableRandom: Double,
            inAppInitSamplingRandom: Double,
            inAppDetectionObservingRandom: Double,
            configRandom: Double,
            config: Config,
        ): Result<LabeledJsonMessage, Error> =
            createJsonWithErrorHandling {
                // The config is encoded first. If that fails, the environment is never encoded,
                // and the failure is wrapped as an init generation error by the mapFailure before
                // flatMap.
                Codecs.json.encodeToJsonElement(config)
            }.mapFailure { Error.ReportUponInitGenerationFailed.create(it) }.flatMap { configJson ->
                createJsonWithErrorHandling {
                    // An environment failure is wrapped by the inner mapFailure, so each error
                    // gets exactly one ReportUponInitGenerationFailed layer. In the object, the
                    // four random values are stored as JSON numbers, and
                    // additionalConfigsRandomOverride is always present as JSON null.
                    Codecs.json.encodeToJsonElement(environment)
                }.map { environmentJson ->
                    LabeledJsonMessage(
                        "InAppInit",
                        JsonObject(
                            mapOf(
                                "environment" to environmentJson,
                                "inAppEnableRandom" to JsonPrimitive(inAppEnableRandom), // Double
                                "inAppInitSamplingRandom" to JsonPrimitive(inAppInitSamplingRandom), // Double
                                "inAppDetectionObservingRandom" to JsonPrimitive(inAppDetectionObservingRandom), // Double
                                "configRandom" to JsonPrimitive(configRandom), // Double
                                "additionalConfigsRandomOverride" to JsonPrimitive(null as Number?),
                                "config" to configJson,
                            ),
                        ),
                    )
                }.mapFailure { Error.ReportUponInitGenerationFailed.create(it) }
            }

        fun createInAppUpdate(
            configRandom: Double,
            config: Config,
        ): Result<LabeledJsonMessage, Error> =
            createJsonWithErrorHandling {
                // Unlike init, the body has no environment. An encoding failure here becomes an
                // update generation error.
                Codecs.json.encodeToJsonElement(config)
            }.map { configJson ->
                LabeledJsonMessage(
                    "InAppUpdate",
                    JsonObject(
                        mapOf(
                            "configRandom" to JsonPrimitive(configRandom),
                            "additionalConfigsRandomOverride" to JsonPrimitive(null as Number?),
                            "config" to configJson,
                        ),
                    ),
                )
            }.mapFailure { Error.ReportUpdatedGenerationFailed.create(it) }

        fun createInAppSample(
            adEnvironment: AdEnvironment,
        ): Result<LabeledJsonMessage, Error> =
            createJsonWithErrorHandling {
                // The encoded ad environment becomes the message body directly, with no enclosing
                // object.
                Codecs.json.encodeToJsonElement(adEnvironment)
            }.map { adEnvironmentCodableValueJsonElement ->
                LabeledJsonMessage(
                    "InAppSample",
                    adEnvironmentCodableValueJsonElement
                )
            }.mapFailure { Error.ReportForAdEnvironmentGenerationFailed.create(it) }

        fun createInAppDetectionCallback(
            detectionEvent: DetectionObserving.Event,
        ): Result<LabeledJsonMessage, Error> =
            createJsonWithErrorHandling {
                // As with the sample, the encoded event is the whole body; failures become
                // detection callback generation errors.
                Codecs.json.encodeToJsonElement(detectionEvent)
            }.map { detectionEventCodableValueJsonElement ->
                LabeledJsonMessage(
                    "InAppDetectionCallback",
                    detectionEventCodableValueJsonElement
                )
            }.mapFailure { Error.ReportForDetectionCallbackGenerationFailed.create(it) }
    }
}
