/*
 * Relays a native-ad result to the client. A failure is first reported as a Werror when
 * Werror.fromError yields one, and then the unchanged result is posted through MainThreadExecutor.
 */
package com.lorvemex.android.sdk

import android.util.Log
import com.lorvemex.android.sdk.Lorvemex.Companion.sendWerror
import com.lorvemex.android.sdk.Lorvemex.Companion.sessionId
import com.lorvemex.android.sdk.helpers.MainThreadExecutor

internal class NativeAdCallback(
    private val config: Config,
    private val completion: Completion<Result<Boolean, Error>>,
) : Completion<Result<Boolean, Error>> {

    override fun done(result: Result<Boolean, Error>) {
        // Reporting can't stop delivery: a throw while building or sending the Werror is only
        // logged.
        try {
            if (result is Result.Failure) {
                val error = result.error
                Werror.fromError(error, config, sessionId)?.also {
                    sendWerror(it, config.endpointWerror)
                }
            }
        } catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
        }
        // Posted for failures too, so each call to done leads to one call on the client's
        // completion.
        MainThreadExecutor.post {
            deliverResult(completion, result)
        }
    }

    companion object {
        fun deliverResult(completion: Completion<Result<Boolean, Error>>, result: Result<Boolean, Error>) {
            completion.done(result)
        }
    }
}
