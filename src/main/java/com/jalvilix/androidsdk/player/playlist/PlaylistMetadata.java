/*
 * Collects a playlist's tag values through a builder and turns them into JSON. Each setter stores
 * one value under a fixed key. build hands the builder's map, copied, to the private constructor.
 * extract later writes each stored pair into a new JSONObject.
 */
package com.jalvilix.androidsdk.player.playlist;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The #JALVILIX-* tags found in an HLS playlist. A tag met more than once keeps its last value.
 */
public class PlaylistMetadata {
    /**
     * Keyed by the fixed names the builder setters use. Keys keep their insertion order, so
     * extract writes them in the order the tags were first set.
     */
    private final Map<String, String> values;

    /**
     * Private, so instances come only from Builder.build, which passes in its own copy of the map.
     */
    private PlaylistMetadata(Map<String, String> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The tags that were found, under their jalvilix* keys.
     */
    public JSONObject extract() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a setter given null leaves that tag
        // out of the result.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static class Builder {
        /**
         * A LinkedHashMap, so calling a setter again replaces the value but keeps the key in its
         * first position.
         */
        private final Map<String, String> values = new LinkedHashMap<>();

        /**
         * Every setter returns the builder for chaining. A later call for the same tag overwrites
         * the earlier value.
         */
        public Builder streamCue(String value) {
            values.put("jalvilixStreamCue", value);
            return this;
        }

        public Builder streamCueSec(String value) {
            values.put("jalvilixStreamCueSec", value);
            return this;
        }

        public Builder streamInfo(String value) {
            values.put("jalvilixStreamInfo", value);
            return this;
        }

        public Builder segmentInfo(String value) {
            values.put("jalvilixSegmentInfo", value);
            return this;
        }

        public Builder streamId(String value) {
            values.put("jalvilixStreamId", value);
            return this;
        }

        public Builder timedMetadata(String value) {
            values.put("jalvilixTimedMetadata", value);
            return this;
        }

        public Builder cdnProvider(String value) {
            values.put("jalvilixCDNProvider", value);
            return this;
        }

        public Builder sessionId(String value) {
            values.put("jalvilixSessionID", value);
            return this;
        }

        public PlaylistMetadata build() {
            // Copies the map, so using the builder after build doesn't change instances already
            // built.
            return new PlaylistMetadata(new LinkedHashMap<>(values));
        }
    }
}
