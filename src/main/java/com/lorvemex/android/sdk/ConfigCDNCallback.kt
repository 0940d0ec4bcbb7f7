/*
 * Turns the raw bytes of a downloaded config into a resolved config and hands it to the completion
 * given at construction. done reads the bytes as UTF-8 or Base64 text, parses that text as JSON
 * into ConfigCDN, then resolves it with Lorvemex.randomValueR and Environment.default. A failure
 * at any stage is wrapped with the URL before it reaches the completion.
 */
package com.lorvemex.android.sdk

import android.util.Log
import java.net.URL
import kotlinx.serialization.decodeFromString

internal class ConfigCDNCallback(
    private val completion: ConfigResolvedCompletion,
    private val url: URL
) : Completion<Result<ByteArray, Error>> {

    /**
     * Always null as written, so resolve always receives Lorvemex.randomValueR.
     */
    private val overrideValue: Double? = null

    override fun done(result: Result<ByteArray, Error>) {
        // Each stage yields a Result and the next stage runs only on Success, so the first failing
        // stage decides the error, which is wrapped in ConfigCDNRetrieval with the URL.
        val r: Result<ConfigCDN.Resolved, Error> = try {
            when (result) {
                is Result.Failure -> Result.Failure(Error.ConfigCDNRetrieval.create(url.toString(), result.error))
                is Result.Success -> {
                    when (
                        val cdnR = with (Codecs.json) {
                            with(Codecs.ResultCodecs) {
                                when (val textR = utf8StringOrBase64String(result.value)) {
                                    is Result.Failure -> Result.Failure(Error.ParserDecodingJSONData.create(textR.error))
                                    is Result.Success -> try {
                                        // A thrown SDK Error is kept as the cause; any other
                                        // throwable is reduced to its message, or to an empty
                                        // string when it has none.
                                        Result.Success(json.decodeFromString<ConfigCDN>(textR.value))
                                    } catch (e: Error) {
                                        Result.Failure(Error.ParserDecodingJSONData.create(e))
                                    } catch (e: Throwable) {
                                        Result.Failure(Error.ParserDecodingJSONDataException.create(e.message ?: ""))
                                    }
                                }
                            }
                        }
                    ) {
                        is Result.Failure -> Result.Failure(Error.ConfigCDNRetrieval.create(url.toString(), cdnR.error))
                        is Result.Success -> {
                            when (val resolved = cdnR.value.resolve(overrideValue ?: Lorvemex.randomValueR, Environment.default)) {
                                is Result.Failure -> Result.Failure(Error.ConfigCDNRetrieval.create(url.toString(), resolved.error))
                                is Result.Success -> Result.Success(resolved.value)
                            }
                        }
                    }
                }
            }
        } catch(e: Throwable) {
            // Catches anything thrown outside the staged handling, resolve included, so
            // completion.done still receives a Failure rather than the exception leaving done.
            Log.e("LorvemexSDK", "Unexpected error $e")
            Result.Failure(Error.Unexpected.create(e))
        }
        completion.done(r)
    }
}
