package tv.melsadex.sdk.renderer

/**
 * How an ad's image is scaled into its view (see toScaleType).
 */
enum class AdScale {
    CENTER_INSIDE,
    CENTER_CROP
}
