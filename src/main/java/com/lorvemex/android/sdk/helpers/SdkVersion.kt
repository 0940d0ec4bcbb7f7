/*
 * Gives the fixed SDK version string as an instance property.
 */
package com.lorvemex.android.sdk.helpers

class SdkVersion {
    val version = "6.0.0"
}
