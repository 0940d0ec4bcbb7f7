/*
 * Handles the result of a periodic config refresh. A fetched Config is applied through
 * updateConfig, and any error from that update goes to TimedUpdateErrorReporter. A fetch failure
 * is wrapped as a TimedUpdate error and sent to the werror endpoint of the config that was current
 * when the refresh started.
 */
package com.lorvemex.android.sdk

internal class ConfigUpdateCompletion(
        val lorvemex: Lorvemex,
        val config: Config
): Completion<Any?> {
    override fun done(result: Any?) {
        val r = result as Result<Config, Error>
        when(r) {
            is Result.Success -> {
                // A new config is applied and the scanning script fetched again; isInitial is false
                // because this is not the initial setup.
                lorvemex.updateConfig(
                    config = r.value,
                    isInitial = false,
                    forceScriptFetch = true,
                    completion = TimedUpdateErrorReporter(config)
                )
            }

            is Result.Failure -> {
                val error = Error.TimedUpdate.create(r.error)
                val werror = Werror.fromError(
                    error = error,
                    config = config,
                    sessionId = Lorvemex.sessionId
                )

                // Werror.fromError may return null; in that case the failure is dropped and
                // nothing is sent.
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
