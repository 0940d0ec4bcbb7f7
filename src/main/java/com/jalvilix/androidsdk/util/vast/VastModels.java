package com.jalvilix.androidsdk.util.vast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VAST response as VastParser reads it. toJson gives each ad in the form VastAd reads.
 */
public class VastModels {

    /**
     * A time offset: absolute (milliseconds) or relative (a fraction of the duration).
     */
    public static class FlexibleOffset {
        public boolean isAbsolute = true;
        public double relativeOffset;
        public long absoluteOffset;

        /**
         * Reads "HH:MM:SS[.mmm]" or "n%". A text that is neither gives null when nullOnError is
         * set and throws IllegalArgumentException otherwise.
         */
        public static FlexibleOffset parse(String text, boolean nullOnError) {
            FlexibleOffset offset = new FlexibleOffset();
            try {
                String t = text.trim();
                if (t.endsWith("%")) {
                    offset.isAbsolute = false;
                    offset.relativeOffset = Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100.0;
                } else {
                    offset.absoluteOffset = Math.round(parseClock(t) * 1000);
                }
                return offset;
            } catch (RuntimeException e) {
                if (nullOnError) return null;
                throw new IllegalArgumentException("Invalid offset: " + text, e);
            }
        }

        /**
         * Seconds of an "HH:MM:SS[.mmm]" clock value.
         */
        public static double parseClock(String clock) {
            String[] parts = clock.trim().split(":");
            if (parts.length != 3) throw new NumberFormatException(clock);
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2]);
        }
    }

    /**
     * A tracking URL with its event type; progress events carry an offset.
     */
    public static class TrackingEvent {
        public String type;
        public String value;
        public FlexibleOffset offset;
        public String offsetText;

        public TrackingEvent() {
        }

        public TrackingEvent(String type, String value, String offsetText) {
            this.type = type;
            this.value = value;
            this.offsetText = offsetText;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("type", type).put("url", value);
            if (offsetText != null) json.put("offset", offsetText);
            return json;
        }
    }

    /**
     * One inline ad (wrappers are resolved into it).
     */
    public static class Ad {
        public String id = "";
        public int sequence = -1;
        public String adSystem = "NA";
        public String adTitle = "";
        public String description = "";
        public String creativeId = "NA";
        public double durationSec;
        public FlexibleOffset skipOffset;
        public String adParameters = "";
        public String clickThrough = "";
        public final List<TrackingEvent> tracking = new ArrayList<>();
        public final JSONArray media = new JSONArray();
        public final JSONArray interactiveFiles = new JSONArray();
        public final JSONArray companions = new JSONArray();
        public final JSONArray verifications = new JSONArray();
        public final JSONArray icons = new JSONArray();

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("ad_id", id)
                    .put("ad_title", adTitle)
                    .put("ad_system", adSystem)
                    .put("ad_creative_id", creativeId)
                    .put("ad_description", description)
                    .put("duration", durationSec)
                    .put("ad_parameters", adParameters)
                    .put("clickThru", clickThrough)
                    .put("media", media)
                    .put("companions", companions)
                    .put("verification", verifications);
            if (skipOffset != null) {
                json.put("skip", new JSONObject()
                        .put("isSkippable", true)
                        .put("isAbsolute", skipOffset.isAbsolute)
                        .put("skipOffsetSec", skipOffset.isAbsolute ? skipOffset.absoluteOffset : skipOffset.relativeOffset));
            }
            JSONArray trackingJson = new JSONArray();
            for (TrackingEvent event : tracking) {
                trackingJson.put(event.toJson());
            }
            json.put("tracking", trackingJson);
            if (icons.length() > 0) json.put("icons", icons);
            if (interactiveFiles.length() > 0) json.put("interactive_files", interactiveFiles);
            return json;
        }
    }

    /**
     * Ads with a sequence number form the pod, in sequence order; the others are the buffet.
     */
    public static class Vast {
        public final List<Ad> adPod = new ArrayList<>();
        public final List<Ad> adBuffet = new ArrayList<>();

        /**
         * The pod when there is one, else every ad of the buffet.
         */
        public JSONArray toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (Ad ad : adPod.isEmpty() ? adBuffet : adPod) {
                array.put(ad.toJson());
            }
            return array;
        }
    }
}
