package com.lorvemex.android.sdk.helpers

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * A one-entry JSON map: key to the string value.
 */
object PrimitiveMapBuilder {
    /**
     * The value comes first. of("x", "k") gives {"k": "x"}.
     */
    fun of(value: String, key: String): Map<String, JsonElement> = mapOf(key to JsonPrimitive(value))
}
