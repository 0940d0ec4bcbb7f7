/* Stand-in for the in-read ad SDK (tv.melsadex.sdk), an ad service that can't be had here: only the
 * members that the code calls, plus the host's side that a run plays. A placement answers requestAd on
 * the main thread: a placement id above 0 gets a 16:9 ad (its opportunity tracker view, then the ad view
 * and its ratio); an id of 0 or below has no ad, so that request gets onFailToReceiveAd. */
package tv.melsadex.sdk;

import tv.melsadex.sdk.renderer.InReadAdView;

public interface InReadAdListener {
    void onAdReceived(InReadAdView inReadAdView, AdRatio adRatio);

    void adOpportunityTrackerView(AdOpportunityTrackerView adOpportunityTrackerView);

    void onFailToReceiveAd(String failureMessage);

    void onAdImpression();

    void onAdClicked();

    void onAdExpandedToFullscreen();

    void onAdCollapsedFromFullscreen();

    void onAdRatioUpdate(AdRatio adRatio);

    void onAdError(int melsadexErrorCode, String formatedMessage);

    void onAdClosed();
}
