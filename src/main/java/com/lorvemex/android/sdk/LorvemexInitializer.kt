/*
 * Run by androidx.startup, it stores the application context in AppContextHolder.
 * ConfigLoadCallback later reads it there to find the cache directory.
 */
package com.lorvemex.android.sdk

import android.content.Context
import androidx.startup.Initializer
import com.lorvemex.android.sdk.helpers.AppContextHolder

internal class LorvemexInitializer : Initializer<AppContextHolder> {

    override fun create(context: Context): AppContextHolder {
        AppContextHolder.setApplicationContext(context)
        return AppContextHolder
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
