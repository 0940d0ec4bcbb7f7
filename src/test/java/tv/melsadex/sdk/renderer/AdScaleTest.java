/*
 * Checks that the Kotlin toScaleType maps each AdScale to the ImageView scale type of the same
 * name, and maps null to CENTER_CROP.
 */
package tv.melsadex.sdk.renderer;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import org.junit.Test;

public class AdScaleTest {
    @Test
    public void mapsEachScaleAndNull() {
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, AdScaleKt.toScaleType(AdScale.CENTER_INSIDE));
        assertEquals(ImageView.ScaleType.CENTER_CROP, AdScaleKt.toScaleType(AdScale.CENTER_CROP));
        assertEquals(ImageView.ScaleType.CENTER_CROP, AdScaleKt.toScaleType(null));
    }
}
