package com.lorvemex.android.sdk

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The `Settings` class is designed to configure the runtime parameters of the Lorvemex SDK.
 *
 * To create a new instance of `Settings`, call the static `with(...)` method and provide the necessary configuration.
 * ```kotlin
 * Settings.with("<propertyId>")
 * // or
 * Settings.with("<propertyId>", sampleRate = 0.5, hookWebMessagePorts = true, scanWebMessages = false)
 * ```
 *
 */
class Settings internal constructor(
    internal val propertyId: PropertyId,
    internal val sampleRate: Double?,
    internal val hookWebMessagePorts: JsonElement?,
    internal val scanWebMessages: JsonElement?,
    internal val hookAdManagerViews: JsonElement?,
) {

    internal companion object {
        @JvmStatic
        fun with(
            propertyId: String,
        ): Result<Settings, Error> {
            // Only the property id is checked; every optional setting is left null.
            return when (val parsed = PropertyId.parse(propertyId)) {
                is Result.Failure -> Result.Failure(parsed.error)
                is Result.Success -> Result.Success(
                    Settings(
                        propertyId = parsed.value,
                        sampleRate = null,
                        hookWebMessagePorts = null,
                        scanWebMessages = null,
                        hookAdManagerViews = null,
                    )
                )
            }
        }

        @JvmStatic
        fun with(
            propertyId: String,
            sampleRate: Double? = null,
            hookWebMessagePorts: Boolean? = null,
            scanWebMessages: Boolean? = null,
        ): Result<Settings, Error> {
            // Booleans are wrapped as JsonPrimitive so that an unset option stays null instead of
            // being stored as false.
            return when (val parsed = PropertyId.parse(propertyId)) {
                is Result.Failure -> Result.Failure(parsed.error)
                is Result.Success -> {
                    // hookAdManagerViews takes the same value as scanWebMessages
                    val scanWebMessagesValue = scanWebMessages?.let { JsonPrimitive(it) }
                    Result.Success(
                        Settings(
                            propertyId = parsed.value,
                            sampleRate = sampleRate,
                            hookWebMessagePorts = hookWebMessagePorts?.let { JsonPrimitive(it) },
                            scanWebMessages = scanWebMessagesValue,
                            hookAdManagerViews = scanWebMessagesValue,
                        )
                    )
                }
            }
        }
    }
}
