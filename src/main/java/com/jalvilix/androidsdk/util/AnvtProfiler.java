package com.jalvilix.androidsdk.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long a named step takes (from startMethodTracking to stopMethodTracking) and logs
 * it.
 */
public class AnvtProfiler {
    private static final String TAG = "AnvtProfiler";
    private static final Map<String, Long> startTimes = new HashMap<>();

    public static synchronized void startMethodTracking(String name) {
        startTimes.put(name, SystemClock.elapsedRealtime());
    }

    /**
     * Logs and gives back the milliseconds since the step started; -1 when it wasn't started.
     */
    public static synchronized long stopMethodTracking(String name) {
        Long start = startTimes.remove(name);
        if (start == null) {
            return -1;
        }
        long elapsed = SystemClock.elapsedRealtime() - start;
        AnvtLog.d(TAG, name + " took " + elapsed + " ms");
        return elapsed;
    }
}
