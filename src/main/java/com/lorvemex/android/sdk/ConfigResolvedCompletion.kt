/*
 * Builds a full Config from a resolved CDN configuration and passes it to the wrapped completion.
 * On success it merges the SDK settings with the resolved data, the session id and four random
 * values read from Lorvemex. A resolve failure is passed on with its error unchanged.
 */
package com.lorvemex.android.sdk

import android.util.Log

internal class ConfigResolvedCompletion(
        val lorvemex: Lorvemex,
        val completion: Completion<Result<Config, Error>>
): Completion<Result<ConfigCDN.Resolved, Error>> {
    override fun done(result: Result<ConfigCDN.Resolved, Error>) {
        when(result) {
            is Result.Success -> {
                val resolved = result.value
                // A throwable from Config.merge is logged and becomes an Unexpected error, so the
                // wrapped completion is still called once on this path.
                val r: Result<Config, Error> = try {
                    Result.Success(Config.merge(
                        lorvemex.settings,
                        resolved,
                        Lorvemex.sessionId,
                        Lorvemex.randomValueN,
                        Lorvemex.randomValueO,
                        Lorvemex.randomValueP,
                        Lorvemex.randomValueQ
                    ))
                }
                catch (t: Throwable) {
                    Log.e("LorvemexSDK", "Unexpected error $t")
                    Result.Failure(Error.Unexpected.create(t))
                }

                completion.done(r)
            }

            is Result.Failure -> { completion.done(Result.Failure(result.error)) }
        }
    }
}
