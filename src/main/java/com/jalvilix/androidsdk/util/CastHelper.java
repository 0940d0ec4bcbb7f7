package com.jalvilix.androidsdk.util;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Ad breaks and ads as the cast receiver reports them in its AD_* messages, turned into the
 * bundles of the SDK's ad events.
 */
public class CastHelper {

    /**
     * A break: its content position (seconds), its position in percent of the content, its
     * duration, whether it was watched and its clips.
     */
    public static class CastAdBreak {
        public String id;
        public double adContentTimes;
        public double adPercentTimes;
        public double duration;
        public boolean isWatched;
        public int numOfAds;
        public int index;

        public static CastAdBreak fromJSON(JSONObject json) {
            CastAdBreak adBreak = new CastAdBreak();
            adBreak.id = json.optString("id");
            adBreak.adContentTimes = json.optDouble("position", 0);
            adBreak.adPercentTimes = json.optDouble("percent", -1);
            adBreak.duration = json.optDouble("duration", 0);
            adBreak.isWatched = json.optBoolean("isWatched", false);
            adBreak.numOfAds = json.optJSONArray("breakClipIds") != null ? json.optJSONArray("breakClipIds").length() : 0;
            adBreak.index = json.optInt("index", 0);
            return adBreak;
        }

        /**
         * The STREAMINFO_ADPOD_STARTED bundle. Position 0 is a preroll and -1 a postroll.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putDouble("duration", duration);
            b.putInt("numOfAds", numOfAds);
            b.putInt("adPodIndex", index);
            b.putString("type", adContentTimes == 0 ? "preroll" : adContentTimes < 0 ? "postroll" : "midroll");
            b.putDouble("contentTS", adContentTimes);
            return b;
        }

        @Override
        public String toString() {
            return "CastAdBreak{id=" + id + ", position=" + adContentTimes + ", duration=" + duration
                    + ", ads=" + numOfAds + ", watched=" + isWatched + "}";
        }
    }

    /**
     * One clip of a break.
     */
    public static class CastAd {
        public String id;
        public String title;
        public double duration;
        public String clickThroughUrl;
        public long whenSkippable;

        public static CastAd fromJSON(JSONObject json) {
            CastAd ad = new CastAd();
            ad.id = json.optString("id", "NA");
            ad.title = json.optString("title", "NA");
            ad.duration = json.optDouble("duration", 0);
            ad.clickThroughUrl = json.optString("clickThroughUrl", "");
            ad.whenSkippable = json.optLong("whenSkippable", -1);
            return ad;
        }

        /**
         * The STREAMINFO_AD_STARTED bundle.
         */
        public Bundle toBundle() {
            Bundle b = defaultAdBundle();
            b.putString("adId", id);
            b.putString("adTitle", title);
            b.putDouble("duration", duration);
            b.putString("clickThroughURL", clickThroughUrl);
            b.putBoolean("isSkippable", whenSkippable >= 0);
            if (whenSkippable >= 0) b.putInt("skipOffset", (int) whenSkippable);
            return b;
        }
    }

    /**
     * The ad bundle with every key set to its "not available" value.
     */
    public static Bundle defaultAdBundle() {
        Bundle b = new Bundle();
        b.putString("adId", "NA");
        b.putString("adTitle", "NA");
        b.putDouble("duration", 0);
        b.putString("clickThroughURL", "");
        b.putBoolean("isSkippable", false);
        b.putBoolean("curIsAd", true);
        return b;
    }
}
