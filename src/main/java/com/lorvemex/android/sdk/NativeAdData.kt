package com.lorvemex.android.sdk

import kotlinx.serialization.Serializable

/**
 * Class containing the details of the native ad.
 * @param body the body of the native ad.
 * @param header the header of the native ad.
 * @param ctaText the cta text of the native ad.
 * @param advertiser the advertiser of the native ad.
 * @param images the list of the urls of the native ad images.
 */
@Serializable
class NativeAdData(
    val body: String?,
    val header: String?,
    val ctaText: String?,
    val advertiser: String?,
    val images: List<String>?
)
