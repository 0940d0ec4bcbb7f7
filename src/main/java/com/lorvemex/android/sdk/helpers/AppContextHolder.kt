/*
 * Keeps a process-wide weak reference to the application context, which becomes null again once it
 * is collected.
 */
package com.lorvemex.android.sdk.helpers

import android.content.Context
import java.lang.ref.WeakReference

object AppContextHolder {
    private var contextRef: WeakReference<Context>? = null

    fun setApplicationContext(context: Context) {
        contextRef = WeakReference(context.applicationContext)
    }

    fun getApplicationContext(): Context? = contextRef?.get()
}
