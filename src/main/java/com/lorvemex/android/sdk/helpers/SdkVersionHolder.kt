/*
 * Holds the same fixed version string as SdkVersion, on each instance.
 */
package com.lorvemex.android.sdk.helpers

class SdkVersionHolder {
    val version = "6.0.0"
}
