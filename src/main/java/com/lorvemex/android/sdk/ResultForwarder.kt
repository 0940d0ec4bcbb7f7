/*
 * Holds two completions that sit at the end of async chains. ResultForwarder turns init's failure,
 * an error paired with a config, into a plain Error, sending a Werror first when a config is
 * known. It then posts the result to the client through MainThreadExecutor. ScriptFetchCompletion
 * passes a fetched script template, and optionally its compiled script, to a HookOperationTracker.
 * It then always calls decrementAndComplete to mark this operation as finished.
 */
package com.lorvemex.android.sdk

import android.util.Log
import com.lorvemex.android.sdk.Lorvemex.Companion.sendWerror
import com.lorvemex.android.sdk.Lorvemex.Companion.sessionId
import com.lorvemex.android.sdk.helpers.MainThreadExecutor

/**
 * Back-forwards init callback from settings loading to the original client, also processing the unexpected errors.
 */
internal class ResultForwarder(val completion: Completion<Result<Lorvemex, Error>>?) : Completion<Result<Lorvemex, Pair<Error,Config?>>> {

    override fun done(result: Result<Lorvemex, Pair<Error,Config?>>) {
        val resultToPass = try {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    val error = result.error.first
                    val config = result.error.second
                    // With no config there is no endpoint to report to, so the error reaches the
                    // client unreported.
                    if (config != null) {
                        Werror.fromError(error, config, sessionId)?.also { werror ->
                            sendWerror(werror, config.endpointWerror)
                        }
                    }
                    Result.Failure(error)
                }
            }
        } catch (t: Throwable) {
            // A throw while reporting replaces the original error with Error.Unexpected.
            Result.Failure(Error.Unexpected.create(t))
        }

        // A null completion drops the result, but any Werror has already been sent.
        completion?.let { MainThreadExecutor.post { deliverResult(it, resultToPass) } }
    }

    companion object {
        fun deliverResult(completion: Completion<Result<Lorvemex, Error>>, resultToPass: Result<Lorvemex, Error>) {
            completion.done(resultToPass)
        }
    }
}

/**
 * Reports a template download, and when compileScript is set also the compiled script, to the tracker
 * and then signals one finished operation.
 */
internal class ScriptFetchCompletion(
        val listener: HookOperationTracker,
        val compileScript: Boolean,
        val config: Config
): Completion<Result<ScriptTemplate, Error>> {
    override fun done(result: Result<ScriptTemplate, Error>) {
        try {
            when(result) {
                is Result.Success -> {
                    val template = result.value
                    listener.reportDownloadScanningScriptTemplate(Result.Success(template))
                    // Compiling needs the template, so a failed download is reported for both
                    // steps with the same error.
                    if(compileScript) {
                        val script = Lorvemex.buildScanningScript(
                            template = template,
                            config = config
                        )
                        listener.reportCompileScanningScript(Result.Success(script))
                    }
                }
                is Result.Failure -> {
                    listener.reportDownloadScanningScriptTemplate(Result.Failure(result.error))
                    if(compileScript) {
                        listener.reportCompileScanningScript(Result.Failure(result.error))
                    }
                }
            }
        }
        catch (t: Throwable) {
            // If building or reporting throws, each requested step gets an Unexpected failure.
            Log.e("LorvemexSDK", "Unexpected error $t")
            val error = Error.Unexpected.create(t)
            listener.reportDownloadScanningScriptTemplate(Result.Failure(error))
            if(compileScript) {
                val error = Error.Unexpected.create(t)
                listener.reportCompileScanningScript(Result.Failure(error))
            }
        }

        // Kept in its own try so the tracker is signalled even after a failure above, and a throw
        // here can't escape done.
        try {
            listener.decrementAndComplete()
        }
        catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
        }
    }
}
