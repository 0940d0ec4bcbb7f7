/*
 * Continues SDK init once the remote config has loaded. It initializes Runtime from five fields of
 * the new config, installs an HTTP response cache if none exists, and hands over to updateConfig
 * with an InitCompletion, so a success ends here quietly. Every failure path ends init here
 * instead: a failed config load, a failed Runtime.initialize or a thrown exception. Each one
 * clears the pending instance under instanceLock, releases initSemaphore and fails the client's
 * completion.
 */
package com.lorvemex.android.sdk

import android.net.http.HttpResponseCache
import android.util.Log
import com.lorvemex.android.sdk.helpers.AppContextHolder
import com.lorvemex.android.sdk.Lorvemex.Companion.clearPendingInstance
import com.lorvemex.android.sdk.Lorvemex.Companion.initSemaphore
import com.lorvemex.android.sdk.Lorvemex.Companion.instanceLock
import java.io.File
import kotlin.concurrent.withLock

/**
 * Back-forwards init callback from settings loading to the original client, also processing the unexpected errors.
 */
internal class ConfigLoadCallback(
    private val completion: Completion<Result<Lorvemex, Pair<Error,Config?>>>,
    private val lorvemex: Lorvemex,
    private val config: Config,
    private val environment: Environment,
) : Completion<Result<Config, Error>> {

    /**
     * Only failures finish init here. On success the InitCompletion handed to updateConfig
     * later releases initSemaphore and calls completion.
     */
    override fun done(result: Result<Config, Error>) {
        // Every outcome becomes either Success(Unit), meaning init goes on elsewhere, or a Failure
        // pairing the error with the config given to this callback, not the newly loaded one.
        val resultToPass = try {
            when (result) {
                is Result.Success -> {
                    val newConfig = result.value
                    when (val runtimeInitResult = Runtime.initialize(
                        newConfig.inAppIntegrationFindPreferByField,
                        newConfig.inAppIntegrationFindFallbackToAlternative,
                        newConfig.inAppIntegrationIntegrationPreferByImported,
                        newConfig.inAppIntegrationIntegrationFallbackToAlternative,
                        newConfig.inAppIntegrationIntegrationImportedValues,
                    )) {
                        is Result.Success -> {
                            // Cache setup is best effort: a throw here is only logged, and init
                            // still goes on to updateConfig.
                            try {
                                // A cache that is already installed, from the app or an earlier
                                // init, is left in place.
                                if (HttpResponseCache.getInstalled() == null) {
                                    // AppContextHolder is filled by LorvemexInitializer; a null
                                    // context or cache directory is only logged.
                                    AppContextHolder.getApplicationContext()?.let {
                                        if (it.cacheDir != null) {
                                            // 3 * 512 * 1024 = 1,572,864 bytes, i.e. 1.5 MiB, in
                                            // a folder of its own: the cache deletes its folder's files.
                                            HttpResponseCache.install(File(it.cacheDir, "lorvemex-http"), 3 * 512 * 1024L)
                                        } else {
                                            Log.i("LorvemexSDK", "HTTP cache dir can't be found in the context")
                                        }
                                    } ?: run {
                                        Log.i("LorvemexSDK", "Application Context can't be found")
                                    }
                                }
                            } catch (t: Throwable) {
                                Log.i("LorvemexSDK", "HTTP response cache installation failed:$t")
                            }
                            // A throw from updateConfig itself lands in the outer catch and is
                            // reported as Error.Unexpected.
                            lorvemex.updateConfig(newConfig, true, false, InitCompletion(completion, lorvemex, newConfig, environment))
                            Result.Success(Unit)
                        }
                        is Result.Failure -> Result.Failure(Pair(runtimeInitResult.error, config))
                    }
                }
                is Result.Failure -> Result.Failure(Pair(result.error, config))
            }
        } catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
            Result.Failure(Pair(Error.Unexpected.create(t), config))
        }
        when (resultToPass) {
            is Result.Success ->  return
            is Result.Failure -> {
                // The pending instance is cleared and the semaphore released before
                // completion.done, so a client that retries init from its callback finds neither
                // the old instance nor a held permit.
                instanceLock.withLock { clearPendingInstance() }
                initSemaphore.release()
                completion.done(Result.Failure(resultToPass.error))
            }

        }
    }



}
