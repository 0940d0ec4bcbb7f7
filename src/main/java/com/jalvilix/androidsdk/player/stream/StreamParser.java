/*
 * Builds a ParsedStream of pods, ads, cues, duration and id from one of three sources, then
 * numbers the pods and fills in missing types in finish. parseJson takes each break's start from
 * the JSON and lays its ads end to end. parseString walks the playlist and sums #EXTINF durations
 * to get the stream time of each tag. Each run of ad segments becomes a pod, split into ads at the
 * cue times. parsePlayable makes one pod holding one ad at time 0.
 */
package com.jalvilix.androidsdk.player.stream;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ad breaks of a stream with stitched ads, from one of three sources:
 * <ul>
 * <li>a master JSON: {"duration", "stream_id", "tracking": [...], "breaks": [{"start" (stream
 * seconds), "type", "tracking": [breakStart/breakEnd], "ads": [{"duration", "adJson", "isSkippable",
 * "skipOffset", "tracking": [...]}]}]};</li>
 * <li>an HLS media playlist whose #JALVILIX-STREAM-INFO tags switch between "ad" and "master"
 * segments and whose #JALVILIX-STREAM-CUE tags start each ad with its VAST JSON;</li>
 * <li>an ad Playable, which is one ad from start to end.</li>
 * </ul>
 */
public class StreamParser {
    private static final String TAG = "StreamParser";

    /**
     * One ad of a pod. json holds "adJson" (the VAST JSON as a string), "type", "tracking",
     * "isSkippable" and "skipOffset" (seconds).
     */
    public static class Ad {
        /**
         * In stream seconds, like the pod's start.
         */
        public double start;
        public double duration;
        public JSONObject json;
    }

    /**
     * A pod: consecutive ads at one stream position.
     */
    public static class Pod {
        /**
         * Matches the position in ParsedStream.pods once finish has run; StreamController passes
         * it to get().
         */
        public int index;
        public double start;
        public double duration;
        public String type;
        /**
         * An empty default, so a pod whose source had no tracking passes an empty array rather
         * than null.
         */
        public JSONArray tracking = new JSONArray();
        public final List<Ad> ads = new ArrayList<>();
        /**
         * Set by StreamController when the playhead enters the pod; the parsers leave it false.
         */
        public boolean watched = false;

        public double[] durations() {
            double[] durations = new double[ads.size()];
            for (int i = 0; i < durations.length; i++) durations[i] = ads.get(i).duration;
            return durations;
        }
    }

    public static class ParsedStream {
        public final List<Pod> pods = new ArrayList<>();
        /**
         * Filled by the parsers. getCues returns this list itself, not a copy.
         */
        final List<JSONObject> cues = new ArrayList<>();
        /**
         * The stream duration in seconds, ads included; 0 when unknown.
         */
        public double duration;
        /**
         * Only parseJson fills this; the other paths leave it an empty object.
         */
        public JSONObject data = new JSONObject();
        public String streamId = "";

        public List<JSONObject> getCues() {
            return cues;
        }
    }

    public ParsedStream parseJson(JSONObject json) throws JSONException {
        ParsedStream stream = new ParsedStream();
        stream.data = json;
        stream.duration = json.optDouble("duration", 0);
        stream.streamId = json.optString("stream_id", "");

        // breaks, ads, each break start and each ad duration are required, and a missing one
        // throws JSONException. Everything else falls back to a default.
        JSONArray breaks = json.getJSONArray("breaks");
        for (int i = 0; i < breaks.length(); i++) {
            JSONObject b = breaks.getJSONObject(i);
            Pod pod = new Pod();
            pod.start = b.getDouble("start");
            // A null type lets finish name the pod from its position.
            pod.type = b.optString("type", null);
            pod.tracking = b.optJSONArray("tracking") != null ? b.optJSONArray("tracking") : new JSONArray();

            // Ads run back to back from the pod start. Example: start 120 with ads of 15 and 30
            // gives ads at 120 and 135 and a 45 s pod.
            double t = pod.start;
            JSONArray ads = b.getJSONArray("ads");
            for (int j = 0; j < ads.length(); j++) {
                JSONObject adJson = ads.getJSONObject(j);
                Ad ad = new Ad();
                ad.start = t;
                ad.duration = adJson.getDouble("duration");
                ad.json = adJson;
                t += ad.duration;
                pod.ads.add(ad);
                // A missing adJson becomes an empty cue. An adJson that isn't a JSON object makes
                // parseJson throw.
                stream.cues.add(new JSONObject(adJson.optString("adJson", "{}")));
            }
            pod.duration = t - pod.start;
            stream.pods.add(pod);
        }
        finish(stream);
        return stream;
    }

    public ParsedStream parseString(String manifest) {
        ParsedStream stream = new ParsedStream();
        // A null manifest gives an empty stream with duration 0.
        if (manifest == null) return stream;

        List<double[]> adRanges = new ArrayList<>();
        List<Double> cueTimes = new ArrayList<>();
        // t is the stream time where the next segment starts. adStart is -1 while no ad run is
        // open.
        double t = 0;
        double adStart = -1;
        for (String line : manifest.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                // "#EXTINF:6.006,title" adds 6.006. An unreadable duration is logged and adds
                // nothing, so every later time comes out earlier.
                String value = line.substring(8);
                int comma = value.indexOf(',');
                try {
                    t += Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value);
                } catch (NumberFormatException e) {
                    AnvtLog.w(TAG, "Bad segment duration: " + line);
                }
            } else if (line.startsWith("#JALVILIX-STREAM-INFO")) {
                // A tag without type=ad closes an open ad run. A repeated tag for the state
                // already in force changes nothing.
                boolean ad = tagValue(line).contains("type=ad");
                if (ad && adStart < 0) {
                    adStart = t;
                } else if (!ad && adStart >= 0) {
                    adRanges.add(new double[]{adStart, t});
                    adStart = -1;
                }
            } else if (line.startsWith("#JALVILIX-STREAM-CUE:")) {
                // The cue takes time t, the start of the next segment. A parse failure or null
                // result is logged and drops the cue; because cues and cueTimes are added only
                // together, their indexes stay aligned.
                String cue = ANVUtilityFunctions.parseANVStreamCue(tagValue(line));
                try {
                    stream.cues.add(new JSONObject(cue));
                    cueTimes.add(t);
                } catch (JSONException | NullPointerException e) {
                    AnvtLog.w(TAG, "Unreadable stream cue: " + line);
                }
            } else if (line.startsWith("#JALVILIX-STREAM-ID:")) {
                stream.streamId = tagValue(line);
            }
        }
        // An ad run still open at the end closes at the playlist's end.
        if (adStart >= 0) adRanges.add(new double[]{adStart, t});
        stream.duration = t;

        for (double[] range : adRanges) {
            Pod pod = new Pod();
            pod.start = range[0];
            pod.duration = range[1] - range[0];
            // Cues at or after the range start and before its end belong to this pod, in playlist
            // order.
            for (int i = 0; i < cueTimes.size(); i++) {
                double cueTime = cueTimes.get(i);
                if (cueTime >= range[0] && cueTime < range[1]) {
                    pod.ads.add(adFromVast(stream.cues.get(i), cueTime));
                }
            }
            // A range with no cue still gets one empty ad, so every pod made here has an ad. This
            // filler is not added to cues.
            if (pod.ads.isEmpty()) {
                pod.ads.add(adFromVast(new JSONObject(), range[0]));
            }
            // Each ad lasts until the next ad's start or the range end. Example: range 300–345
            // with cues at 300 and 315 gives ads of 15 and 30.
            for (int i = 0; i < pod.ads.size(); i++) {
                Ad ad = pod.ads.get(i);
                double end = i + 1 < pod.ads.size() ? pod.ads.get(i + 1).start : range[1];
                ad.duration = end - ad.start;
            }
            stream.pods.add(pod);
        }
        finish(stream);
        return stream;
    }

    public ParsedStream parsePlayable(Playable playable) {
        ParsedStream stream = new ParsedStream();
        Pod pod = new Pod();
        JSONObject vast = playable.getVast() != null ? playable.getVast().getVastJson() : new JSONObject();
        Ad ad = adFromVast(vast, 0);
        // Negative ad durations become 0.
        ad.duration = Math.max(playable.getAdDurationInSeconds(), 0);
        pod.ads.add(ad);
        pod.duration = ad.duration;
        pod.type = vast.optString("type", null);
        stream.pods.add(pod);
        stream.duration = pod.duration;
        stream.cues.add(vast);
        finish(stream);
        return stream;
    }

    /**
     * Wraps a VAST JSON (the form VastAd reads) as a pod's ad entry.
     */
    private static Ad adFromVast(JSONObject vast, double start) {
        Ad ad = new Ad();
        ad.start = start;
        // The VAST object itself goes in only as its string form under adJson.
        ad.json = new JSONObject();
        try {
            JSONObject skip = vast.optJSONObject("skip");
            ad.json.put("adJson", vast.toString())
                    .put("type", vast.optString("type", null))
                    .put("tracking", vast.optJSONArray("tracking") != null ? vast.optJSONArray("tracking") : new JSONArray())
                    .put("isSkippable", skip != null && skip.optBoolean("isSkippable", false));
            // Writes skipOffset only for an absolute skip with a positive skipOffsetSec; a missing
            // isAbsolute counts as absolute. The value is integer-divided by 1000, so 5000 gives
            // 5. Without it StreamController reads an offset of 0.
            if (skip != null && skip.optBoolean("isAbsolute", true) && skip.optInt("skipOffsetSec", -1) > 0) {
                ad.json.put("skipOffset", skip.optInt("skipOffsetSec") / 1000);
            }
        } catch (JSONException ignored) {
        }
        return ad;
    }

    /**
     * Numbers the pods and names their type from their position: preroll at 0, postroll at the
     * end, midroll between.
     */
    private static void finish(ParsedStream stream) {
        // Pods are numbered in list order.
        for (int i = 0; i < stream.pods.size(); i++) {
            Pod pod = stream.pods.get(i);
            pod.index = i;
            if (pod.type == null) {
                // A start of 0 or below gives preroll. A pod reaching the known duration gives
                // postroll: with duration 1000, a pod at 970 lasting 30 is postroll. With duration
                // 0, no pod is postroll.
                if (pod.start <= 0) {
                    pod.type = "preroll";
                } else if (stream.duration > 0 && pod.start + pod.duration >= stream.duration) {
                    pod.type = "postroll";
                } else {
                    pod.type = "midroll";
                }
            }
            for (Ad ad : pod.ads) {
                try {
                    // adFromVast's put of a null type leaves no key, so those ads take the pod's
                    // type here. Ads with their own type keep it.
                    if (!ad.json.has("type")) ad.json.put("type", pod.type);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private static String tagValue(String line) {
        // Returns the trimmed text after the first colon, so "#JALVILIX-STREAM-ID: abc" gives
        // "abc". A line with no colon comes back whole.
        return line.substring(line.indexOf(':') + 1).trim();
    }
}
