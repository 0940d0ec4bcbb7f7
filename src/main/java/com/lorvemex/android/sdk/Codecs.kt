/*
 * Wraps kotlinx.serialization primitive reads and writes, UTF-8 and Base64 conversion and regex
 * compilation so that each returns a Result instead of throwing. It then uses those helpers to
 * build serializers for PropertyId, TimeInterval, URL and the URL-regex exclusion type. Each
 * serializer calls a ResultCodecs helper and turns any Failure into a thrown Error, because
 * KSerializer methods must either return a value or throw. Decoding goes from a primitive read off
 * the Decoder, through validation or conversion, to the domain value. The shared Json instance is
 * the one the nested helpers reuse.
 */
package com.lorvemex.android.sdk

import android.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

// Various helpers for encoding and decoding methods used in custom serialization logic

internal object Codecs {

    /**
     * Unknown keys in the input are skipped rather than failing the whole decode, so payloads with
     * extra fields still parse.
     */
    val json = Json { ignoreUnknownKeys = true }

    object ResultCodecs {

        /**
         * The same instance as the outer json, so both share one configuration.
         */
        val json = Codecs.json

        /**
         * On failure the Error carries the original string and the exception message, or an empty
         * string when the message is null.
         */
        fun encodeStringToUtf8(string: String): Result<ByteArray, Error> =
            try {
                Result.Success(string.toByteArray(Charsets.UTF_8))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserStringToUTF8DataFailed.create(string, throwable.message ?: ""))
            }

        // On failure the data is reported as a Base64 string, or as an empty string if that fails too
        fun utf8StringOrBase64String(data: ByteArray): Result<String, Error> =
            try {
                // String(bytes, UTF_8) replaces malformed byte sequences instead of throwing, so
                // this path usually succeeds even for non-text data.
                Result.Success(String(data, StandardCharsets.UTF_8))
            } catch (throwable: Throwable) {
                val dataString = when (val base64Result = base64StringResult(data)) {
                    is Result.Success -> base64Result.value
                    is Result.Failure -> ""
                }
                Result.Failure(
                    Error.ParserDataToUTF8StringFailed.create(
                        dataString,
                        throwable.message ?: ""
                    )
                )
            }

        /**
         * Catches Error before Throwable, so an Error raised by the decoder is kept as a nested
         * cause, while any other exception keeps only its message.
         */
        fun decodeDoubleResult(decoder: Decoder) =
            try {
                Result.Success(decoder.decodeDouble())
            } catch (error: Error) {
                Result.Failure(Error.ParserDecodeSingleValue.create(error))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserDecodeSingleValueException.create(throwable.message ?: ""))
            }

        /**
         * Mirrors decodeDoubleResult on the write side, using the same two-level catch, and
         * returns Unit on success.
         */
        fun encodeDoubleValue(encoder: Encoder, double: Double): Result<Unit, Error> =
            try {
                encoder.encodeDouble(double)
                Result.Success(Unit)
            } catch (error: Error) {
                Result.Failure(Error.ParserEncodeSingleValue.create(error))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserEncodeSingleValueException.create(throwable.message ?: ""))
            }

        /**
         * NO_WRAP expects the payload without line breaks; malformed input such as bad padding
         * makes Base64.decode throw. The failure keeps the payload itself, not the exception
         * message.
         */
        fun base64DataResult(payload: String): Result<ByteArray, Error> =
            try {
                Result.Success(Base64.decode(payload, Base64.NO_WRAP))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserBase64StringToDataFailed.create(payload))
            }

        /**
         * Returns the encoded ASCII bytes, where base64StringResult returns the same encoding as a
         * String.
         */
        fun base64EncodedDataResult(data: ByteArray): Result<ByteArray, Error> =
            try {
                Result.Success(Base64.encode(data, Base64.NO_WRAP))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserDataToBase64DataFailed.create(throwable.message ?: ""))
            }

        fun base64StringResult(data: ByteArray): Result<String, Error> =
            try {
                Result.Success(Base64.encodeToString(data, Base64.NO_WRAP))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserDataToBase64StringFailed.create(throwable.message ?: ""))
            }

        /**
         * An invalid pattern, such as an unclosed group like "(abc", makes Pattern.compile throw;
         * the Error records both the pattern and the message.
         */
        fun compileRegexResult(regexPattern: String) =
            try {
                Result.Success(Pattern.compile(regexPattern))
            } catch (throwable: Throwable) {
                Result.Failure(
                    Error.ParserRegexCreationFailedException.create(
                        regexPattern,
                        throwable.message ?: ""
                    )
                )
            }

        fun decodeStringResult(decoder: Decoder) =
            try {
                Result.Success(decoder.decodeString())
            } catch (error: Error) {
                Result.Failure(Error.ParserDecodeSingleValue.create(error))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserDecodeSingleValueException.create(throwable.message ?: ""))
            }

        fun encodeStringValue(encoder: Encoder, string: String): Result<Unit, Error> =
            try {
                encoder.encodeString(string)
                Result.Success(Unit)
            } catch (error: Error) {
                Result.Failure(Error.ParserEncodeSingleValue.create(error))
            } catch (throwable: Throwable) {
                Result.Failure(Error.ParserEncodeSingleValueException.create(throwable.message ?: ""))
            }
    }

    /**
     * The descriptor name puts a fixed prefix before the Java class name, giving a serial name
     * that won't clash with other primitive descriptors; the value is written as a plain string.
     */
    object PropertyIdEncoder : KSerializer<PropertyId> {

        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            "Lorvemex${PropertyId::class.java.name}",
            PrimitiveKind.STRING
        )

        /**
         * Decoding runs in two stages: read the string, then validate it. fromChecked is reached
         * only after validate returns Success. Both a read failure and a validation failure are
         * rethrown wrapped in PropertyIdDecodingFailed.
         */
        override fun deserialize(decoder: Decoder): PropertyId =
            when (val result = ResultCodecs.decodeStringResult(decoder)) {
                is Result.Success -> when (val validation = PropertyId.validate(result.value)) {
                    is Result.Success -> PropertyId.fromChecked(result.value)
                    is Result.Failure -> throw Error.PropertyIdDecodingFailed.create(validation.error)
                }
                is Result.Failure -> throw Error.PropertyIdDecodingFailed.create(result.error)
            }

        /**
         * Writes the raw value without revalidating it, and wraps an encoding failure in
         * PropertyIdEncodingFailed.
         */
        override fun serialize(encoder: Encoder, value: PropertyId) {
            when (val result = ResultCodecs.encodeStringValue(encoder, value.value)) {
                is Result.Success -> Unit
                is Result.Failure -> throw Error.PropertyIdEncodingFailed.create(result.error)
            }
        }
    }

    object TimeIntervalCodec : KSerializer<TimeInterval> {

        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            "Lorvemex${TimeInterval::class.java.name}",
            PrimitiveKind.DOUBLE
        )

        /**
         * Reads a bare double, so the value 1.5 becomes TimeInterval.of(1.5). A read failure is
         * wrapped in TimeIntervalDecodingFailed.
         */
        override fun deserialize(decoder: Decoder): TimeInterval =
            when (val result = ResultCodecs.decodeDoubleResult(decoder)) {
                is Result.Success -> TimeInterval.of(result.value)
                is Result.Failure -> throw Error.TimeIntervalDecodingFailed.create(result.error)
            }

        override fun serialize(encoder: Encoder, value: TimeInterval) {
            // Writes the seconds field. Unlike the decode path, an encoding failure is rethrown as
            // the original Error, not wrapped.
            when (val result = ResultCodecs.encodeDoubleValue(encoder, value.seconds)) {
                is Result.Success -> Unit
                is Result.Failure -> throw result.error
            }
        }
    }

    object UrlCodec : KSerializer<URL> {

        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            "Lorvemex${URL::class.java.name}",
            PrimitiveKind.STRING
        )

        /**
         * Two kinds of failure stay apart. A failed string read becomes URLDecodingFailed, and a
         * string the URL constructor rejects becomes URLDecodingFailedException, which carries
         * only the message. A bare host name without a protocol is one such rejected string.
         */
        override fun deserialize(decoder: Decoder): URL =
            when (val result = ResultCodecs.decodeStringResult(decoder)) {
                is Result.Success ->
                    try {
                        URL(result.value)
                    } catch (throwable: Throwable) {
                        throw Error.URLDecodingFailedException.create(throwable.message ?: "")
                    }
                is Result.Failure -> throw Error.URLDecodingFailed.create(result.error)
            }

        override fun serialize(encoder: Encoder, value: URL) {
            // URL.toString produces the textual form that the URL constructor in deserialize
            // parses back.
            when (val result = ResultCodecs.encodeStringValue(encoder, value.toString())) {
                is Result.Success -> Unit
                is Result.Failure -> throw result.error
            }
        }
    }

    object UrlRegexEncoder : KSerializer<Exclusion.EnvironmentMatching.URLRegex> {

        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            "Lorvemex${Exclusion.EnvironmentMatching.URLRegex::class.java.name}",
            PrimitiveKind.STRING
        )

        /**
         * Compiles the decoded text into a Pattern right away, so an invalid regex fails at decode
         * time rather than when it is matched. Read and compile failures are both wrapped in
         * EnvironmentMatchingURLRegexDecodingFailed.
         */
        override fun deserialize(decoder: Decoder): Exclusion.EnvironmentMatching.URLRegex =
            when (val result = ResultCodecs.decodeStringResult(decoder)) {
                is Result.Success -> when (val compiled = ResultCodecs.compileRegexResult(result.value)) {
                    is Result.Success -> Exclusion.EnvironmentMatching.URLRegex(compiled.value)
                    is Result.Failure -> throw Error.EnvironmentMatchingURLRegexDecodingFailed.create(compiled.error)
                }
                is Result.Failure -> throw Error.EnvironmentMatchingURLRegexDecodingFailed.create(result.error)
            }

        override fun serialize(encoder: Encoder, value: Exclusion.EnvironmentMatching.URLRegex) {
            // pattern() returns the source text passed to Pattern.compile, so a round trip
            // compiles the same expression again.
            when (val result = ResultCodecs.encodeStringValue(encoder, value.regex.pattern())) {
                is Result.Success -> Unit
                is Result.Failure -> throw Error.EnvironmentMatchingURLRegexEncodingFailed.create(result.error)
            }
        }
    }
}
