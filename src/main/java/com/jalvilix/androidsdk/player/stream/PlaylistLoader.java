package com.jalvilix.androidsdk.player.stream;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The URLs to try for a stream: the primary one, then the fallbacks in order. For an HLS master
 * playlist these are its variant playlists, in the order the master lists them; any other content
 * gives only its own URL.
 */
public class PlaylistLoader {
    private String primaryUrl;
    private final List<String> fallbackUrls = new ArrayList<>();
    private int nextFallback = 0;

    public void configure(String url, String content) {
        primaryUrl = url;
        fallbackUrls.clear();
        nextFallback = 0;
        // Content that is not an HLS playlist leaves the given URL as the only one, with no
        // fallbacks.
        if (content == null || !content.startsWith("#EXTM3U")) return;

        List<String> variants = new ArrayList<>();
        boolean variantNext = false;
        // A variant is the first non-blank, non-comment line after an #EXT-X-STREAM-INF tag. Other
        // tags between the two are skipped.
        for (String line : content.split("\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (variantNext && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(resolve(url, line));
                variantNext = false;
            }
        }

        // A media playlist has no variants, so the given URL stays primary.
        if (!variants.isEmpty()) {
            primaryUrl = variants.get(0);
            fallbackUrls.addAll(variants.subList(1, variants.size()));
        }
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    /**
     * The next fallback, or null when none is left.
     */
    public String getFallbackUrl() {
        // Each fallback is handed out once. configure starts the sequence over.
        return hasMoreFallbacks() ? fallbackUrls.get(nextFallback++) : null;
    }

    public boolean hasMoreFallbacks() {
        return nextFallback < fallbackUrls.size();
    }

    private static String resolve(String base, String ref) {
        try {
            return new URL(new URL(base), ref).toString();
        } catch (MalformedURLException e) {
            // A reference that cannot be resolved is kept as written.
            return ref;
        }
    }
}
