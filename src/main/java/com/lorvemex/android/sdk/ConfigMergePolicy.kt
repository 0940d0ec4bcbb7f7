package com.lorvemex.android.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ConfigMergePolicy {
    @SerialName("cdnAppendedByInApp")
    CDNAppendedByInApp,

    @SerialName("cdnMutatedByInApp")
    CDNMutatedByInApp, // inbound field is essential for the result

    @SerialName("cdnOverwrittenByInApp")
    CDNOverwrittenByInApp,

    @SerialName("inApp")
    InApp, // value is picked in-app only

    @SerialName("inAppAppendedByCDN")
    InAppAppendedByCDN, // nullable value by CDN is passed if in-app only field produces nil

    @SerialName("inAppMutatedByCDN")
    InAppMutatedByCDN, // if the field is present in CDN input, both are essential to calculate the output, else if present in iOS only it is used

    @SerialName("inAppOverwrittenByCDN")
    InAppOverwrittenByCDN; // if the field is present in CDN input it overwrites DSDK one, else DSDK one is used

    companion object {
        /**
         * Null means the field is absent. Example with inApp = 5, cdn = 7: CDNOverwrittenByInApp
         * gives 5, InAppOverwrittenByCDN gives 7.
         */
        internal fun mergeValue(policy: ConfigMergePolicy, inApp: Any?, cdn: Any?): Any? {
            return when (policy) {
                CDNOverwrittenByInApp -> inApp ?: cdn
                // Null whenever cdn is null, even if inApp is set; otherwise inApp wins.
                CDNMutatedByInApp -> if (cdn != null) (if (inApp == null) cdn else inApp) else null
                CDNAppendedByInApp -> if (cdn == null) inApp else cdn
                InApp -> inApp
                InAppAppendedByCDN -> inApp ?: cdn
                // Null whenever inApp is null, even if cdn is set; otherwise cdn wins.
                InAppMutatedByCDN -> if (inApp != null) (if (cdn == null) inApp else cdn) else null
                InAppOverwrittenByCDN -> if (cdn == null) inApp else cdn
            }

        }
    }
}
