package com.jalvilix.androidsdk.player.stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a StreamController reports as the playhead moves through a stream with stitched ads. Times
 * are in seconds; "content" times leave the ads out, "stream" times count them.
 */
public interface StreamCallbacks {
    /**
     * firstContentPlayhead is in content seconds. dashData is the parsed stream's data.
     */
    void onStreamStarted(double firstContentPlayhead, JSONObject dashData);

    void onVastAdStarted(JSONObject vastJson, int index, int maxIndex, double pts, double dur, String type,
                         double[] durations, int realAdIndex, double realDuration);

    void onAdPodStarted(int adPodIndex, int maxNumAds, double adPodDuration, double[] durations, String type,
                        double contentTs, JSONArray trackingJsonArray);

    void onAdStarted(int adIndex, double duration, JSONObject vastJson);

    void onAdEnded(int adIndex);

    void onAdPodEnded(JSONArray trackingAdBreakEnd);

    void onChapterStarted(int index, double duration, double startTime);

    void onChapterEnded(int index, boolean isGraceful);

    /**
     * fromBlock and toBlock are chapter numbers.
     */
    void onSeekNeeded(double seekTimeSec, int fromBlock, int toBlock);

    void onAdList(double[] starts, double[] adList);

    /**
     * StreamController passes -1 for both caption fields. skipTimeSec is -1 outside a skippable
     * ad, and adPodPlayhead is -1 outside a pod.
     */
    void onPlayhead(double playhead, double timelineDur, double originalPlayhead, int c608Field, int c708Field,
                    double skipTimeSec, double adPodPlayhead);
}
