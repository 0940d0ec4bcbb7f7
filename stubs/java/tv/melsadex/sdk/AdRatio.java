/* Stand-in for the in-read ad SDK (tv.melsadex.sdk), an ad service that can't be had here: only the
 * members that the code calls, plus the host's side that a run plays. A placement answers requestAd on
 * the main thread: a placement id above 0 gets a 16:9 ad (its opportunity tracker view, then the ad view
 * and its ratio); an id of 0 or below has no ad, so that request gets onFailToReceiveAd. */
package tv.melsadex.sdk;

/** An ad's width to height, as 16:9; the slot it needs keeps that ratio at any width. */
public class AdRatio {
    private final int width;
    private final int height;

    public AdRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The height of the ad at the given width, in the same unit. */
    public float calculateHeight(int width) {
        return width * (float) height / this.width;
    }

    public float getAdSlotRatio(int width) {
        return (float) this.width / height;
    }
}
