package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.helpers.MainThreadExecutor

/**
 * Back-forwards init callback from settings loading to the original client, also processing the unexpected errors.
 */
internal class ResultForwarder(val completion: Completion<Result<Lorvemex, Error>>?) : Completion<Result<Lorvemex, Pair<Error,Config?>>> {

    /**
     * Config-loading failures carry the config they had, if any, so Werror can be reported here;
     * the client only ever sees the bare Error.
     */
    override fun done(result: Result<Lorvemex, Pair<Error,Config?>>) {
        val resultToPass = try {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    val error = result.error.first
                    val config = result.error.second
                    if (config != null) {
                        // A Werror is sent only when a config came with the failure, since the
                        // endpoint and identifiers come from it.
                        Werror.fromError(error, config, sessionId)?.also { werror ->
                            sendWerror(werror, config.endpointWerror)
                        }
                    }
                    Result.Failure(error)
                }
            }
        } catch (t: Throwable) {
            // If building or sending the Werror throws, the client still gets a callback, as
            // Unexpected.
            Result.Failure(Error.Unexpected.create(t))
        }

        // The client is always called on the main thread; a null completion means nobody is told.
        completion?.let { MainThreadExecutor.post { deliverResult(it, resultToPass) } }
    }

    companion object {
        fun deliverResult(completion: Completion<Result<Lorvemex, Error>>, resultToPass: Result<Lorvemex, Error>) {
            completion.done(resultToPass)
        }
    }
}
