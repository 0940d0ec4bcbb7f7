package com.lorvemex.android.sdk.helpers

/**
 * Names of the hook tasks that hook errors carry: 1 install, 2 uninstall.
 */
object Messages {
    fun get(id: Int): String = when (id) {
        1 -> "install"
        // Any other id gives "task <id>", for example "task 3".
        2 -> "uninstall"
        else -> "task $id"
    }
}
