/*
 * Reports a failed timed config update. A Failure is wrapped as a TimedUpdate error and turned
 * into a Werror using the given config and the session id. That Werror is sent to the config's
 * werror endpoint. A Success result does nothing.
 */
package com.lorvemex.android.sdk

internal class TimedUpdateErrorReporter(
        val config: Config
): Completion<Any?> {
    override fun done(result: Any?) {
        val r = result as Result<*, Error>
        when(r) {
            is Result.Success -> {}
            is Result.Failure -> {
                val error = Error.TimedUpdate.create(r.error)
                val werror = Werror.fromError(
                    error = error,
                    config = config,
                    sessionId = Lorvemex.sessionId
                )

                // Werror.fromError may return null, in which case no report is sent.
                if(werror != null) {
                    Lorvemex.sendWerror(
                        werror = werror,
                        url = config.endpointWerror
                    )
                }
            }
        }
    }
}
