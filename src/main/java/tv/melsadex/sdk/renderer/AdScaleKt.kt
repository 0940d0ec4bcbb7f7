package tv.melsadex.sdk.renderer

import android.widget.ImageView

/**
 * Converts an AdScale to an Android ImageView.ScaleType
 */
fun AdScale?.toScaleType() = when (this) {
    AdScale.CENTER_INSIDE -> ImageView.ScaleType.CENTER_INSIDE
    // A null scale falls back to center-crop, same as CENTER_CROP.
    AdScale.CENTER_CROP, null -> ImageView.ScaleType.CENTER_CROP
}
