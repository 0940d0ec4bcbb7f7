package com.jalvilix.androidsdk.util;

import android.net.Uri;

import com.jalvilix.androidsdk.analytics.SdkInfo;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Small helpers: request tracing, random ids and impression ping URLs.
 */
public class UtilityFunctions {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final String deviceUUID = UUID.randomUUID().toString();
    // One trace id for all the requests of this process.
    private static final String traceId = getRandomString(16);

    /**
     * Adds the trace id as the "trace" query parameter, once; null and empty URLs are given back
     * as they are.
     */
    public static String addTrace(String url) {
        if (url == null || url.isEmpty() || url.contains("trace=")) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "trace=" + traceId;
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The impression ping of the ad at the given index of a video's ad session.
     */
    public static String generateImpressionPingUrl(String videoIndex, String session, String index) {
        return Uri.parse(SdkInfo.PIXEL_URL).buildUpon()
                .appendQueryParameter("event", "impression")
                .appendQueryParameter("video", videoIndex)
                .appendQueryParameter("session", session)
                .appendQueryParameter("index", index)
                .build().toString();
    }

    /**
     * This installation's id for the lifetime of the process.
     */
    public static String getUUID() {
        return deviceUUID;
    }
}
