/* Stand-in for the in-read ad SDK (tv.melsadex.sdk), an ad service that can't be had here: only the
 * members that the code calls, plus the host's side that a run plays. A placement answers requestAd on
 * the main thread: a placement id above 0 gets a 16:9 ad (its opportunity tracker view, then the ad view
 * and its ratio); an id of 0 or below has no ad, so that request gets onFailToReceiveAd. */
package tv.melsadex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tv.melsadex.sdk.renderer.InReadAdView;

public class InReadAdPlacement {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdRequestSettings> requests = new ArrayList<>();
    private final Context context;
    private final int placementId;
    private final AdPlacementSettings settings;
    private InReadAdListener listener;

    InReadAdPlacement(Context context, int placementId, AdPlacementSettings settings) {
        this.context = context;
        this.placementId = placementId;
        this.settings = settings;
    }

    public void requestAd(AdRequestSettings requestSettings, InReadAdListener listener) {
        requests.add(requestSettings);
        this.listener = listener;
        mainHandler.post(() -> {
            if (placementId <= 0) {
                listener.onFailToReceiveAd("No ad for placement " + placementId);
                return;
            }
            listener.adOpportunityTrackerView(new AdOpportunityTrackerView(context));
            listener.onAdReceived(new InReadAdView(context), new AdRatio(16, 9));
        });
    }

    /** Host side: the ad shown by the last request changed its ratio, as when its creative resizes. */
    public void updateAdRatio(AdRatio adRatio) {
        mainHandler.post(() -> listener.onAdRatioUpdate(adRatio));
    }

    public int getPlacementId() {
        return placementId;
    }

    public AdPlacementSettings getSettings() {
        return settings;
    }

    /** Host side: the settings of each request made, in order. */
    public List<AdRequestSettings> getRequests() {
        return requests;
    }
}
