/*
 * Tracks the playhead through the pods of a ParsedStream and turns each change of position into
 * StreamCallbacks events. updatePlayhead drives it. The first call reports the stream start and
 * the ad list and applies startOffsetSec. Every call then finds the pod, ad or chapter holding the
 * playhead; if any of them changed, it closes the old block and opens the new one, then reports
 * the playhead. seekSeconds sends a seek through onSeekNeeded. When it has to stop at an unwatched
 * pod, it parks the real target in pendingSeekSec, and leaveBlock re-issues that seek once the pod
 * is left.
 */
package com.jalvilix.androidsdk.player.stream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the playhead through a parsed stream and reports its ad pods, ads and content chapters
 * through the callbacks. The player gives it stream time; content time leaves the ads out. A pod
 * counts as watched once it starts; a seek past unwatched pods plays the last of them first and
 * then goes on to the seek target.
 */
public class StreamController {
    /**
     * enterBlock sets Pod.watched on these pods, so the watched marks live in the parsed stream
     * itself.
     */
    private final StreamParser.ParsedStream stream;
    private final StreamCallbacks callbacks;

    /**
     * Content time (seconds) to start at, applied once when playback starts; -1 for none.
     */
    public double startOffsetSec = -1;

    /**
     * Set by the first updatePlayhead, so the start events and startOffsetSec run once.
     */
    private boolean started = false;
    /**
     * The last stream time passed to updatePlayhead. seekSeconds measures its unwatched-pod window
     * from here.
     */
    private double playheadSec = 0;
    /**
     * -1 means none. currentAd only counts while currentPod >= 0, and currentChapter stays -1
     * inside a pod.
     */
    private int currentPod = -1;
    private int currentAd = -1;
    private int currentChapter = -1;
    /**
     * Content time to seek to once a pod forced by seekSeconds has been left. -1 when nothing is
     * parked.
     */
    private double pendingSeekSec = -1;
    /**
     * Set by seekSeconds and cleared by the next leaveBlock. A chapter left because of a seek
     * therefore reports isGraceful false.
     */
    private boolean seeking = false;

    public StreamController(StreamParser.ParsedStream stream, StreamCallbacks callbacks) {
        this.stream = stream;
        this.callbacks = callbacks;
    }

    /**
     * Moves the playhead to the given stream time (seconds).
     */
    public synchronized void updatePlayhead(double streamSec) {
        playheadSec = streamSec;
        if (!started) {
            started = true;
            callbacks.onStreamStarted(toContentTime(streamSec), stream.data);
            publishAdList();
            // Cleared before seeking so it can't be applied twice. Values of 0 or below are never
            // applied.
            if (startOffsetSec > 0) {
                double offset = startOffsetSec;
                startOffsetSec = -1;
                seekSeconds(offset);
            }
        }

        // Example: pods at 0 (30 s) and 600 (60 s). streamSec 15 gives pod 0 and chapter -1; 100
        // gives pod -1 and chapter 0; 700 gives chapter 1.
        int pod = podAt(streamSec);
        int ad = pod >= 0 ? adAt(stream.pods.get(pod), streamSec) : -1;
        int chapter = pod >= 0 ? -1 : chapterAt(streamSec);
        if (pod != currentPod || ad != currentAd || chapter != currentChapter) {
            // leaveBlock must run before enterBlock because it reads the old current fields.
            // Moving to the next ad of the same pod also counts as a change.
            leaveBlock(pod);
            enterBlock(pod, ad, chapter, streamSec);
        }

        double skipTimeSec = -1;
        double podPlayhead = -1;
        if (currentPod >= 0) {
            StreamParser.Pod p = stream.pods.get(currentPod);
            podPlayhead = streamSec - p.start;
            StreamParser.Ad a = p.ads.get(currentAd);
            if (a.json.optBoolean("isSkippable", false)) {
                // Seconds until the ad can be skipped, floored at 0: a skipOffset of 5 at 2 s into
                // the ad gives 3. Ads not marked skippable report -1.
                skipTimeSec = Math.max(0, a.json.optDouble("skipOffset", 0) - (streamSec - a.start));
            }
        }
        // The two caption fields are passed as -1 here.
        callbacks.onPlayhead(toContentTime(streamSec), getContentDuration(), streamSec, -1, -1, skipTimeSec, podPlayhead);
    }

    /**
     * Seeks to a content time (seconds).
     */
    public synchronized void seekSeconds(double contentSec) {
        // from and to are the chapter numbers of the current and target positions, both worked out
        // before any redirect to a pod.
        double target = toStreamTime(contentSec);
        int from = chapterAt(playheadSec);
        int to = chapterAt(target);

        StreamParser.Pod unwatched = null;
        // Keeps the last pod in list order that is unwatched and starts in [playheadSec, target).
        // Only a forward seek can match.
        for (StreamParser.Pod pod : stream.pods) {
            if (!pod.watched && pod.start >= playheadSec && pod.start < target) {
                unwatched = pod;
            }
        }
        if (unwatched != null) {
            // The content target is parked and the player goes to the pod's start. leaveBlock
            // re-issues the seek when that pod ends.
            pendingSeekSec = contentSec;
            target = unwatched.start;
        }
        seeking = true;
        callbacks.onSeekNeeded(target, from, to);
    }

    /**
     * The stream time (seconds) at which the given content time plays.
     */
    public synchronized double toStreamTime(double contentSec) {
        // Adds the length of each pod that starts at or before the running total. Example: with a
        // 30 s preroll at 0 and a midroll at 630, content 100 gives 130, and the midroll is not
        // added.
        double streamSec = contentSec;
        for (StreamParser.Pod pod : stream.pods) {
            if (pod.start <= streamSec) streamSec += pod.duration;
        }
        return streamSec;
    }

    /**
     * The content duration (seconds), or 0 when the stream duration is unknown.
     */
    public double getContentDuration() {
        // A stream duration of 0 or below means unknown.
        if (stream.duration <= 0) return 0;
        double duration = stream.duration;
        for (StreamParser.Pod pod : stream.pods) duration -= pod.duration;
        return duration;
    }

    /**
     * True when the stream has the given id.
     */
    public boolean selectStream(String streamId) {
        return streamId != null && streamId.equals(stream.streamId);
    }

    private double toContentTime(double streamSec) {
        // Takes off whole pods that end by streamSec and the elapsed part of a pod that holds it.
        // Example: with a 30 s preroll, 20 maps to 0 and 100 maps to 70.
        double contentSec = streamSec;
        for (StreamParser.Pod pod : stream.pods) {
            if (pod.start + pod.duration <= streamSec) {
                contentSec -= pod.duration;
            } else if (pod.start <= streamSec) {
                contentSec -= streamSec - pod.start;
            }
        }
        return contentSec;
    }

    private int podAt(double streamSec) {
        for (StreamParser.Pod pod : stream.pods) {
            // Returns pod.index, which finish sets to the list position, so callers can pass it
            // straight to stream.pods.get.
            if (streamSec >= pod.start && streamSec < pod.start + pod.duration) return pod.index;
        }
        return -1;
    }

    private static int adAt(StreamParser.Pod pod, double streamSec) {
        int index = 0;
        for (int i = 0; i < pod.ads.size(); i++) {
            // Picks the last ad started by streamSec, and 0 for a time before the first ad.
            if (pod.ads.get(i).start <= streamSec) index = i;
        }
        return index;
    }

    /**
     * Chapters are the content blocks between pods, numbered from 0.
     */
    private int chapterAt(double streamSec) {
        int chapter = 0;
        for (StreamParser.Pod pod : stream.pods) {
            // A pod at start 0 opens the stream and doesn't split chapters. Each later pod that
            // has ended by streamSec adds one.
            if (pod.start + pod.duration <= streamSec && pod.start > 0) chapter++;
        }
        return chapter;
    }

    private void leaveBlock(int newPod) {
        if (currentPod >= 0) {
            StreamParser.Pod pod = stream.pods.get(currentPod);
            // onAdEnded fires on every change inside or out of a pod; onAdPodEnded fires only when
            // the pod itself is left.
            callbacks.onAdEnded(currentAd);
            if (newPod != currentPod) {
                callbacks.onAdPodEnded(pod.tracking);
                if (pendingSeekSec >= 0) {
                    double target = pendingSeekSec;
                    pendingSeekSec = -1;
                    // The pod just left is already marked watched, so the re-issued seek won't
                    // stop at it again.
                    seekSeconds(target);
                }
            }
        } else if (currentChapter >= 0) {
            callbacks.onChapterEnded(currentChapter, !seeking);
        }
        // Reset on every block change, so a seek's flag affects only the next block it leaves.
        seeking = false;
    }

    private void enterBlock(int pod, int ad, int chapter, double streamSec) {
        // Computed before the current fields are overwritten.
        boolean newPod = pod != currentPod;
        currentPod = pod;
        currentAd = ad;
        currentChapter = chapter;

        if (pod >= 0) {
            StreamParser.Pod p = stream.pods.get(pod);
            double contentTs = toContentTime(p.start);
            double[] durations = p.durations();
            if (newPod) {
                // Marked on entry, so a later seek across this pod won't force a stop there.
                p.watched = true;
                callbacks.onAdPodStarted(p.index, p.ads.size(), p.duration, durations, p.type, contentTs, p.tracking);
            }
            StreamParser.Ad a = p.ads.get(ad);
            try {
                // adJson holds the VAST JSON as text. If it can't be parsed, onVastAdStarted is
                // skipped but onAdStarted still fires.
                JSONObject vast = new JSONObject(a.json.optString("adJson", "{}"));
                callbacks.onVastAdStarted(vast, ad, p.ads.size(), contentTs, p.duration, p.type, durations, ad, a.duration);
            } catch (JSONException ignored) {
            }
            callbacks.onAdStarted(ad, a.duration, a.json);
        } else {
            // start is the end of the last pod finished by streamSec, and end is the nearest later
            // pod start or else the stream duration. Example: pods 0–30 and 630–690 with duration
            // 1000, at 100: 30 to 630, a 600 s chapter at content 0.
            double start = 0;
            double end = stream.duration;
            for (StreamParser.Pod p : stream.pods) {
                if (p.start + p.duration <= streamSec) start = p.start + p.duration;
                else if (p.start > streamSec && (end <= 0 || p.start < end)) end = p.start;
            }
            // When no end is known past start, the chapter duration is 0.
            callbacks.onChapterStarted(chapter, end > start ? end - start : 0, toContentTime(start));
        }
    }

    private void publishAdList() {
        double contentDuration = getContentDuration();
        double[] starts = new double[stream.pods.size()];
        double[] percents = new double[stream.pods.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = toContentTime(stream.pods.get(i).start);
            // Example: pods at stream 0 and 630 with 910 s of content give starts 0 and 600 and
            // percents 0 and about 65.9.
            percents[i] = contentDuration > 0 ? starts[i] * 100 / contentDuration : 0;
        }
        callbacks.onAdList(starts, percents);
    }
}
