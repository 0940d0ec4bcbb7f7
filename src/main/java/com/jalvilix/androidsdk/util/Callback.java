package com.jalvilix.androidsdk.util;

/**
 * Receives the text of an asynchronous fetch; null when the fetch failed.
 */
public interface Callback {
    void call(String text);
}
