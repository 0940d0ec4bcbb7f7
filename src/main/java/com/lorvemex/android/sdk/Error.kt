/*
 * Defines the SDK's closed set of failure cases as subclasses of one sealed Exception. Each case
 * carries a numeric code, a camel-case label, a readable message, a JSON payload and a set of
 * tags. Singleton objects cover fixed failures. Classes build their message and JSON payload in a
 * companion create function from the same arguments, so the two stay in step. Wrapping cases take
 * another Error: they embed its text through messageOf and its label and payload through
 * toJsonObject, add its tags to their own and set it as the Throwable cause, so a chain of
 * wrappers yields nested JSON and accumulated tags.
 */
package com.lorvemex.android.sdk

import android.view.View
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Each subclass hard-codes code and label and forwards message, messageJson and tags. message and
 * cause go only to Exception, while code, label, messageJson and tags stay readable as public
 * properties. The codes do not follow declaration order and have gaps, so look a case up by its
 * number or label rather than its position. Apart from the four classes built with code 0, no two
 * cases here share a code. The companion create functions are where matching message text and JSON
 * payload are put together.
 */
sealed class Error(
    val code: Int,
    message: String,
    val label: String,
    val messageJson: JsonElement,
    val tags: Set<Error.Tag>,
    cause: Error? = null
) : Exception(message, cause) {

    /**
     * These two helpers are what every wrapping create calls to fold an inner error into the outer
     * one: messageOf supplies the text slot of the outer message and toJsonObject supplies the
     * nested "underlyingError" value.
     */
    companion object {
        /**
         * Returns the exact text that the case passed to Exception. The non-null assertion holds
         * here because the constructor's message parameter is a non-null String and no case
         * overrides message. So for these cases it returns the built text and does not throw.
         */
        fun messageOf(e: Error): String = e.message!!

        /**
         * Keeps only label and messageJson, dropping code, tags and the cause chain. For a
         * singleton such as LorvemexNotInitialized the result is
         * {"label":"lorvemexNotInitialized","message":null}, because its messageJson is JsonNull.
         * For DownloadNoData.create(u) it is {"label":"downloadNoData","message":{"urlString":u}}.
         * Passing a wrapper nests one level deeper per wrapper.
         */
        fun toJsonObject(e: Error): JsonObject =
            JsonObject(
                mapOf(
                    "label" to JsonPrimitive(e.label),
                    "message" to e.messageJson
                )
            )
    }

    /**
     * Tags classify errors across cases. Several cases share a tag and wrappers merge the tags of
     * what they wrap, so a tag set describes a whole chain rather than one case.
     * kotlinx.serialization writes and reads the SerialName strings, not the constant names.
     * Renaming a constant therefore keeps the wire format, while editing a SerialName changes it.
     */
    @Serializable
    enum class Tag {
        @SerialName("activationDeactivation") ActivationDeactivation,
        /**
         * Critical is added by the runtime initialization failures, the hook cases, the native ad
         * cases, config retrieval and resolution, and the script case, and Update starts with it.
         * Because wrappers merge tags, a check for Critical also matches any wrapper around such a
         * case.
         */
        @SerialName("critical") Critical,
        @SerialName("detectionObserving") DetectionObserving,
        @SerialName("disabled") Disabled,
        @SerialName("download") Download,
        @SerialName("hook") Hook,
        @SerialName("input") Input,
        /**
         * Unexpected, which wraps an arbitrary Throwable, is the only case here that adds Java.
         */
        @SerialName("java") Java,
        @SerialName("metrics") Metrics,
        @SerialName("nativeAd") NativeAd,
        @SerialName("parsing") Parsing,
        @SerialName("upload") Upload,
        /**
         * PropertyIdCreationFromStringFailed is the only case that adds UserInput. Input is a
         * separate tag, used by config retrieval, script retrieval and the time interval, URL,
         * property id and environment matching decoders.
         */
        @SerialName("userInput") UserInput
    }

    // LORVEMEX SDK
    object LorvemexAlreadyInitialized : Error(
        code = 3,
        message = "Lorvemex SDK: SDK is already initialized",
        label = "lorvemexAlreadyInitialized",
        messageJson = JsonNull,
        tags = setOf(Tag.ActivationDeactivation)
    )
    /**
     * Code 4 and LorvemexAlreadyInitialized (code 3) carry the same tag, so tags alone cannot tell
     * them apart. Code or label is needed for that.
     */
    object LorvemexRepeatedInitialization : Error(
        code = 4,
        message = "Lorvemex SDK: repeated attempt of initialization",
        label = "lorvemexRepeatedInitialization",
        messageJson = JsonNull,
        tags = setOf(Tag.ActivationDeactivation)
    )
    /**
     * An object is one shared instance, so every throw of it reuses the same Throwable. A
     * Throwable records its stack trace when it is constructed, so the trace shows where the
     * object was first initialized, not where it is thrown. This holds for every object case in
     * this hierarchy.
     */
    object LorvemexNotInitialized : Error(
        code = 5,
        message = "Lorvemex SDK: SDK is not initialized",
        label = "lorvemexNotInitialized",
        messageJson = JsonNull,
        tags = setOf(Tag.ActivationDeactivation)
    )
    /**
     * Tagged Disabled rather than ActivationDeactivation, which groups it with the integration and
     * scanning disabled cases (codes 7 to 11) instead of with codes 3 to 5.
     */
    object LorvemexDisabled : Error(
        code = 6,
        message = "Lorvemex SDK: SDK is disabled",
        label = "lorvemexDisabled",
        messageJson = JsonNull,
        tags = setOf(Tag.Disabled)
    )

    // INTEGRATION
    object IntegrationDisabled : Error(
        code = 7,
        message = "Integration: integration is disabled",
        label = "integrationDisabled",
        messageJson = JsonNull,
        tags = setOf(Tag.Disabled)
    )

    // SCANNING
    object ScanningDisabled : Error(
        code = 8,
        message = "Scanning: scanning is disabled",
        label = "scanningDisabled",
        messageJson = JsonNull,
        tags = setOf(Tag.Disabled)
    )
    /**
     * Both rates stay as nullable fields, while the message and the payload render a missing rate
     * differently: the text shows "None" and the JSON holds -1. A JSON reader must therefore treat
     * a negative rate as absent. Built through create, the tags are {Disabled}.
     */
    class ScanningDisabledDueToMemoryThreshold(
        val virtualMemoryUsedRate: Double?,
        val deviceMemoryUsedRate: Double?,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 9,
        message = message,
        label = "scanningDisabledDueToMemoryThreshold",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(0.876, null) gives the text "... virtual <0.88>, device <None>" and
             * the payload {"deviceMemoryUsedRate":-1,"virtualMemoryUsedRate":0.876}. The text is
             * rounded to two decimals, but the JSON keeps the full value. The -1 fallback is an
             * Int, so it is written without a fraction. The "%.2f" rounding follows the default
             * locale, so the decimal separator in the text can differ between devices.
             */
            fun create(
                virtualMemoryUsedRate: Double?,
                deviceMemoryUsedRate: Double?
            ) = ScanningDisabledDueToMemoryThreshold(
                virtualMemoryUsedRate = virtualMemoryUsedRate,
                deviceMemoryUsedRate = deviceMemoryUsedRate,
                message = "Scanning: scanning is disabled due to reaching memory usage threshold; virtual <%1\$s>, device <%2\$s>".format(
                    virtualMemoryUsedRate?.let { "%.2f".format(it) } ?: "None",
                    deviceMemoryUsedRate?.let { "%.2f".format(it) } ?: "None",
                ),
                messageJson = JsonObject(
                    mapOf(
                        "deviceMemoryUsedRate" to JsonPrimitive(
                            deviceMemoryUsedRate ?: -1
                        ),
                        "virtualMemoryUsedRate" to JsonPrimitive(
                            virtualMemoryUsedRate ?: -1
                        )
                    )
                ),
                tags = setOf(Tag.Disabled)
            )
        }
    }
    /**
     * Like codes 6 to 9 and 11, this carries only the Disabled tag, so a tag check alone cannot
     * separate it from the other disabled cases; use code 10 or the label.
     */
    object ScanningNotAvailable : Error(
        code = 10,
        message = "Scanning: scanning is not available at the moment",
        label = "scanningNotAvailable",
        messageJson = JsonNull,
        tags = setOf(Tag.Disabled)
    )
    /**
     * Fixed text with no payload, so nothing about which target was excluded is recorded in the
     * error.
     */
    object ScanningTargetExcluded : Error(
        code = 11,
        message = "Scanning: scanning target is excluded from scanning",
        label = "scanningTargetExcluded",
        messageJson = JsonNull,
        tags = setOf(Tag.Disabled)
    )

    // RUNTIME
    // lorvemex initialization related errors
    class InitializationInterrupted(
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 12,
        message = message,
        label = "initializationInterrupted",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Takes the interruption's localized message and uses it in both the text and the
             * payload. If that message is null, String.format prints the word null and
             * JsonPrimitive of a null String gives JsonNull. Unexpected.create substitutes "None"
             * instead. The InterruptedException itself is neither stored nor set as cause.
             */
            fun create(exception: InterruptedException) = exception.localizedMessage.let {
                // The tag is ActivationDeactivation only, without Critical, unlike the runtime
                // initialization failures at codes 14 to 16.
                InitializationInterrupted(
                    message = "Lorvemex SDK: initialization wait interrupted with error <%1\$s>".format(it),
                    messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(it))),
                    tags = setOf(Tag.ActivationDeactivation)
                )
            }
        }
    }
    // integration related errors
    object RuntimeAlreadyInitialized : Error(
        code = 13,
        message = "Runtime: runtime already initialized",
        label = "runtimeAlreadyInitialized",
        messageJson = JsonNull,
        tags = setOf(Tag.ActivationDeactivation)
    )
    /**
     * Carries Critical besides ActivationDeactivation, as codes 15 and 16 do;
     * RuntimeAlreadyInitialized (code 13) carries ActivationDeactivation alone.
     */
    object RuntimeInitializationFailedUnspecified : Error(
        code = 14,
        message = "Runtime: integration failed without error specified",
        label = "runtimeInitializationFailedUnspecified",
        messageJson = JsonNull,
        tags = setOf(Tag.ActivationDeactivation, Tag.Critical)
    )
    /**
     * The raw text is kept in integrationErrorMessage, but the payload stores it under
     * "underlyingErrorDescription", the key the description-carrying cases share, not under the
     * field's name.
     */
    class RuntimeInitializationFailedWithErrorMessage(
        val integrationErrorMessage: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 15,
        message = message,
        label = "runtimeInitializationFailedWithErrorMessage",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("boom") gives "Runtime: integration failed with error <boom>" and
             * {"underlyingErrorDescription":"boom"}, tagged ActivationDeactivation and Critical. A
             * % inside the text is passed as an argument, not as the pattern, so it prints as is.
             */
            fun create(
                integrationErrorMessage: String
            ) = RuntimeInitializationFailedWithErrorMessage(
                integrationErrorMessage = integrationErrorMessage,
                message = "Runtime: integration failed with error <%1\$s>".format(integrationErrorMessage),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(
                    integrationErrorMessage
                ))),
                tags = setOf(Tag.ActivationDeactivation, Tag.Critical)
            )
        }
    }
    /**
     * Only the text of the link error survives. The UnsatisfiedLinkError object is not stored and
     * not set as cause, so its stack trace is lost here.
     */
    class RuntimeInitializationLoadFailed(
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 16,
        message = message,
        label = "runtimeInitializationLoadFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * As in InitializationInterrupted.create, a null localized message becomes the word
             * null in the text and JsonNull in the payload. Tags are ActivationDeactivation and
             * Critical.
             */
            fun create(unsatisfiedLinkException: UnsatisfiedLinkError): RuntimeInitializationLoadFailed {
                return unsatisfiedLinkException.localizedMessage.let {
                    RuntimeInitializationLoadFailed(
                        message = "Runtime: integration load failed with error <%1\$s>".format(it),
                        messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(it))),
                        tags = setOf(Tag.ActivationDeactivation, Tag.Critical)
                    )
                }
            }
        }
    }

    // Download related errors
    class DownloadFailed(
        val urlString: String,
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 94,
        message = message,
        label = "downloadFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(u, "timeout") gives "Download: retrieval from <u> failed with error
             * <timeout>" with both values under their own keys, tagged Download. The URL and
             * description are format arguments, so a % or $ inside either is printed literally
             * rather than read as a pattern.
             */
            fun create(
                urlString: String,
                underlyingErrorDescription: String
            ) = DownloadFailed(
                urlString = urlString,
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Download: retrieval from <%1\$s> failed with error <%2\$s>".format(
                    urlString,
                    underlyingErrorDescription
                ),
                messageJson = JsonObject(
                    mapOf(
                        "urlString" to JsonPrimitive(urlString),
                        "underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription),
                    )
                ),
                tags = setOf(Tag.Download)
            )
        }
    }
    /**
     * For a response that yielded no body. It keeps only the URL; the payload holds just
     * "urlString".
     */
    class DownloadNoData(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 95,
        message = message,
        label = "downloadNoData",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = DownloadNoData(
                urlString = urlString,
                message = "Download: <%1\$s> returned no data".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Download)
            )
        }
    }
    /**
     * statusCode is stored as an Int. The text uses its decimal string and the JSON holds a
     * number, so create(u, 404) writes "... failure code <404>" and
     * {"urlString":u,"statusCode":404}.
     */
    class DownloadHTTPResponseNotOK(
        val urlString: String,
        val statusCode: Int,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 96,
        message = message,
        label = "downloadHTTPResponseNotOK",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String,
                statusCode: Int
            ) = DownloadHTTPResponseNotOK(
                urlString = urlString,
                statusCode = statusCode,
                message = "Download: <%1\$s> responded with failure code <%2\$s>".format(
                    urlString,
                    statusCode.toString()
                ),
                messageJson = JsonObject(
                    mapOf(
                        "urlString" to JsonPrimitive(urlString),
                        "statusCode" to JsonPrimitive(statusCode)
                    )
                ),
                tags = setOf(Tag.Download)
            )
        }
    }
    /**
     * Code 98, skipping 97. Like the other Download cases, its only tag is Download, so Critical
     * appears on a download failure only when a wrapper such as ScanningScript or
     * ConfigCDNRetrieval adds it.
     */
    class DownloadConnectionIsNull(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 98,
        message = message,
        label = "downloadConnectionIsNull",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = DownloadConnectionIsNull(
                urlString = urlString,
                message = "Download: <%1\$s> connection is null".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Download)
            )
        }
    }
    /**
     * Same shape as DownloadConnectionIsNull: URL only in the field, the text and the payload,
     * tagged Download.
     */
    class DownloadInputStreamIsNull(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 99,
        message = message,
        label = "downloadInputStreamIsNull",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = DownloadInputStreamIsNull(
                urlString = urlString,
                message = "Download: <%1\$s> input stream is null".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Download)
            )
        }
    }
    /**
     * underlyingError is stored twice, as this field and as the Throwable cause. Example: wrapping
     * DownloadHTTPResponseNotOK.create(u, 503) gives "Scanning Script: retrieval from <u> failed
     * with error <Download: <u> responded with failure code <503>>" and tags {Input, Critical,
     * Download}. The payload nests {"label":"downloadHTTPResponseNotOK",...} under
     * "underlyingError".
     */
    class ScanningScript(
        val urlString: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 93,
        message = message,
        label = "scanningScript",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The outer urlString is recorded separately from any URL inside the inner error, so
             * both appear in the text and payload even when they are the same.
             */
            fun create(
                urlString: String,
                underlyingError: Error
            ) = ScanningScript(
                urlString = urlString,
                underlyingError = underlyingError,
                message = "Scanning Script: retrieval from <%1\$s> failed with error <%2\$s>".format(
                    urlString, messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "urlString" to JsonPrimitive(urlString),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.Input, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Carries only Critical and no payload; code 107 sits after the upload codes 100 to 106, not
     * beside the script case at 93.
     */
    object ScanningScriptTemplateMissingUponCompilation : Error(
        code = 107,
        message = "Scanning Script: template missing upon compilation",
        label = "scanningScriptTemplateMissingUponCompilation",
        messageJson = JsonNull,
        tags = setOf(Tag.Critical)
    )

    // upload errors
    class UploadFailed(
        val urlString: String,
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 100,
        message = message,
        label = "uploadFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The text has a colon before the second slot ("failed with error: <d>"), which the
             * download text lacks. Anything matching on message text must allow for that. The
             * payload keys match DownloadFailed's.
             */
            fun create(
                urlString: String,
                underlyingErrorDescription: String
            ) = UploadFailed(
                urlString = urlString,
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Upload: <%1\$s> failed with error: <%2\$s>".format(
                    urlString,
                    underlyingErrorDescription
                ),
                messageJson = JsonObject(
                    mapOf(
                        "urlString" to JsonPrimitive(urlString),
                        "underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription),
                    )
                ),
                tags = setOf(Tag.Upload)
            )
        }
    }
    /**
     * The upload codes are declared out of order: 104 here, then 103 and 105. Look them up by code
     * or label, not by position.
     */
    class UploadOutputStreamIsNull(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 104,
        message = message,
        label = "uploadOutputStreamIsNull",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = UploadOutputStreamIsNull(
                urlString = urlString,
                message = "Upload: <%1\$s> output stream is null".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Upload)
            )
        }
    }
    /**
     * URL-only case like its download counterpart; the upload cases are tagged Upload and never
     * Critical on their own.
     */
    class UploadConnectionIsNull(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 103,
        message = message,
        label = "uploadConnectionIsNull",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = UploadConnectionIsNull(
                urlString = urlString,
                message = "Upload: <%1\$s> connection is null".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Upload)
            )
        }
    }
    /**
     * URL-only case, code 105, tagged Upload.
     */
    class UploadInputStreamIsNull(
        val urlString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 105,
        message = message,
        label = "uploadInputStreamIsNull",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(
                urlString: String
            ) = UploadInputStreamIsNull(
                urlString = urlString,
                message = "Upload: <%1\$s> input stream is null".format(urlString),
                messageJson = JsonObject(mapOf("urlString" to JsonPrimitive(urlString))),
                tags = setOf(Tag.Upload)
            )
        }
    }
    /**
     * Only the connection class name is stored, as a String; the Class object is not retained.
     */
    class UploadConnectionUnexpectedType(
        val urlString: String,
        val connectionTypeName: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 106,
        message = message,
        label = "uploadConnectionUnexpectedType",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The parameters come in the order (connectionClass, urlString), the reverse of the
             * constructor's field order; named arguments avoid swapping them. connectionClass.name
             * is read once through let and reused in the field, the text and the payload.
             */
            fun create(
                connectionClass: Class<*>,
                urlString: String
            ) = connectionClass.name.let {
                UploadConnectionUnexpectedType(
                    urlString = urlString,
                    connectionTypeName = it,
                    message = "Upload: while uploading to URL <%1\$s>, unexpected connection type name <%2\$s>".format(
                        urlString,
                        it
                    ),
                    messageJson = JsonObject(
                        mapOf(
                            "urlString" to JsonPrimitive(urlString),
                            "connectionTypeName" to JsonPrimitive(it)
                        )
                    ),
                    tags = setOf(Tag.Upload)
                )
            }
        }
    }

    // parser errors
    // JSON
    class ParserEncodingJSON(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 44,
        message = message,
        label = "parserEncodingJSON",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        /**
         * The JSON and single-value parser cases come in pairs. The wrapper takes an Error, adds
         * Parsing plus the inner tags and sets the inner error as cause. The Exception variant
         * takes only a description string, carries just Parsing and has no cause.
         */
        companion object {
            /**
             * Example: wrapping ParserEncodingJSONException.create("bad") gives "Encoding: JSON
             * error <Encoding: JSON exception <bad>>" with tags {Parsing}. The set union removes
             * the duplicate.
             */
            fun create(underlyingError: Error) = ParserEncodingJSON(
                underlyingError = underlyingError,
                message = "Encoding: JSON error <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Code 42, declared after 44; the JSON encode and decode codes run 40 to 45 out of declaration
     * order.
     */
    class ParserEncodingJSONData(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 42,
        message = message,
        label = "parserEncodingJSONData",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Same construction as ParserEncodingJSON.create, differing only in code, label and
             * the "JSON data error" prefix.
             */
            fun create(underlyingError: Error) = ParserEncodingJSONData(
                underlyingError = underlyingError,
                message = "Encoding: JSON data error <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf case: the description is kept as a string, so no inner Error or cause is reachable from
     * it.
     */
    class ParserEncodingJSONDataException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 43,
        message = message,
        label = "parserEncodingJSONDataException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("eof") gives "Encoding: JSON data exception <eof>" and
             * {"underlyingErrorDescription":"eof"}, tagged Parsing.
             */
            fun create(underlyingErrorDescription: String) = ParserEncodingJSONDataException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Encoding: JSON data exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Leaf case at code 45, the string counterpart of ParserEncodingJSON.
     */
    class ParserEncodingJSONException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 45,
        message = message,
        label = "parserEncodingJSONException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Same shape as the other Exception variants; only the prefix and label differ.
             */
            fun create(underlyingErrorDescription: String) = ParserEncodingJSONException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Encoding: JSON exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Decoding wrapper, code 40. Its tags include whatever the inner error carries, so a
     * Download-tagged inner error makes this Download-tagged too.
     */
    class ParserDecodingJSONData(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 40,
        message = message,
        label = "parserDecodingJSONData",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The inner message is placed inside angle brackets, and nested wrappers nest
             * brackets, one pair per level.
             */
            fun create(underlyingError: Error) = ParserDecodingJSONData(
                underlyingError = underlyingError,
                message = "Decoding: JSON data error <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf decoding case, code 41, carrying a description string and Parsing only.
     */
    class ParserDecodingJSONDataException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 41,
        message = message,
        label = "parserDecodingJSONDataException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Prefix "Decoding: JSON data exception"; no cause is set.
             */
            fun create(underlyingErrorDescription: String) = ParserDecodingJSONDataException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Decoding: JSON data exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }

    // single value
    class ParserEncodeSingleValue(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 52,
        message = message,
        label = "parserEncodeSingleValue",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        /**
         * Single-value encode wrapper (code 52). Like the other wrappers it sets the inner error
         * as cause and merges its tags.
         */
        companion object {
            /**
             * Example: wrapping ParserEncodeSingleValueException.create("x") yields "Encoding:
             * error with single value <Encoding: exception with single value <x>>".
             */
            fun create(underlyingError: Error) = ParserEncodeSingleValue(
                underlyingError = underlyingError,
                message = "Encoding: error with single value <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf case at code 53, holding only a description string.
     */
    class ParserEncodeSingleValueException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 53,
        message = message,
        label = "parserEncodeSingleValueException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Tags are {Parsing}; no inner error is linked.
             */
            fun create(underlyingErrorDescription: String) = ParserEncodeSingleValueException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Encoding: exception with single value <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Single-value decode wrapper, code 50; it has the same construction as the encode wrapper.
     */
    class ParserDecodeSingleValue(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 50,
        message = message,
        label = "parserDecodeSingleValue",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The prefix is "Decoding:". Everything else matches ParserEncodeSingleValue.create.
             */
            fun create(underlyingError: Error) = ParserDecodeSingleValue(
                underlyingError = underlyingError,
                message = "Decoding: error with single value <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf decode case at code 51.
     */
    class ParserDecodeSingleValueException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 51,
        message = message,
        label = "parserDecodeSingleValueException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Built from one description string, tagged Parsing.
             */
            fun create(underlyingErrorDescription: String) = ParserDecodeSingleValueException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Decoding: exception with single value <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }

    // base64
    class ParserDataToBase64StringFailed(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 55,
        message = message,
        label = "parserDataToBase64StringFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        /**
         * The base64 and UTF-8 transform cases (codes 54 to 58) are leaf cases: none takes an
         * inner Error, all carry only Parsing, and none sets a cause.
         */
        companion object {
            /**
             * The text prefix is "Transform:", unlike the "Encoding:" and "Decoding:" parser
             * cases.
             */
            fun create(underlyingErrorDescription: String) = ParserDataToBase64StringFailed(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Transform: converting data to base64 string failed with exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Same shape as ParserDataToBase64StringFailed: one description, code 56.
     */
    class ParserDataToBase64DataFailed(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 56,
        message = message,
        label = "parserDataToBase64DataFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The text differs from the string variant only in "base64 data".
             */
            fun create(underlyingErrorDescription: String) = ParserDataToBase64DataFailed(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Transform: converting data to base64 data failed with exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Keeps the base64 form of the input next to the failure description. The whole input goes
     * into the text and the payload, so their size grows with the input.
     */
    class ParserDataToUTF8StringFailed(
        val base64EncodedString: String,
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 57,
        message = message,
        label = "parserDataToUTF8StringFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("QUJD", "malformed") gives "Transform: converting data <QUJD> to
             * utf8 string failed with error <malformed>". Both values also appear under their own
             * JSON keys.
             */
            fun create(
                base64EncodedString: String,
                underlyingErrorDescription: String
            ) = ParserDataToUTF8StringFailed(
                base64EncodedString = base64EncodedString,
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Transform: converting data <%1\$s> to utf8 string failed with error <%2\$s>".format(
                    base64EncodedString,
                    underlyingErrorDescription
                ),
                messageJson = JsonObject(
                    mapOf(
                        "base64EncodedString" to JsonPrimitive(base64EncodedString),
                        "underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription),
                    )
                ),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * The label is "parserUTF8ToDataFailed", which is not the lower-camel class name that most
     * labels here follow. Code matching on labels must use that exact string.
     */
    class ParserStringToUTF8DataFailed(
        val string: String,
        val underlyingErrorMessage: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 58,
        message = message,
        label = "parserUTF8ToDataFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The input string and the error text are stored as given, and the payload keys are
             * "string" and "underlyingErrorMessage". Other cases use "underlyingErrorDescription"
             * for the second one.
             */
            fun create(
                string: String,
                underlyingErrorMessage: String
            ) = ParserStringToUTF8DataFailed(
                string = string,
                underlyingErrorMessage = underlyingErrorMessage,
                message = "Transform: converting string <%1\$s> to UTF8 data failed with error <%2\$s>".format(
                    string,
                    underlyingErrorMessage
                ),
                messageJson = JsonObject(
                    mapOf(
                        "string" to JsonPrimitive(string),
                        "underlyingErrorMessage" to JsonPrimitive(underlyingErrorMessage),
                    )
                ),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Holds only the offending input; there is no description of why decoding failed.
     */
    class ParserBase64StringToDataFailed(
        val base64EncodedString: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 54,
        message = message,
        label = "parserBase64StringToDataFailed",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The full input is written into the text and the payload, so their length grows with
             * it.
             */
            fun create(base64EncodedString: String) = ParserBase64StringToDataFailed(
                base64EncodedString = base64EncodedString,
                message = "Transform: converting base64 string <%1\$s> to data failed".format(base64EncodedString),
                messageJson = JsonObject(mapOf("base64EncodedString" to JsonPrimitive(base64EncodedString))),
                tags = setOf(Tag.Parsing)
            )
        }
    }

    // regex
    class ParserRegexCreationFailedException(
        val pattern: String,
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 59,
        message = message,
        label = "parserRegexCreationFailedException",
        messageJson = messageJson,
        tags = tags
    ) {
        /**
         * Keeps the pattern and the failure description. The text prefix is "Decoding:", though
         * the case sits with the parser transforms.
         */
        companion object {
            /**
             * Example: create("[a", "Unclosed") gives "Decoding: creating regex from pattern <[a>
             * failed with exception <Unclosed>". The pattern is a format argument, so its special
             * characters print literally.
             */
            fun create(
                pattern: String,
                underlyingErrorDescription: String
            ) = ParserRegexCreationFailedException(
                pattern = pattern,
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Decoding: creating regex from pattern <%1\$s> failed with exception <%2\$s>".format(
                    pattern,
                    underlyingErrorDescription
                ),
                messageJson = JsonObject(
                    mapOf(
                        "pattern" to JsonPrimitive(pattern),
                        "underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription),
                    )
                ),
                tags = setOf(Tag.Parsing)
            )
        }
    }

    // time interval
    class TimeIntervalDecodingFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 60,
        message = message,
        label = "timeIntervalDecodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Adds Input and Parsing to the inner tags; the inner error becomes cause.
             */
            fun create(underlyingError: Error) = TimeIntervalDecodingFailed(
                underlyingError = underlyingError,
                message = "Decoding: time interval decoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }

    // url
    class URLDecodingFailed(val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null) : Error(
        code = 61,
        message = message,
        label = "urlDecodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Same construction as the time interval wrapper, code 61, prefix "Decoding: URL
             * decoding failed".
             */
            fun create(underlyingError: Error) = URLDecodingFailed(
                underlyingError = underlyingError,
                message = "Decoding: URL decoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf counterpart of URLDecodingFailed: a description string, tags {Input, Parsing}, no
     * cause.
     */
    class URLDecodingFailedException(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 62,
        message = message,
        label = "urlDecodingFailedException",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("bad host") gives "Decoding: URL decoding failed with exception <bad
             * host>".
             */
            fun create(underlyingErrorDescription: String) = URLDecodingFailedException(
                underlyingErrorDescription = underlyingErrorDescription,
                message = "Decoding: URL decoding failed with exception <%1\$s>".format(underlyingErrorDescription),
                messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(underlyingErrorDescription))),
                tags = setOf(Tag.Input, Tag.Parsing)
            )
        }
    }

    // property id
    class PropertyIdDecodingFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 63,
        message = message,
        label = "propertyIdDecodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Property id decode wrapper, code 63, with tags Input and Parsing plus the inner
             * tags.
             */
            fun create(underlyingError: Error) = PropertyIdDecodingFailed(
                underlyingError = underlyingError,
                message = "Property Id: propertyId decoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Encoding counterpart at code 64; it has the same tags and construction.
     */
    class PropertyIdEncodingFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 64,
        message = message,
        label = "propertyIdEncodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Text prefix "Property Id: propertyId encoding failed".
             */
            fun create(underlyingError: Error) = PropertyIdEncodingFailed(
                underlyingError = underlyingError,
                message = "Property Id: propertyId encoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Unlike its neighbours, this adds UserInput and neither Input nor Parsing. Parsing appears
     * only if the inner error brings it.
     */
    class PropertyIdCreationFromStringFailed(
        val string: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 65,
        message = message,
        label = "propertyIdCreationFromStringFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Example: create("abc", PropertyIdInvalidFormat.create("abc")) gives tags {UserInput,
             * Parsing} and the text "Property Id: propertyId creation from string <abc> failed
             * with error <Property Id: invalid format <abc>>".
             */
            fun create(string: String, underlyingError: Error) = PropertyIdCreationFromStringFailed(
                string = string,
                underlyingError = underlyingError,
                message = "Property Id: propertyId creation from string <%1\$s> failed with error <%2\$s>".format(
                    string, messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "string" to JsonPrimitive(string),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.UserInput) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Leaf case holding only the rejected string, tagged Parsing.
     */
    class PropertyIdInvalidFormat(
        val string: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 66,
        message = message,
        label = "propertyIdInvalidFormat",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The string appears as given in both the text and the "string" key.
             */
            fun create(string: String) = PropertyIdInvalidFormat(
                string = string,
                message = "Property Id: invalid format <%1\$s>".format(string),
                messageJson = JsonObject(mapOf("string" to JsonPrimitive(string))),
                tags = setOf(Tag.Parsing)
            )
        }
    }
    /**
     * Wraps an inner error together with the checked string. Tags are Parsing plus the inner tags,
     * without Input.
     */
    class PropertyIdCheckFailed(
        val string: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 67,
        message = message,
        label = "propertyIdCheckFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The payload holds the string next to the nested inner error object.
             */
            fun create(string: String, underlyingError: Error) = PropertyIdCheckFailed(
                string = string,
                underlyingError = underlyingError,
                message = "Property Id: propertyId check for string <%1\$s> failed with error <%2\$s>".format(
                    string, messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "string" to JsonPrimitive(string),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }

    // environment matching
    class EnvironmentMatchingURLRegexDecodingFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 108,
        message = message,
        label = "environmentMatchingURLRegexDecodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Code 108. Tags are Input and Parsing plus the inner tags; the text prefix names the
             * environment matching URL regex.
             */
            fun create(underlyingError: Error) = EnvironmentMatchingURLRegexDecodingFailed(
                underlyingError = underlyingError,
                message = "Environment Matching URL Regex: decoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Encoding counterpart at code 109, built the same way.
     */
    class EnvironmentMatchingURLRegexEncodingFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 109,
        message = message,
        label = "environmentMatchingURLRegexEncodingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Differs from the decoding create only in the word "encoding", the code and the
             * label.
             */
            fun create(underlyingError: Error) = EnvironmentMatchingURLRegexEncodingFailed(
                underlyingError = underlyingError,
                message = "Environment Matching URL Regex: encoding failed with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Input, Tag.Parsing) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }

    class ParserTransformEncode protected constructor() : Error(
        code = 0,
        message = "",
        label = "",
        messageJson = JsonNull,
        tags = setOf()
    ) {
        lateinit var underlyingError: Error
            private set
    }
    class ParserTransformEncodeException protected constructor() : Error(
        code = 0,
        message = "",
        label = "",
        messageJson = JsonNull,
        tags = setOf()
    ) {
        lateinit var underlyingErrorDescription: String
            private set
    }
    class ParserTransformDecode protected constructor() : Error(
        code = 0,
        message = "",
        label = "",
        messageJson = JsonNull,
        tags = setOf()
    ) {
        lateinit var underlyingError: Error
            private set
    }
    class ParserTransformDecodeException protected constructor() : Error(
        code = 0,
        message = "",
        label = "",
        messageJson = JsonNull,
        tags = setOf()
    ) {
        lateinit var underlyingErrorDescription: String
            private set
    }
    /**
     * The report generation wrappers are codes 86 to 89, declared in reverse order. Each adds
     * Metrics, and the ones below add DetectionObserving or ActivationDeactivation.
     */
    class ReportForAdEnvironmentGenerationFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 88,
        message = message,
        label = "reportForAdEnvironmentGenerationFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Tags are Metrics plus the inner tags. The inner message follows "failed" with no
             * "with error" words.
             */
            fun create(underlyingError: Error) = ReportForAdEnvironmentGenerationFailed(
                underlyingError = underlyingError,
                message = "Report: generation of Ad Environment report failed <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Metrics) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Adds DetectionObserving next to Metrics, so this case also matches detection observing tag
     * filters.
     */
    class ReportForDetectionCallbackGenerationFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 89,
        message = message,
        label = "reportForDetectionCallbackGenerationFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Code 89. Tags are {Metrics, DetectionObserving} plus the inner tags; the inner error
             * is set as cause.
             */
            fun create(underlyingError: Error) = ReportForDetectionCallbackGenerationFailed(
                underlyingError = underlyingError,
                message = "Report: generation of Detection Callback report failed <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Metrics, Tag.DetectionObserving) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Code 87, tagged Metrics plus the inner tags.
     */
    class ReportUpdatedGenerationFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 87,
        message = message,
        label = "reportUpdatedGenerationFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            fun create(underlyingError: Error) = ReportUpdatedGenerationFailed(
                underlyingError = underlyingError,
                message = "Report: generation of Updated report failed <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Metrics) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Adds ActivationDeactivation to Metrics, so it also matches initialization-related tag
     * filters.
     */
    class ReportUponInitGenerationFailed(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 86,
        message = message,
        label = "reportUponInitGenerationFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Code 86. Text prefix "Report: generation of Upon Init report failed".
             */
            fun create(underlyingError: Error) = ReportUponInitGenerationFailed(
                underlyingError = underlyingError,
                message = "Report: generation of Upon Init report failed <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.ActivationDeactivation, Tag.Metrics) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Code 29, the lowest non-zero code after the SDK runtime group. It adds Parsing and Critical
     * to the inner tags.
     */
    class ConfigInWebViewGeneratingFailed(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 29,
        message = message,
        label = "configInWebViewGeneratingFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The text prefix is "InWebView Config: error generating".
             */
            fun create(underlyingError: Error) = ConfigInWebViewGeneratingFailed(
                underlyingError = underlyingError,
                message = "InWebView Config: error generating <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Parsing, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Keeps the config URL and the inner error. It adds Input and Critical, so a wrapped download
     * failure becomes Critical here.
     */
    class ConfigCDNRetrieval(
        val urlString: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 90,
        message = message,
        label = "configCDNRetrieval",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Example: wrapping DownloadNoData.create(u) gives tags {Input, Critical, Download}
             * and nests {"label":"downloadNoData","message":{"urlString":u}} under
             * "underlyingError".
             */
            fun create(
                urlString: String,
                underlyingError: Error
            ) = ConfigCDNRetrieval(
                urlString = urlString,
                underlyingError = underlyingError,
                message = "Config CDN Retrieval: retrieval of CDN config from <%1\$s> failed with error <%2\$s>".format(
                    urlString, messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "urlString" to JsonPrimitive(urlString),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.Input, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * The two missing-additional-config cases have the same fields and tags. Only the code (91 or
     * 92), the label and the "alternative 1" or "alternative 2" ending of the text tell them
     * apart.
     */
    class ConfigCDNResolutionMissingAdditionalConfig1(
        val additionalConfigName: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 91,
        message = message,
        label = "configCDNResolutionMissingAdditionalConfig1",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Tags are Input and Critical; no cause is set.
             */
            fun create(additionalConfigName: String) = ConfigCDNResolutionMissingAdditionalConfig1(
                additionalConfigName = additionalConfigName,
                message = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 1".format(additionalConfigName),
                messageJson = JsonObject(mapOf("additionalConfigName" to JsonPrimitive(additionalConfigName))),
                tags = setOf(Tag.Input, Tag.Critical)
            )
        }
    }
    /**
     * Code 92 twin of the alternative 1 case.
     */
    class ConfigCDNResolutionMissingAdditionalConfig2(
        val additionalConfigName: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 92,
        message = message,
        label = "configCDNResolutionMissingAdditionalConfig2",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Text ends with "alternative 2".
             */
            fun create(additionalConfigName: String) = ConfigCDNResolutionMissingAdditionalConfig2(
                additionalConfigName = additionalConfigName,
                message = "Config CDN Resolution: missing additional config name <%1\$s>, alternative 2".format(additionalConfigName),
                messageJson = JsonObject(mapOf("additionalConfigName" to JsonPrimitive(additionalConfigName))),
                tags = setOf(Tag.Input, Tag.Critical)
            )
        }
    }
    /**
     * Hook leaf cases use codes 30, 31 and 34 to 36. Each is tagged Hook and Critical and records
     * the task name; some also record one more string.
     */
    class Hook0(
        val taskName: String, val argument: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 30,
        message = message,
        label = "hook0",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("t", "p") gives "Hook <t>: error 0 parameter <p>" and
             * {"taskName":"t","argument":"p"}.
             */
            fun create(taskName: String, argument: String) = Hook0(
                taskName = taskName,
                argument = argument,
                message = "Hook <%1\$s>: error 0 parameter <%2\$s>".format(taskName, argument),
                messageJson = JsonObject(
                    mapOf(
                        "taskName" to JsonPrimitive(taskName),
                        "argument" to JsonPrimitive(argument)
                    )
                ),
                tags = setOf(Tag.Hook, Tag.Critical)
            )
        }
    }
    /**
     * Same fields and tags as Hook0; only code 31, the label and "error 1" differ.
     */
    class Hook1(
        val taskName: String, val argument: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 31,
        message = message,
        label = "hook1",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The payload keys are the same as Hook0's.
             */
            fun create(taskName: String, argument: String) = Hook1(
                taskName = taskName,
                argument = argument,
                message = "Hook <%1\$s>: error 1 parameter <%2\$s>".format(taskName, argument),
                messageJson = JsonObject(
                    mapOf(
                        "taskName" to JsonPrimitive(taskName),
                        "argument" to JsonPrimitive(argument)
                    )
                ),
                tags = setOf(Tag.Hook, Tag.Critical)
            )
        }
    }
    /**
     * The second field is errorDescription, not argument, and the payload key follows that name.
     */
    class Hook4(
        val taskName: String, val errorDescription: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 34,
        message = message,
        label = "hook4",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create("t", "e") gives "Hook <t>: error 4 <e>".
             */
            fun create(taskName: String, errorDescription: String) = Hook4(
                taskName = taskName,
                errorDescription = errorDescription,
                message = "Hook <%1\$s>: error 4 <%2\$s>".format(taskName, errorDescription),
                messageJson = JsonObject(
                    mapOf(
                        "taskName" to JsonPrimitive(taskName),
                        "errorDescription" to JsonPrimitive(errorDescription)
                    )
                ),
                tags = setOf(Tag.Hook, Tag.Critical)
            )
        }
    }
    /**
     * Records only the task name, with the fixed text "error 5".
     */
    class Hook5(val taskName: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 35,
        message = message,
        label = "hook5",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(taskName: String) = Hook5(
                taskName = taskName,
                message = "Hook <%1\$s>: error 5".format(taskName),
                messageJson = JsonObject(mapOf("taskName" to JsonPrimitive(taskName))),
                tags = setOf(Tag.Hook, Tag.Critical)
            )
        }
    }
    /**
     * Same shape as Hook5 at code 36, with "error 6".
     */
    class Hook6(val taskName: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 36,
        message = message,
        label = "hook6",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            fun create(taskName: String) = Hook6(
                taskName = taskName,
                message = "Hook <%1\$s>: error 6".format(taskName),
                messageJson = JsonObject(mapOf("taskName" to JsonPrimitive(taskName))),
                tags = setOf(Tag.Hook, Tag.Critical)
            )
        }
    }
    /**
     * Adds no tags of its own: setOf<Tag>() + inner tags equals the inner tags. Wrapping a
     * non-hook error therefore yields no Hook or Critical tag, unlike HookW2.
     */
    class HookW1(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 37,
        message = message,
        label = "hookW1",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Example: wrapping DownloadNoData.create(u) gives tags {Download} and the text "Hook:
             * error w1 <Download: <u> returned no data>".
             */
            fun create(underlyingError: Error) = HookW1(
                underlyingError = underlyingError,
                message = "Hook: error w1 <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf<Tag>() + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Adds Hook and Critical to the inner tags. That is the only construction difference from
     * HookW1 apart from code and label.
     */
    class HookW2(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 38,
        message = message,
        label = "hookW2",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * The inner error becomes cause and is nested under "underlyingError".
             */
            fun create(underlyingError: Error) = HookW2(
                underlyingError = underlyingError,
                message = "Hook: error w2 <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.Hook, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Native ad submission cases use codes 110 to 112 and 120 to 127, each tagged NativeAd and
     * Critical. This one stores a single string a and writes it to the text and to JSON key "a".
     */
    class SubmitNativeAdLM(val a: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 120,
        message = message,
        label = "submitNativeAdLM",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * a is stored and printed as given.
             */
            fun create(a: String) = SubmitNativeAdLM(
                a = a,
                message = "Native Ad: LM error <%1\$s>".format(a),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * The create function receives a Class and stores its name as a. The field and JSON key "a"
     * hold that name, and b is kept as given.
     */
    class SubmitNativeAdMM(val a: String, val b: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 121,
        message = message,
        label = "submitNativeAdMM",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The Class object is not retained; only its name is stored in the fields and the
             * JSON.
             */
            fun create(a: Class<*>, b: String) = SubmitNativeAdMM(
                a = a.name,
                b = b,
                message = "Native Ad: MM error <%1\$s> <%2\$s>".format(a, b),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Same shape as SubmitNativeAdMS's sibling MM, at code 122: a holds a class name and b a
     * string.
     */
    class SubmitNativeAdMS(val a: String, val b: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 122,
        message = message,
        label = "submitNativeAdMS",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * The field and JSON key "a" hold a.name, and "b" holds b.
             */
            fun create(a: Class<*>, b: String) = SubmitNativeAdMS(
                a = a.name,
                b = b,
                message = "Native Ad: MS error <%1\$s> <%2\$s>".format(a, b),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Fields a, b and d come from create. b holds b.toString(), and the runtime class name of b
     * goes only into the fifth text slot and JSON key "e".
     */
    class SubmitNativeAdIMC(val a: String, val b: String, val d: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 126,
        message = message,
        label = "submitNativeAdIMC",
        messageJson = messageJson,
        tags = tags
    ) {
        /**
         * Fixed value, the same string that create writes into the third text slot and JSON key
         * "c". It is not a constructor parameter, so every instance has the same value.
         */
        val c = "GURIM"
        companion object {
            /**
             * Text slots in order: a.name, b.toString(), the fixed string, d, then b's runtime
             * class name. The JSON keys run "a" to "e" in that same order.
             */
            fun create(a: Class<*>, b: Any, d: String) = SubmitNativeAdIMC(
                a = a.name,
                b = b.toString(),
                d = d,
                message = "Native Ad: IMC error <%1\$s> <%2\$s> <%3\$s> <%4\$s> <%5\$s>".format(
                    a.name,
                    b.toString(),
                    "GURIM",
                    d,
                    b::class.java.name
                ),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b.toString()),
                        "c" to JsonPrimitive("GURIM"),
                        "d" to JsonPrimitive(d),
                        "e" to JsonPrimitive(b::class.java.name)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Like IMC but without d: fields a and b, plus the fixed c property.
     */
    class SubmitNativeAdIMS(val a: String, val b: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 125,
        message = message,
        label = "submitNativeAdIMS",
        messageJson = messageJson,
        tags = tags
    ) {
        /**
         * Same fixed value as in SubmitNativeAdIMC; it also appears in the third text slot and
         * under JSON key "c".
         */
        val c = "GURIM"
        companion object {
            /**
             * The text has four slots: a.name, b.toString(), the fixed string and b's runtime
             * class name, the last one under JSON key "d".
             */
            fun create(a: Class<*>, b: Any) = SubmitNativeAdIMS(
                a = a.name,
                b = b.toString(),
                message = "Native Ad: IMS error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
                    a.name,
                    b.toString(),
                    "GURIM",
                    b::class.java.name
                ),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b.toString()),
                        "c" to JsonPrimitive("GURIM"),
                        "d" to JsonPrimitive(b::class.java.name)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * The label is "submitNativeAdIOT", but the text starts "Native Ad: OT error", the same prefix
     * SubmitNativeAdOT uses. Tell them apart by code (127 versus 112) or label.
     */
    class SubmitNativeAdIOT(val a: String, val b: String, val d: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 127,
        message = message,
        label = "submitNativeAdIOT",
        messageJson = messageJson,
        tags = tags
    ) {
        /**
         * Fixed value shared with the other IM cases; create writes it to the third slot and the
         * "c" key.
         */
        val c = "GURIM"
        companion object {
            /**
             * Six text slots: a.name, b and d as strings, the fixed value, and the runtime class
             * names of b and d. The last two go under JSON keys "e" and "f" and are not stored as
             * fields.
             */
            fun create(a: Class<*>, b: Any, d: Any) = SubmitNativeAdIOT(
                a = a.name,
                b = b.toString(),
                d = d.toString(),
                message = "Native Ad: OT error <%1\$s> <%2\$s> <%3\$s> <%4\$s> <%5\$s> <%6\$s>".format(
                    a.name,
                    b.toString(),
                    "GURIM",
                    d.toString(),
                    b::class.java.name,
                    d::class.java.name
                ),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b.toString()),
                        "c" to JsonPrimitive("GURIM"),
                        "d" to JsonPrimitive(d.toString()),
                        "e" to JsonPrimitive(b::class.java.name),
                        "f" to JsonPrimitive(d::class.java.name)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Stores a class name and two strings; the text and the JSON list them in order a, b, c.
     */
    class SubmitNativeAdMC(val a: String, val b: String, val c: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 123,
        message = message,
        label = "submitNativeAdMC",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(SomeClass::class.java, "m", "x") stores a as the class's binary
             * name, b as "m" and c as "x".
             */
            fun create(a: Class<*>, b: String, c: String) = SubmitNativeAdMC(
                a = a.name,
                b = b,
                c = c,
                message = "Native Ad: MC error <%1\$s> <%2\$s> <%3\$s>".format(a.name, b, c),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b),
                        "c" to JsonPrimitive(c)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Here a is the string form of a value and b a class name, the reverse of the other native ad
     * cases, where a holds the class name. The text prints a, a's class name, b, then c.
     */
    class SubmitNativeAdOT(val a: String, val b: String, val c: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 112,
        message = message,
        label = "submitNativeAdOT",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Parameter order is (b, a, c), not (a, b, c). A null a is written as "None", for its
             * class name too. In the JSON, key "d" holds a's class name.
             */
            fun create(b: Class<*>, a: Any?, c: String) = SubmitNativeAdOT(
                a = a?.toString() ?: "None",
                b = b.name,
                c = c,
                message = "Native Ad: OT error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
                    a?.toString() ?: "None", a?.let { it::class.java.name } ?: "None", b.name, c
                ),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a?.toString() ?: "None"),
                        "b" to JsonPrimitive(b.name),
                        "c" to JsonPrimitive(c),
                        "d" to JsonPrimitive(a?.let { it::class.java.name } ?: "None")
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Two class names, both stored by name only.
     */
    class SubmitNativeAdUC(val a: String, val b: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 111,
        message = message,
        label = "submitNativeAdUC",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(A::class.java, B::class.java) stores both binary names and prints
             * them in that order.
             */
            fun create(a: Class<*>, b: Class<*>) = SubmitNativeAdUC(
                a = a.name,
                b = b.name,
                message = "Native Ad: UC error <%1\$s> <%2\$s>".format(a.name, b.name),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b.name)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Single-string case at code 110, tagged NativeAd and Critical.
     */
    class SubmitNativeAdGC(val a: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 110,
        message = message,
        label = "submitNativeAdGC",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * a is stored and printed unchanged.
             */
            fun create(a: String) = SubmitNativeAdGC(
                a = a,
                message = "Native Ad: GC error <%1\$s>".format(a),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }
    /**
     * Stores a class name, b's string form and c. The runtime class of b goes only into the fourth
     * text slot and JSON key "d".
     */
    class SubmitNativeAdILM(val a: String, val b: String, val c: String, message: String, messageJson: JsonObject, tags: Set<Tag>) : Error(
        code = 124,
        message = message,
        label = "submitNativeAdILM",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Text slots: a.name, b.toString(), c, then b's runtime class name.
             */
            fun create(a: Class<*>, b: Any, c: String) = SubmitNativeAdILM(
                a = a.name,
                b = b.toString(),
                c = c,
                message = "Native Ad: ILM error <%1\$s> <%2\$s> <%3\$s> <%4\$s>".format(
                    a.name,
                    b.toString(),
                    c,
                    b::class.java.name
                ),
                messageJson = JsonObject(
                    mapOf(
                        "a" to JsonPrimitive(a.name),
                        "b" to JsonPrimitive(b.toString()),
                        "c" to JsonPrimitive(c),
                        "d" to JsonPrimitive(b::class.java.name)
                    )
                ),
                tags = setOf(Tag.NativeAd, Tag.Critical)
            )
        }
    }

    // java related errors
    class Unexpected(
        val underlyingErrorDescription: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 133,
        message = message,
        label = "unexpected",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Only the localized message of the Throwable is kept. Its class, its stack trace and
             * the Throwable itself are not stored or set as cause. A null message becomes "None"
             * in the field, the text and the payload. Tagged Java only.
             */
            fun create(underlyingException: Throwable) = underlyingException.localizedMessage.let {
                Unexpected(
                    underlyingErrorDescription = it ?: "None",
                    message = "Lorvemex SDK: unexpected error <%1\$s>".format(it ?: "None"),
                    messageJson = JsonObject(mapOf("underlyingErrorDescription" to JsonPrimitive(it ?: "None"))),
                    tags = setOf(Tag.Java)
                )
            }
        }
    }
    /**
     * Singleton at code 129; SubmitNativeAdData at 128 is the wrapping form.
     */
    object SubmitNativeAdDataApplicationContextNotAvailable : Error(
        code = 129,
        message = "Native Ad Data: Application Context not available",
        label = "submitNativeAdDataApplicationContextNotAvailable",
        messageJson = JsonNull,
        tags = setOf(Tag.NativeAd, Tag.Critical)
    )
    class SubmitNativeAdData(val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null) : Error(
        code = 128,
        message = message,
        label = "submitNativeAdData",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Tags are NativeAd and Critical plus the inner tags, and the inner error becomes
             * cause.
             */
            fun create(underlyingError: Error) = SubmitNativeAdData(
                underlyingError = underlyingError,
                message = "Native Ad Data: error <%1\$s>".format(messageOf(underlyingError)),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.NativeAd, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * Wraps one inner error at code 131. Its tags are NativeAd and Critical plus the inner tags.
     */
    class TimedUpdate(
        val underlyingError: Error, message: String, messageJson: JsonObject, tags: Set<Tag>, cause: Error? = null
    ) : Error(
        code = 131,
        message = message,
        label = "timedUpdate",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Text prefix "Timed Update: error".
             */
            fun create(underlyingError: Error) = TimedUpdate(
                underlyingError = underlyingError,
                message = "Timed Update: error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.NativeAd, Tag.Critical) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * The only case wrapping a list. All inner errors stay in underlyingErrors, but only the first
     * becomes the Throwable cause, so a cause chain walk sees just that one.
     */
    class Update(
        val underlyingErrors: List<Error>,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 130,
        message = message,
        label = "update",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Example: for [A, B] with texts mA and mB, the pattern becomes "Update: failed with
             * errors <%1$s> <%2$s>" and the message "Update: failed with errors <mA> <mB>". An
             * empty list gives the bare base text, {"underlyingErrors":[]}, tags {Critical} and a
             * null cause.
             */
            fun create(underlyingErrors: List<Error>): Update {
                val base = "Update: failed with errors"
                val indices = ArrayList<String>()
                val substitutions = ArrayList<Any?>()
                val jsonUnderlyingErrors = ArrayList<JsonElement>()
                val tags = mutableSetOf(Tag.Critical)
                // One pass builds the four parallel results, so position ix in indices,
                // substitutions and the JSON array all refer to the same error.
                underlyingErrors.forEachIndexed { ix, e ->
                    indices.add(" <%${ix + 1}\$s>")
                    // The inner texts go in as format arguments, not into the pattern, so a % or $
                    // inside them is printed literally instead of being read as a format
                    // directive.
                    substitutions.add(messageOf(e))
                    // The JSON keeps each inner label and payload in list order, under the array
                    // key "underlyingErrors".
                    jsonUnderlyingErrors.add(toJsonObject(e))
                    // Tags start as {Critical} and take the union with every inner error's tags;
                    // duplicates collapse.
                    tags.addAll(e.tags)
                }
                // Explicit argument indices (%1$s, %2$s, …) tie each slot to its own argument. The
                // argument count always equals the slot count, because both come from the same
                // loop.
                val messageFormat = base + indices.joinToString("")
                // The tags passed here are the mutable set built above; the instance keeps that
                // set under the Set interface.
                return Update(
                    underlyingErrors = underlyingErrors,
                    message = messageFormat.format(*substitutions.toTypedArray()),
                    messageJson = JsonObject(mapOf("underlyingErrors" to JsonArray(jsonUnderlyingErrors))),
                    tags = tags,
                    cause = underlyingErrors.firstOrNull()
                )
            }
        }
    }

    // metrics errors
    class WerrorSubmissionFailedWrongId(
        val payload: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 68,
        message = message,
        label = "werrorSubmissionFailedWrongId",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Takes the raw payload string and repeats it in the text and the JSON. Tags are
             * Parsing, Critical and Metrics, and no cause is set.
             */
            fun create(payload: String) = WerrorSubmissionFailedWrongId(
                payload = payload,
                message = "Werror: submission of werror with payload <%1\$s> failed, wrong id".format(
                    payload
                ),
                messageJson = JsonObject(mapOf("payload" to JsonPrimitive(payload))),
                tags = setOf(Tag.Parsing, Tag.Critical, Tag.Metrics)
            )
        }
    }
    /**
     * Wrapper form of the werror failure: it keeps the payload and the inner error, which also
     * becomes cause.
     */
    class WerrorSubmissionFailed(
        val payload: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 69,
        message = message,
        label = "werrorSubmissionFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Tags are Critical and Metrics plus the inner tags. Parsing is not added here, unlike
             * the wrong-id case.
             */
            fun create(payload: String, underlyingError: Error) = WerrorSubmissionFailed(
                payload = payload,
                underlyingError = underlyingError,
                message = "Werror: submission of werror with payload <%1\$s> failed with error <%2\$s>".format(
                    payload, messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "payload" to JsonPrimitive(payload),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.Critical, Tag.Metrics) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }

    // native ad related errors
    class OneOffScanResultSubmissionFailedWrongId(
        val payload: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 70,
        message = message,
        label = "oneOffScanResultSubmissionFailedWrongId",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Tags are Critical and NativeAd, with the payload repeated in the text and the JSON.
             */
            fun create(payload: String) = OneOffScanResultSubmissionFailedWrongId(
                payload = payload,
                message = "OneOff Scan Result: submission of one off scan result with payload <%1\$s> failed, wrong id".format(
                    payload
                ),
                messageJson = JsonObject(mapOf("payload" to JsonPrimitive(payload))),
                tags = setOf(Tag.Critical, Tag.NativeAd)
            )
        }
    }
    /**
     * Keeps the payload and the inner error. The inner error is also the cause and is nested under
     * "underlyingError".
     */
    class OneOffScanResultSubmissionFailed(
        val payload: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 71,
        message = message,
        label = "oneOffScanResultSubmissionFailed",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Tags are Critical and NativeAd plus the inner tags.
             */
            fun create(payload: String, underlyingError: Error) = OneOffScanResultSubmissionFailed(
                payload = payload,
                underlyingError = underlyingError,
                message = "OneOff Scan Result: submission of one off scan result with payload <%1\$s> failed with error <%2\$s>".format(
                    payload, underlyingError
                ),
                messageJson = JsonObject(
                    mapOf(
                        "payload" to JsonPrimitive(payload),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.Critical, Tag.NativeAd) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    /**
     * All three details are nullable and kept as given. Tagged NativeAd only, without Critical.
     */
    class OneOffScanResultWebViewRenderProcessGone(
        val url: String?,
        val didCrash: Boolean?,
        val priorityAtExit: Int?,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 72,
        message = message,
        label = "oneOffScanResultWebViewRenderProcessGone",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Nulls are rendered differently in the text and the payload. A null url prints as an
             * empty string, while a null didCrash or priorityAtExit prints as the word null; in
             * the JSON each null becomes JsonNull. Example: create(null, true, null) gives "...
             * url <>, did crash <true>, priority at exit <null>".
             */
            fun create(
                url: String?,
                didCrash: Boolean?,
                priorityAtExit: Int?
            ) = OneOffScanResultWebViewRenderProcessGone(
                url = url,
                didCrash = didCrash,
                priorityAtExit = priorityAtExit,
                message = "OneOff Scan Result: WebView render process gone for url <%1\$s>, did crash <%2\$s>, priority at exit <%3\$s>".format(
                    url ?: "", didCrash.toString(), priorityAtExit.toString()
                ),
                messageJson = JsonObject(
                    mapOf(
                        "url" to JsonPrimitive(url),
                        "didCrash" to JsonPrimitive(didCrash),
                        "priorityAtExit" to JsonPrimitive(priorityAtExit)
                    )
                ),
                tags = setOf(Tag.NativeAd)
            )
        }
    }
    /**
     * The three "no slot matching" cases (codes 78 to 80) are fixed singletons tagged
     * DetectionObserving, with no payload.
     */
    object DetectionObservingStoringReportWhenInModeWithNoSlotMatching : Error(
        code = 78,
        message = "Detection Observing: cannot store report when mode with no matching selected",
        label = "detectionObservingStoringReportWhenInModeWithNoSlotMatching",
        messageJson = JsonNull,
        tags = setOf(Tag.DetectionObserving)
    )
    /**
     * Singular "report" here; code 80 below is the plural form.
     */
    object DetectionObservingRemovingReportWhenInModeWithNoSlotMatching : Error(
        code = 79,
        message = "Detection Observing: cannot remove report when mode with no matching selected",
        label = "detectionObservingRemovingReportWhenInModeWithNoSlotMatching",
        messageJson = JsonNull,
        tags = setOf(Tag.DetectionObserving)
    )
    /**
     * Differs from code 79 only in "reports", its code and its label.
     */
    object DetectionObservingRemovingReportsWhenInModeWithNoSlotMatching : Error(
        code = 80,
        message = "Detection Observing: cannot remove reports when mode with no matching selected",
        label = "detectionObservingRemovingReportsWhenInModeWithNoSlotMatching",
        messageJson = JsonNull,
        tags = setOf(Tag.DetectionObserving)
    )
    /**
     * Wraps the inner error that stopped the ad type lookup. Its tags are DetectionObserving plus
     * the inner tags.
     */
    class DetectionObservingGetAdType(
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 81,
        message = message,
        label = "detectionObservingGetAdType",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Text prefix "Detection Observing: failed to get ad type with error".
             */
            fun create(underlyingError: Error) = DetectionObservingGetAdType(
                underlyingError = underlyingError,
                message = "Detection Observing: failed to get ad type with error <%1\$s>".format(
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(mapOf("underlyingError" to toJsonObject(underlyingError))),
                tags = setOf(Tag.DetectionObserving) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
    class DetectionObservingGetAdTypeMultipleNonEmptyValues(
        val values: List<String?>, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 85,
        message = message,
        label = "detectionObservingGetAdTypeMultipleNonEmptyValues",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(listOf("a", null, "b")) prints "<[a, null, b]>" through the list's
             * toString and writes {"values":["a",null,"b"]}. Null entries become JsonNull in the
             * array.
             */
            fun create(values: List<String?>) = DetectionObservingGetAdTypeMultipleNonEmptyValues(
                values = values,
                message = "Detection Observing: failed to get ad type, too many non-empty values <%1\$s>".format(
                    values
                ),
                messageJson = JsonObject(
                    mapOf("values" to JsonArray(values.map { JsonPrimitive(it) }))
                ),
                tags = setOf(Tag.DetectionObserving)
            )
        }
    }
    /**
     * Counterpart of code 85 for the empty side: a fixed singleton with no payload.
     */
    object DetectionObservingGetAdTypeNoNonEmptyValues : Error(
        code = 84,
        message = "Detection Observing: failed to get ad type, no non-empty values",
        label = "detectionObservingGetAdTypeNoNonEmptyValues",
        messageJson = JsonNull,
        tags = setOf(Tag.DetectionObserving)
    )
    /**
     * Fixed singleton at code 75, tagged DetectionObserving.
     */
    object DetectionObservingSelectingModeWhenModeAlreadySelected : Error(
        code = 75,
        message = "Detection Observing: mode is already selected",
        label = "detectionObservingSelectingModeWhenModeAlreadySelected",
        messageJson = JsonNull,
        tags = setOf(Tag.DetectionObserving)
    )
    /**
     * Keeps the view only as its toString text, so the error holds no reference to the View
     * itself.
     */
    class DetectionObservingMarkingViewWhenDetectionMarkingIsNotEnabled(
        val viewDescription: String, val placeholderId: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 76,
        message = message,
        label = "detectionObservingMarkingViewWhenDetectionMarkingIsNotEnabled",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * view.toString() is called separately for the field, the text and the payload. The
             * three normally match, since the string is taken at the same moment.
             */
            fun create(
                view: View,
                placeholderId: String
            ) = DetectionObservingMarkingViewWhenDetectionMarkingIsNotEnabled(
                viewDescription = view.toString(),
                placeholderId = placeholderId,
                message = "Detection Observing: cannot mark view <%1\$s> with identifier <%2\$s>, detection observing is not enabled".format(
                    view.toString(),
                    placeholderId
                ),
                messageJson = JsonObject(
                    mapOf(
                        "viewDescription" to JsonPrimitive(view.toString()),
                        "placeholderId" to JsonPrimitive(placeholderId)
                    )
                ),
                tags = setOf(Tag.DetectionObserving)
            )
        }
    }
    /**
     * Records both the new and the already-assigned identifier, plus the view's text form. The
     * View itself is not kept.
     */
    class DetectionObservingMarkingViewForDetectionIdentifierAlreadyAssigned(
        val viewDescription: String,
        val newPlaceholderId: String,
        val oldPlaceholderId: String,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>
    ) : Error(
        code = 77,
        message = message,
        label = "detectionObservingMarkingViewForDetectionIdentifierAlreadyAssigned",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Example: create(v, "new", "old") gives "... cannot mark view <v> with identifier
             * <new>, view already has identifier <old> assigned" with three payload keys.
             */
            fun create(
                view: View,
                newPlaceholderId: String,
                oldPlaceholderId: String
            ) = DetectionObservingMarkingViewForDetectionIdentifierAlreadyAssigned(
                viewDescription = view.toString(),
                newPlaceholderId = newPlaceholderId,
                oldPlaceholderId = oldPlaceholderId,
                message = "Detection Observing: cannot mark view <%1\$s> with identifier <%2\$s>, view already has identifier <%3\$s> assigned".format(
                    view.toString(),
                    newPlaceholderId,
                    oldPlaceholderId
                ),
                messageJson = JsonObject(
                    mapOf(
                        "viewDescription" to JsonPrimitive(view.toString()),
                        "newPlaceholderId" to JsonPrimitive(newPlaceholderId),
                        "oldPlaceholderId" to JsonPrimitive(oldPlaceholderId)
                    )
                ),
                tags = setOf(Tag.DetectionObserving)
            )
        }
    }
    class DetectionReportSubmissionFailedWrongId(
        val payload: String, message: String, messageJson: JsonObject, tags: Set<Tag>
    ) : Error(
        code = 73,
        message = message,
        label = "detectionReportSubmissionFailedWrongId",
        messageJson = messageJson,
        tags = tags
    ) {
        companion object {
            /**
             * Tagged Critical and DetectionObserving, with the payload repeated in the text and
             * the JSON.
             */
            fun create(payload: String) = DetectionReportSubmissionFailedWrongId(
                payload = payload,
                message = "Detection Observing: submission of detection report <%1\$s> failed, wrong id".format(
                    payload
                ),
                messageJson = JsonObject(mapOf("payload" to JsonPrimitive(payload))),
                tags = setOf(Tag.Critical, Tag.DetectionObserving)
            )
        }
    }
    /**
     * Wrapper form of the detection report failure; the inner error is both a field and the cause.
     */
    class DetectionReportSubmissionFailedWithError(
        val payload: String,
        val underlyingError: Error,
        message: String,
        messageJson: JsonObject,
        tags: Set<Tag>,
        cause: Error? = null
    ) : Error(
        code = 74,
        message = message,
        label = "detectionReportSubmissionFailedWithError",
        messageJson = messageJson,
        tags = tags,
        cause = cause
    ) {
        companion object {
            /**
             * Tags are DetectionObserving plus the inner tags, without Critical, unlike the
             * wrong-id case at code 73.
             */
            fun create(payload: String, underlyingError: Error) = DetectionReportSubmissionFailedWithError(
                payload = payload,
                underlyingError = underlyingError,
                message = "Detection Observing: submission of detection report <%1\$s> failed with error <%2\$s>".format(
                    payload,
                    messageOf(underlyingError)
                ),
                messageJson = JsonObject(
                    mapOf(
                        "payload" to JsonPrimitive(payload),
                        "underlyingError" to toJsonObject(underlyingError)
                    )
                ),
                tags = setOf(Tag.DetectionObserving) + underlyingError.tags,
                cause = underlyingError
            )
        }
    }
}
