package com.lorvemex.android.sdk

import android.util.Log

/**
 * Reports a template download, and when alsoNotify is set also the compiled script, to the tracker
 * and then signals one finished operation.
 */
internal class ResultForwarder(
        val listener: HookOperationTracker,
        val alsoNotify: Boolean,
        val config: Config
): Completion<Result<ScriptTemplate, Error>> {
    override fun done(result: Result<ScriptTemplate, Error>) {
        try {
            when(result) {
                is Result.Success -> {
                    val template = result.value
                    listener.reportDownloadScanningScriptTemplate(Result.Success(template))
                    if(alsoNotify) {
                        // Building the script can throw; that throwable is caught below and
                        // reported as Unexpected for both steps.
                        val script = Lorvemex.buildScanningScript(
                            scriptTemplate = template,
                            config = config
                        )
                        listener.reportCompileScanningScript(Result.Success(script))
                    }
                }
                is Result.Failure -> {
                    listener.reportDownloadScanningScriptTemplate(Result.Failure(result.error))
                    if(alsoNotify) {
                        // The compile step cannot run without a template, so the download error is
                        // reported for it as well.
                        listener.reportCompileScanningScript(Result.Failure(result.error))
                    }
                }
            }
        }
        catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
            val error = Error.Unexpected.create(t)
            listener.reportDownloadScanningScriptTemplate(Result.Failure(error))
            if(alsoNotify) {
                // A fresh error value is created for the second report instead of sharing the
                // first one.
                val error = Error.Unexpected.create(t)
                listener.reportCompileScanningScript(Result.Failure(error))
            }
        }

        // Always runs, even after a failure, so the tracker's pending count is decremented exactly
        // once per call.
        try {
            listener.decrementAndComplete()
        }
        catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
        }
    }
}
