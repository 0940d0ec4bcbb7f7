/*
 * Holds a parsed VMAP as plain objects and turns it into a JSON array of breaks, each with its ads
 * and its break tracking.
 */
package com.jalvilix.androidsdk.util.vmap;

import com.jalvilix.androidsdk.util.vast.VastModels;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A VMAP document as VmapParser reads it.
 */
public class VmapModels {

    /**
     * One ad break: its time offset, its ads and its breakStart/breakEnd/error tracking.
     */
    public static class AdBreak {
        /**
         * VmapParser stores getAttribute's result here, which is an empty string when the
         * attribute is missing.
         */
        public String timeOffset = "";
        public String breakType = "";
        public String breakId = "";
        /**
         * Stays null when the break has no AdSource or its VAST could not be read; toJson then
         * writes an empty ads array.
         */
        public VastModels.Vast vast;
        public final List<VastModels.TrackingEvent> tracking = new ArrayList<>();

        JSONObject toJson() throws JSONException {
            JSONArray trackingJson = new JSONArray();
            for (VastModels.TrackingEvent event : tracking) {
                // Each event's type and value are written as type and url; nothing else from the
                // event appears.
                trackingJson.put(new JSONObject().put("type", event.type).put("url", event.value));
            }
            return new JSONObject()
                    .put("timeOffset", timeOffset)
                    .put("breakType", breakType)
                    .put("breakId", breakId)
                    .put("ads", vast != null ? vast.toJson() : new JSONArray())
                    .put("tracking", trackingJson);
        }
    }

    public static class Vmap {
        public final List<AdBreak> adBreaks = new ArrayList<>();

        /**
         * One object per break, in document order.
         */
        public JSONArray toJson() throws JSONException {
            JSONArray array = new JSONArray();
            for (AdBreak adBreak : adBreaks) {
                array.put(adBreak.toJson());
            }
            return array;
        }
    }
}
