package tv.melsadex.sdk.renderer

import android.widget.ImageView

/**
 * How an ad's image is scaled into its view (see toScaleType).
 */
enum class AdScale {
    /**
     * Only these two constants exist; toScaleType has to cover every one of them.
     */
    CENTER_INSIDE,
    CENTER_CROP
}

/**
 * Converts an AdScale to an Android ImageView.ScaleType
 */
fun AdScale?.toScaleType() = when (this) {
    // An expression-bodied when must be exhaustive, so a new constant won't compile until it is
    // mapped here.
    AdScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
    // A null scale falls back to center-crop, same as CENTER_CROP.
    AdScale.CENTER_CROP, null -> ImageView.ScaleType.CENTER_CROP
}
