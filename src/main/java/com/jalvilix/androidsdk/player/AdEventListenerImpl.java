/*
 * Turns IMA ad events into the SDK's data, video and internal events, each carrying a bundle of ad
 * details. onAdEvent builds the bundle first, from the event's ad through buildAdBundle or from
 * buildPlaceholderBundle when the event has no ad, and then picks the events to publish by event
 * type. The clientSide flag decides where an ad pod is taken to start and how ads are typed.
 * lastAd holds the ad of an earlier event, so that a content resume arriving without an ad can
 * still be tied to the pod that just played.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;

public class AdEventListenerImpl implements AdEvent.AdEventListener {
    private final static String TAG = "AdEventListenerImpl";
    /**
     * Written as frameworkName and frameworkVer into every bundle, whether it comes from an ad or
     * is a placeholder.
     */
    private final String frameworkName = "exoplayer-ima";
    private final String frameworkVersion = "2.18.0";
    /**
     * True for client-side ad insertion, where pod start is the first ad's STARTED event and ads
     * are typed by time offset; false for server-side, where pod start is AD_BREAK_STARTED.
     */
    private final boolean clientSide;
    /**
     * Most recent non-null ad seen; it is updated only after an event has been handled, so during
     * handling it refers to an earlier event's ad.
     */
    private Ad lastAd;

    public AdEventListenerImpl(boolean clientSide) {
        this.clientSide = clientSide;
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        // AD_PROGRESS fires repeatedly during playback, so it is kept out of the debug log.
        if (AdEvent.AdEventType.AD_PROGRESS != adEvent.getType()) {
            AnvtLog.d(TAG, "onAdEvent: " + adEvent.getType() + " " + adEvent.getAd() + " " + adEvent.getAdData());
        }

        // Stays 0 when there is no ad or no pod info, so such a STARTED event never counts as a
        // pod start.
        int adPosition = 0;
        Bundle bd;
        Ad currentAd = adEvent.getAd();
        if (currentAd != null) {
            bd = buildAdBundle(currentAd, adEvent.getType());
            AdPodInfo podInfo = currentAd.getAdPodInfo();
            if (podInfo != null) {
                adPosition = podInfo.getAdPosition();
            }
        } else {
            // Placeholder values keep the same keys present for consumers when the event carries
            // no ad.
            bd = buildPlaceholderBundle();
        }

        switch (adEvent.getType()) {
            case LOADED:
                JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.AD_LOADED,"", bd);
                break;

            case STARTED:
                // Positions in a pod start at 1, so only the first ad of each pod raises the
                // pod-start event before its own ad-start event.
                if (adPosition == 1) {
                    // client side: the first ad of a pod marks the pod start
                    if (clientSide)
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, bd);
                }
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, bd);
                break;

            case TAPPED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_TAPPED, bd);
                break;
            case AD_BREAK_READY:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_READY, bd);
                break;

            case AD_PROGRESS:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PROGRESS, bd);
                break;

            case AD_BUFFERING:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BUFFERING, bd);
                break;

            case AD_BREAK_STARTED:
                // server side: the pod starts with the ad break
                if (!clientSide)
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, bd);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_STARTED, bd);
                break;
            // Content-started is published before the break-ended event, so listeners see the
            // content state first.
            case AD_BREAK_ENDED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bd);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_BREAK_ENDED, bd);
                break;
            case AD_PERIOD_STARTED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PERIOD_STARTED, bd);
                break;
            case AD_PERIOD_ENDED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_PERIOD_ENDED, bd);
                break;

            case SKIPPED:
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.IMA_AD_SKIPPED, bd);
                break;

            // Ad and pod completion go to the internal channel rather than the video-event
            // channel.
            case COMPLETED:
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_COMPLETE, bd);
                break;

            case ALL_ADS_COMPLETED:
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_POD_END, bd);
                break;

            case CONTENT_RESUME_REQUESTED:
                // Only pods whose time offset is above 0 lead to content-started here; per the
                // offset rules in buildAdBundle, 0 is a preroll and -1 a postroll.
                if (lastAd != null && lastAd.getAdPodInfo() != null && lastAd.getAdPodInfo().getTimeOffset() > 0) {
                    // Without an ad, the block keys come from the last ad's pod, as buildAdBundle
                    // takes them from the event's ad.
                    if (currentAd == null) {
                        bd.putInt("block", lastAd.getAdPodInfo().getPodIndex());
                        // For example, if the last ad was in pod 2 of 3 at offset 600.0, then
                        // block is 2 and blockStartTime is 600; with pod 3 of 3, only block is
                        // written.
                        if (lastAd.getAdPodInfo().getPodIndex() < lastAd.getAdPodInfo().getTotalAds())
                            bd.putInt("blockStartTime", (int) lastAd.getAdPodInfo().getTimeOffset());
                    }
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bd);
                }
                break;

            default:
                break;
        }

        // Events without an ad leave lastAd unchanged, so a later CONTENT_RESUME_REQUESTED still
        // sees the last real ad.
        if (null != currentAd) {
            lastAd = currentAd;
        }
    }

    /**
     * Uses the same keys as buildAdBundle, with "NA" for strings and 0 for numbers; curIsAd is
     * still true.
     */
    private Bundle buildPlaceholderBundle() {
        Bundle bd = new Bundle();
        bd.putString("adId", "NA");
        bd.putString("adTitle", "NA");
        bd.putInt("adBitrate", 0);
        bd.putString("type", "NA");
        bd.putInt("numOfAds", 0);
        bd.putInt("adPodIndex", 0);
        bd.putInt("numOfAds", 0);
        bd.putString("adStitcherType", "ima");
        bd.putBoolean("clientside", clientSide);
        bd.putBoolean("curIsAd", true);
        bd.putDouble("duration", 0);
        bd.putDouble("podDuration", 0);
        bd.putString("firstAdSystem", "NA");
        bd.putString("firstAdId", "NA");
        bd.putString("firstCreativeId", "NA");
        bd.putString("frameworkName", frameworkName);
        bd.putString("frameworkVer", frameworkVersion);
        bd.putString("creativeId","NA");
        bd.putString("system","NA");
        return bd;
    }

    private Bundle buildAdBundle(Ad currentAd, AdEvent.AdEventType eventType) {
        // Used for any ad with pod info that the client-side offset rules do not reclassify, and
        // so for every server-side ad.
        String adType = "midroll";

        Bundle bd = new Bundle();
        String adId = currentAd.getAdId();
        String adTitle = currentAd.getTitle();
        double adDuration = currentAd.getDuration();
        AdPodInfo podInfo = currentAd.getAdPodInfo();
        int numAds = 0;
        int adPodIndex = 0;
        double podDuration = 0;
        int adBitrate = currentAd.getVastMediaBitrate();

        // first entries of the wrapper chain
        String creativeId = currentAd.getCreativeId();
        String system = currentAd.getAdSystem();
        String[] wrapperSystems = currentAd.getAdWrapperSystems();
        // Each first entry is null when its wrapper array is null or empty; a null string is
        // stored in the bundle as it is.
        String firstSystem = (wrapperSystems != null && currentAd.getAdWrapperSystems().length > 0) ? currentAd.getAdWrapperSystems()[0] : null;
        String[] wrapperIds = currentAd.getAdWrapperIds();
        String firstAdId = (wrapperIds != null && currentAd.getAdWrapperIds().length > 0) ? currentAd.getAdWrapperIds()[0] : null;
        String[] wrapperCreatives = currentAd.getAdWrapperCreativeIds();
        String firstCreative = (wrapperCreatives != null && currentAd.getAdWrapperCreativeIds().length > 0) ? currentAd.getAdWrapperCreativeIds()[0] : null;
        // Only pod reads and bundle writes are inside the try, so a failure here is logged and the
        // bundle is returned with just the keys written before it.
        try {

            if (podInfo != null) {
                adPodIndex = podInfo.getPodIndex();
                numAds = podInfo.getTotalAds();
                podDuration = podInfo.getMaxDuration();

                // client side: time offset -1 marks a postroll, 0 a preroll
                if (clientSide) {
                    // For example, a client-side pod of 3 ads at offset -1 gives type postroll
                    // with adPodIndex 3, while offset 0 gives preroll with index 0.
                    if (podInfo.getTimeOffset() == -1) {
                        adType = "postroll";
                        adPodIndex = numAds;
                    } else if (podInfo.getTimeOffset() == 0) {
                        adType = "preroll";
                        adPodIndex = 0;
                    }
                }
            } else {
                // no pod info, not an ad break
                adType = "";
            }

            bd.putString("adId", adId);
            bd.putString("adTitle", adTitle);
            bd.putInt("adBitrate", adBitrate);
            bd.putString("type", adType);
            bd.putInt("numOfAds", numAds);
            bd.putInt("adPodIndex", adPodIndex);
            bd.putInt("numOfAds", numAds);
            bd.putString("adStitcherType", "ima");
            bd.putBoolean("clientside", clientSide);
            bd.putBoolean("curIsAd", true);
            bd.putDouble("duration", adDuration);
            bd.putDouble("podDuration", podDuration);
            bd.putString("firstAdSystem", firstSystem);
            bd.putString("firstAdId", firstAdId);
            bd.putString("firstCreativeId", firstCreative);
            bd.putString("frameworkName", frameworkName);
            bd.putString("frameworkVer", frameworkVersion);
            bd.putString("creativeId", creativeId);
            bd.putString("system", system);

            // Mirrors the block keys that onAdEvent adds for ad-less resumes, but here block takes
            // the current ad's computed pod index and the start time comes from lastAd's pod.
            if (eventType == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED) {
                if (lastAd != null && lastAd.getAdPodInfo() != null && lastAd.getAdPodInfo().getTimeOffset() > 0) {
                    bd.putInt("block", adPodIndex);
                    if (adPodIndex < lastAd.getAdPodInfo().getTotalAds())
                        bd.putInt("blockStartTime", (int)lastAd.getAdPodInfo().getTimeOffset());
                }
            }
        } catch (Exception e) {
            AnvtLog.d(TAG, "@onAdEvent ERROR while getting detail from adEvent/currentAd : " + e);
        }
        return bd;
    }
}
