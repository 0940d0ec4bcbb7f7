package com.lorvemex.android.sdk

import android.util.Log
import java.net.URL

/**
 * Accepts any payload that decodes as UTF-8 or Base64 as a script template; the content itself is
 * not validated here.
 */
class ScanningScriptCallback(
    private val url: URL,
    private val completion: ScriptTemplateCompletion
) : Completion<Result<ByteArray, Error>> {
    override fun done(result: Result<ByteArray, Error>) {
        val r: Result<ScriptTemplate, Error> = try {
            when (result) {
                is Result.Failure -> Result.Failure(
                    Error.ScanningScript.create(url.toString(), result.error)
                )

                is Result.Success -> {
                    val scriptR = with(ResultSerializers.json) {
                        with(ResultCodecs) { result.value.decodeUtf8OrBase64() }
                    }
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

        // Exactly one call per done, with decode failures wrapped in ScanningScript along with the
        // URL.
        completion.done(r)
    }
}
