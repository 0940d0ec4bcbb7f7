/*
 * Wraps a property identifier string that has passed a format check and is serialized through
 * Codecs.PropertyIdEncoder. parse runs validate and calls the private constructor only on success,
 * wrapping any validation error in PropertyIdCreationFromStringFailed. fromChecked skips the check
 * entirely and relies on the caller having validated the string.
 */
package com.lorvemex.android.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable(with = Codecs.PropertyIdEncoder::class)
internal class PropertyId private constructor(val value: String) {

    companion object {

        fun validate(string: String): Result<Unit, Error> {
            // The pattern is compiled on every call; if compiling fails, the compile error becomes
            // PropertyIdCheckFailed instead of an exception.
            val regex = Codecs.ResultCodecs.compileRegexResult("^[0-9a-zA-Z-_]{27}\$")
            return when (regex) {
                is Result.Failure -> Result.Failure(Error.PropertyIdCheckFailed.create(string, regex.error))
                is Result.Success -> {
                    // matches() requires the whole string to fit, so with the {27} count a 26- or
                    // 28-character input gives PropertyIdInvalidFormat.
                    return if (regex.value.matcher(string).matches()) {
                        Result.Success(Unit)
                    } else {
                        Result.Failure(Error.PropertyIdInvalidFormat.create(string))
                    }
                }
            }
       }

        fun parse(string: String): Result<PropertyId, Error> {
            val result = validate(string)
            return when (result) {
                is Result.Failure -> Result.Failure(Error.PropertyIdCreationFromStringFailed.create(string, result.error))
                is Result.Success -> Result.Success(PropertyId(string))
            }
        }

        fun fromChecked(checkedString: String): PropertyId {
            return PropertyId(checkedString)
        }
    }
}
