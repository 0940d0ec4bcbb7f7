/*
 * Bridges Kotlin to the native library nhook, which installs method hooks, and adds reflection and
 * memory helpers. initialize must succeed first. Under a lock it loads the library, calls
 * nativeInitialize with the environment and feature flags, and sets the initialized flag only on
 * success. installHook finds the target and replacement methods by reflection and passes them to
 * nativeInstallHook, returning a SwizzleResult whose hook id the external pause, unpause and
 * call-original functions take. Native null or Failure-with-message returns are turned into Error
 * values or InstallFailure.
 */
package com.lorvemex.android.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.lang.reflect.Method
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class Runtime {
    /**
     * Each ratio is used memory divided by total, and is null when it cannot be measured.
     */
    internal class MemoryUsage constructor(
        val heapRatio: Double?,
        val systemRatio: Double?
    )

    /**
     * methodName is fixed to "loadDataWithBaseURL" whatever the parameters, so signatures differ
     * only by their parameter types.
     */
    internal class MethodSignature constructor(
        val parameterTypes: Array<Class<*>?>
    ) {
        val methodName: String = "loadDataWithBaseURL"
    }

    /**
     * Outcome of installHook; only HookInstalled holds a hook id that pauseHook, unpauseHook and
     * uninstallHook can use.
     */
    internal sealed class SwizzleResult {
        class OriginalMethodNotFound constructor(val methodSignature: MethodSignature):SwizzleResult()
        class NewMethodNotFound constructor(val methodSignature: MethodSignature):SwizzleResult()
        class HookInstalled constructor (val hookId:Long): SwizzleResult()
        class InstallFailure constructor(val errorMessage: String): SwizzleResult()
    }

    companion object {

        /**
         * Set only after nativeInitialize returns Success and never reset here, so any later
         * initialize returns RuntimeAlreadyInitialized.
         */
        private var initialized: Boolean = false
        internal val isInitialized: Boolean
            get() = initialized

        private fun markInitialized() {
            initialized = true
        }

        /**
         * Serializes initialize so that two threads cannot both pass the isInitialized check and
         * load and initialize the native side twice.
         */
        private val lock = ReentrantLock()

        internal fun initialize(
            hookWebMessagePorts: Boolean,
            scanWebMessages: Boolean,
            hookAdManagerViews: Boolean,
            shouldOverrideFirstClickListener: Boolean,
            integrationMethodImportedValues: IntArray
        ): Result<Unit, Error> {
            lock.withLock {
                // The outer try turns any throwable that escapes the inner handling into
                // Error.Unexpected.
                val result: Result<Unit, Error> = try {
                    if (isInitialized) {
                        Result.Failure(Error.RuntimeAlreadyInitialized)
                    } else {
                        // UnsatisfiedLinkError maps to RuntimeInitializationLoadFailed and any
                        // other throwable to Unexpected; on failure no native function is called.
                        val loadLibraryResult: Result<Unit, Error> = try {
                            // This will throw UnsatisfiedLinkError if the library couldn't be loaded
                            System.loadLibrary("nhook")
                            Result.Success(Unit)
                        } catch (e: UnsatisfiedLinkError) {
                            Result.Failure(Error.RuntimeInitializationLoadFailed.create(e))
                        } catch (t: Throwable) {
                            Result.Failure(Error.Unexpected.create(t))
                        }
                        when (loadLibraryResult) {
                            is Result.Failure -> loadLibraryResult
                            is Result.Success -> {
                                Log.i("LorvemexSDK", "HM.initialize hardware ${android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "<unknown>"}")
                                // The native call may return null, Success or Failure with a
                                // message; a thrown exception becomes a Failure with its message
                                // or a fallback text.
                                val initializeResult: Result<Unit, String>? = try {
                                    nativeInitialize(
                                        Environment.default.android,
                                        hookWebMessagePorts,
                                        scanWebMessages,
                                        hookAdManagerViews,
                                        shouldOverrideFirstClickListener,
                                        integrationMethodImportedValues
                                    )
                                } catch (t: Throwable) {
                                    Result.Failure(t.message ?: "Unexpected exception thrown")
                                }
                                when (initializeResult) {
                                    // On null or Failure the flag stays unset, so a later
                                    // initialize call may try again.
                                    null -> Result.Failure(Error.RuntimeInitializationFailedUnspecified)
                                    is Result.Success -> {
                                        markInitialized()
                                        Result.Success(Unit)
                                    }
                                    is Result.Failure -> Result.Failure(Error.RuntimeInitializationFailedWithErrorMessage.create(initializeResult.error))
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    Result.Failure(Error.Unexpected.create(t))
                }
                return result
            }
        }

        internal fun getMemoryUsage(
            context: Context?
        ): MemoryUsage {
            val runtime = java.lang.Runtime.getRuntime()
            // Used heap is what the runtime has allocated minus its free part, divided by the heap
            // limit; for example, 64 MB used against a 256 MB limit gives 0.25. A limit of
            // Long.MAX_VALUE means no limit is reported, so heapRatio is null.
            val usedMemoryInBytes: Long = runtime.totalMemory() - runtime.freeMemory()
            val maxHeapSizeInBytes = runtime.maxMemory()
            val heapRatio: Double? = if (maxHeapSizeInBytes == Long.MAX_VALUE) null else (usedMemoryInBytes.toDouble() / maxHeapSizeInBytes)
            var systemRatio: Double? = null
            // systemRatio is computed only when a context is given; with totalMem at 4 GB and
            // availMem at 1 GB it is 0.75.
            if (context != null) {
                val memoryInfo = ActivityManager.MemoryInfo()
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(memoryInfo)
                systemRatio = ((memoryInfo.totalMem - memoryInfo.availMem).toDouble() / memoryInfo.totalMem)
            }
            return MemoryUsage(heapRatio = heapRatio, systemRatio = systemRatio)
        }

        /**
         * Collects the non-null values of String fields declared directly on the object's runtime
         * class, excluding inherited fields. Any reflection failure returns Unexpected and
         * discards the partial list.
         */
        internal fun getStringFieldValues(objectToExtractFrom: Any): Result<List<String>, Error> {
            return try {
                objectToExtractFrom.javaClass.let { objectToExtractFromClass ->
                    val outputList = mutableListOf<String>()

                    objectToExtractFromClass.declaredFields.forEach {
                        // Comparing type names matches only fields declared as java.lang.String,
                        // not CharSequence or Object fields that hold strings.
                        if (it.type.name == java.lang.String::class.java.name) {
                            // The previous accessibility flag is restored after reading; if get
                            // throws, the restore is skipped and the whole call fails.
                            val isAccessible = it.isAccessible
                            it.isAccessible = true
                            val fieldValue = it.get(objectToExtractFrom)
                            if (fieldValue != null && fieldValue is String) {
                                outputList.add(fieldValue.toString())
                            }
                            it.isAccessible = isAccessible

                        }
                    }

                    Result.Success(outputList)
                }
            } catch (t: Throwable) {
                Result.Failure(Error.Unexpected.create(t))
            }
        }

        external fun pauseHook(hookId: Long)

        external fun unpauseHook(hookId: Long)

        external fun getOriginalCallPolicy(): Int

        external fun nativeInvokeCallOriginalVoidMethod(hookId:Long, receiver: Any, args: Array<out Any?>)

        /**
         * The original method is looked up before the new one, and each missing one short-circuits
         * with its signature. getDeclaredMethod sees only methods declared on the given class, and
         * NoSuchMethodException or SecurityException is treated as not found.
         */
        internal fun installHook(oldMethod: MethodSignature, oldClass: Class<*>, newMethod: MethodSignature, newClass: Class<*>): SwizzleResult {
            var oldTheMethod: Method? = null
            try {
                oldTheMethod = oldClass.getDeclaredMethod(oldMethod.methodName, *oldMethod.parameterTypes)
            } catch (e: NoSuchMethodException) {
            } catch (e: SecurityException) {
            }

            if (oldTheMethod == null) {
                return SwizzleResult.OriginalMethodNotFound(oldMethod)
            }

            var newTheMethod: Method? = null
            try {
                newTheMethod = newClass.getDeclaredMethod(newMethod.methodName, *newMethod.parameterTypes)
            } catch (e: NoSuchMethodException) {
            } catch (e: SecurityException) {
            }

            if (newTheMethod == null) {
                return SwizzleResult.NewMethodNotFound(newMethod)
            }

            // The native side returns the hook id on success; a null return becomes a fixed
            // message.
            return when (val installResult = nativeInstallHook(oldTheMethod, newTheMethod)) {
                null -> SwizzleResult.InstallFailure("HM.install unspecified result")
                is Result.Success -> SwizzleResult.HookInstalled(installResult.value)
                is Result.Failure -> SwizzleResult.InstallFailure(installResult.error)
            }
        }

        /**
         * Returns 1 when no hook was installed, 2 when the native uninstall reports true and 3
         * when it reports false.
         */
        internal fun uninstallHook(swizzleResult: SwizzleResult): Int {
            return when (swizzleResult) {
                is SwizzleResult.OriginalMethodNotFound,
                is SwizzleResult.NewMethodNotFound,
                is SwizzleResult.InstallFailure -> 1
                is SwizzleResult.HookInstalled -> {
                    val uninstalled = nativeUninstallHook(swizzleResult.hookId)
                    if (uninstalled) 2 else 3
                }
            }
        }

        // External methods

        private external fun nativeInitialize(
            androidEnvironment: Environment.Android,
            hookWebMessagePorts: Boolean,
            scanWebMessages: Boolean,
            hookAdManagerViews: Boolean,
            shouldOverrideFirstClickListener: Boolean,
            integrationMethodImportedValues: IntArray
        ): Result<Unit, String>?

        internal fun getClassName(objectToExtractClassname: Any): Result<String, Error> {
            return try {
                // Returns the runtime class name, so nested classes appear with a $ separator.
                Result.Success(objectToExtractClassname::class.java.name)
            } catch (t: Throwable) {
                Result.Failure(Error.Unexpected.create(t))
            }
        }

        private external fun nativeInstallHook(oldMethod: Method, newMethod: Method): Result<Long, String>?

        private external fun nativeUninstallHook(hookId: Long): Boolean
    }
}
