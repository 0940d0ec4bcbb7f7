/*
 * Exposes a React Native module with one bridge method that builds SDK settings from an app id and
 * starts SDK initialization. Lorvemex.initialize runs only if Settings.with succeeds, and an
 * anonymous Completion receives its final result. Both stages report their outcome only through
 * println, so JavaScript gets no return value or error back.
 */
package com.evriria

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LorvemexModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        /**
         * getName returns this string, and JavaScript finds the module under it.
         */
        const val NAME = "Lorvemex"
    }

    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun initialize(appId: String) {

        val settingsResult = Settings.with(appId);

        when(settingsResult){
            is Result.Success -> {
                Lorvemex.initialize(settingsResult.value, object: Completion<Result<Lorvemex,Error>>{
                    override fun done(result: Result<Lorvemex,Error>) {
                        when(result){
                            is Result.Success -> println("Successfully initialized Lorvemex SDK")
                            is Result.Failure -> println("Failed to initialize Lorvemex SDK: ${result.error}")
                        }
                    }
                })
            }
            is Result.Failure -> println("Failed to create Lorvemex Settings: ${settingsResult.error}")
        }
    }
}
