/*
 * Turns downloaded bytes into a ScriptTemplate and passes the outcome to the completion given at
 * construction. The bytes are read as UTF-8 or Base64 text. A download or text failure is wrapped
 * in ScanningScript with the URL, and anything thrown becomes Unexpected, so the completion gets a
 * Result either way.
 */
package com.lorvemex.android.sdk

import android.util.Log
import java.net.URL

internal class ScanningScriptCallback(
    private val url: URL,
    private val completion: ScriptFetchCompletion
) : Completion<Result<ByteArray, Error>> {
    override fun done(result: Result<ByteArray, Error>) {
        val r: Result<ScriptTemplate, Error> = try {
            when (result) {
                is Result.Failure -> Result.Failure(
                    Error.ScanningScript.create(url.toString(), result.error)
                )

                is Result.Success -> {
                    val scriptR = Codecs.ResultCodecs.utf8StringOrBase64String(result.value)
                    when (scriptR) {
                        is Result.Failure -> Result.Failure(Error.ScanningScript.create(url.toString(), scriptR.error))
                        is Result.Success -> Result.Success(ScriptTemplate(scriptR.value))
                    }
                }
            }
        } catch(e: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $e")
            Result.Failure(Error.Unexpected.create(e))
        }

        completion.done(r)
    }
}
