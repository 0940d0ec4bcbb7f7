package com.lorvemex.android.sdk

import android.util.Log
import com.lorvemex.android.sdk.Lorvemex.Companion.clearPendingInstance
import com.lorvemex.android.sdk.Lorvemex.Companion.initSemaphore
import com.lorvemex.android.sdk.Lorvemex.Companion.instanceLock
import com.lorvemex.android.sdk.Lorvemex.Companion.randomValueN
import com.lorvemex.android.sdk.Lorvemex.Companion.randomValueO
import com.lorvemex.android.sdk.Lorvemex.Companion.randomValueQ
import com.lorvemex.android.sdk.Lorvemex.Companion.randomValueR
import com.lorvemex.android.sdk.Lorvemex.Companion.sendWerror
import com.lorvemex.android.sdk.Lorvemex.Companion.sessionId
import com.lorvemex.android.sdk.Lorvemex.Companion.setActiveInstance
import kotlin.concurrent.withLock

/**
 * Final call back serves purpose of informing if the SDK is fully initialized e.g. if the config
 * has been fetched.
 */
internal class InitCompletion(
    private val completion: Completion<Result<Lorvemex, Pair<Error,Config?>>>,
    private val lorvemex: Lorvemex,
    private val config: Config,
    private val environment: Environment,
) : Completion<Result<Unit, Error>> {


    override fun done(result: Result<Unit, Error>) {
        val resultToPass = try {
            when (result) {
                is Result.Success -> {
                    // The active instance is set under instanceLock and only when init succeeded.
                    instanceLock.withLock { setActiveInstance(lorvemex) }
                    // The sampling message is reported either way; its failure is sent as a Werror
                    // but never turns init into a failure.
                    if (config.inAppInitSamplingEnabled) {
                        when (val innerResult = LabeledJsonMessage.MessageFactory.createInAppInit(environment, randomValueN, randomValueO, randomValueQ, randomValueR,  config)) {
                            is Result.Success -> sendWerror(Werror.fromReport(innerResult.value, config.propertyId, sessionId), config.endpointWerror)
                            is Result.Failure -> { Werror.fromError(innerResult.error, config, sessionId)?.also { sendWerror(it, config.endpointWerror) } }
                        }
                    }
                    Result.Success(lorvemex)
                }
                is Result.Failure -> Result.Failure(Pair(result.error, config))
            }
        } catch (t: Throwable) {
            Log.e("LorvemexSDK", "Unexpected error $t")
            Result.Failure(Pair(Error.Unexpected.create(t), config))
        }
        // With no instance left to hold its id, a hook installed by the failed init could not call
        // the app's own load any more, so it is released with the instance.
        if (resultToPass is Result.Failure) lorvemex.lock.withLock { lorvemex.runtimeState.also { lorvemex.runtimeState = null } }?.let { WebViewInstaller.uninstall(it.loadRequest) }
        // Released on every path, including the catch, and always before the completion runs.
        if (resultToPass is Result.Failure) instanceLock.withLock { clearPendingInstance() }
        initSemaphore.release()
        completion.done(resultToPass)
    }
}
