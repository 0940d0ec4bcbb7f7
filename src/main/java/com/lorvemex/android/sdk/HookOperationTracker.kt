/*
 * Counts outstanding hook operations and merges their outcomes into one final completion. Callers
 * pair each started operation with increment and later with decrementAndComplete. The report
 * methods pass each operation's result to its own callback and record any failure's error in a
 * shared list. The counter, flag and list are only touched under one lock, but every callback,
 * including the final completion, is called after the lock is released. The final completion fires
 * at most once, when the count reaches zero, and carries either success or a snapshot of all
 * recorded errors.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.helpers.AdEnvironmentCallback
import com.lorvemex.android.sdk.helpers.LorvemexResultCallback
import com.lorvemex.android.sdk.helpers.ScheduledTaskCallback
import com.lorvemex.android.sdk.helpers.StringResultCallback
import com.lorvemex.android.sdk.helpers.WebViewHolder
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Tracks pending hook operations, forwards each result to its callback and
 * reports the collected errors once all operations have finished.
 */
internal class HookOperationTracker(
    onUninstallHooksResult: LorvemexResultCallback,
    onInstallHooksResult: ConfigStateCallback,
    onRemoveScanningScriptTemplateResult: AdEnvironmentCallback,
    onDownloadScanningScriptTemplateResult: ResolvedCallback,
    onRemoveCompiledScanningScriptResult: StringResultCallback,
    onCompileScanningScriptResult: StringCallback,
    onStopUpdateTimerResult: ScheduledTaskCallback,
    onStartUpdateTimerResult: FutureCallback,
    doneCompletion: UpdateErrorCompletion,
) {
    private var pendingCount: Int = 0
    /**
     * Set when the final completion is chosen to fire, so a later zero count or tryComplete call
     * cannot fire it again.
     */
    private var completed = false

    private val uninstallHooksCallback = onUninstallHooksResult
    private val installHooksCallback = onInstallHooksResult
    private val removeScanningScriptTemplateCallback = onRemoveScanningScriptTemplateResult
    private val downloadScanningScriptTemplateCallback = onDownloadScanningScriptTemplateResult
    private val removeCompiledScanningScriptCallback = onRemoveCompiledScanningScriptResult
    private val compileScanningScriptCallback = onCompileScanningScriptResult
    private val stopUpdateTimerCallback = onStopUpdateTimerResult
    private val startUpdateTimerCallback = onStartUpdateTimerResult

    private val doneCompletion = doneCompletion

    private val lock = ReentrantLock()
    /**
     * Errors from failed reports, in arrival order; guarded by lock and read only when building
     * the final result.
     */
    private val errors = mutableListOf<Error>()

    // Decrement pending count and immediately complete if conditions are met
    fun decrementAndComplete() {
        // The count, flag and result are computed together under the lock, so only one caller can
        // win the switch to completed. Example: after two increments, the first call leaves the
        // count at 1 and does nothing; the second reaches 0, sets completed and fires done; a
        // third call finds completed already true.
        val (shouldComplete, completionResult) = lock.withLock {
            pendingCount -= 1
            val shouldComplete = if ((pendingCount == 0) and !completed) {
                completed = true
                true
            } else {
                false
            }
            // The list is copied so the completion keeps a fixed snapshot even if a report adds an
            // error afterwards.
            val result: Result<Unit, List<Error>> = if (errors.size > 0) {
                Result.Failure(errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldComplete, result)
        }
        // Called outside the lock, so the completion can call back into this tracker without
        // deadlocking.
        if (shouldComplete) {
            doneCompletion.done(completionResult)
        }
    }

    // Increment pending count
    fun increment() {
        lock.withLock {
            pendingCount += 1
        }
    }

    // Try to complete without decrementing
    fun tryComplete() {
        // Same check as decrementAndComplete but without changing the count, so a caller can
        // finish when no operation was started or all have already ended.
        val (shouldComplete, completionResult) = lock.withLock {
            val shouldComplete = if ((pendingCount == 0) and !completed) {
                completed = true
                true
            } else {
                false
            }
            val result: Result<Unit, List<Error>> = if (errors.size > 0) {
                Result.Failure(errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldComplete, result)
        }
        if (shouldComplete) {
            doneCompletion.done(completionResult)
        }
    }

    fun reportUninstallHooks(result: Result<Unit, Error>) {
        val transformedResult = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> {
                    // The error is kept only for the final completion; the callback below gets a
                    // bare failure with no details.
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        uninstallHooksCallback.call(transformedResult)
    }

    fun reportDownloadScanningScriptTemplate(result: Result<ScriptTemplate, Error>) {
        val transformedResult = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        downloadScanningScriptTemplateCallback.call(transformedResult)
    }

    fun reportInstallHooks(result: Result<WebViewHolder, Error>) {
        val transformedResult = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        installHooksCallback.call(transformedResult)
    }

    /**
     * These report methods accept only a success, so they never add an error and their callback
     * always receives a plain success.
     */
    fun reportRemoveScanningScriptTemplate(result: Result.Success<Unit>) {
        val transformedResult = lock.withLock {
            Result.Success(Unit)
        }
        removeScanningScriptTemplateCallback.call(transformedResult)
    }

    fun reportStopUpdateTimer(result: Result.Success<Unit>) {
        val transformedResult = lock.withLock {
            Result.Success(Unit)
        }
        stopUpdateTimerCallback.call(transformedResult)
    }

    fun reportRemoveCompiledScanningScript(result: Result.Success<Unit>) {
        val transformedResult = lock.withLock {
            Result.Success(Unit)
        }
        removeCompiledScanningScriptCallback.call(transformedResult)
    }

    fun reportCompileScanningScript(result: Result<String, Error>) {
        val transformedResult = lock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        compileScanningScriptCallback.call(transformedResult)
    }

    /**
     * The scheduled future is passed unchanged to the start-timer callback.
     */
    fun reportStartUpdateTimer(result: Result.Success<ScheduledFuture<*>>) {
        val transformedResult = lock.withLock {
            Result.Success(result.value)
        }
        startUpdateTimerCallback.call(transformedResult)
    }
}
