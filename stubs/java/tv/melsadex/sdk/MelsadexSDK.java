/* Stand-in for the in-read ad SDK (tv.melsadex.sdk), an ad service that can't be had here: only the
 * members that the code calls, plus the host's side that a run plays. A placement answers requestAd on
 * the main thread: a placement id above 0 gets a 16:9 ad (its opportunity tracker view, then the ad view
 * and its ratio); an id of 0 or below has no ad, so that request gets onFailToReceiveAd. */
package tv.melsadex.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MelsadexSDK {
    public static final MelsadexSDK INSTANCE = new MelsadexSDK();
    private final List<InReadAdPlacement> placements = new ArrayList<>();

    private MelsadexSDK() {
    }

    public InReadAdPlacement createInReadPlacement(Context context, int placementId, AdPlacementSettings settings) {
        InReadAdPlacement placement = new InReadAdPlacement(context, placementId, settings);
        placements.add(placement);
        return placement;
    }

    /** Host side: the placements made so far, in order. */
    public List<InReadAdPlacement> getPlacements() {
        return placements;
    }
}
