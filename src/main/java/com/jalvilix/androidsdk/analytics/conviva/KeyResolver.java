package com.jalvilix.androidsdk.analytics.conviva;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;

import java.util.HashMap;

/**
 * Resolves the key reference of an encrypted stream cue: the reference is the URL of a key
 * document, JSON with the Base64 AES key under "key". A document once fetched is kept.
 */
public class KeyResolver {

    private static final int TIMEOUT_MS = 10 * 1000;
    /**
     * One document per key reference for the life of the process; read and written only under the
     * class lock.
     */
    private static final HashMap<String, String> keys = new HashMap<>();

    /**
     * Returns the key document, or null when it can't be fetched.
     */
    public static synchronized String resolve(String keyref) {
        String key = keys.get(keyref);
        if (key == null) {
            // Blocks up to TIMEOUT_MS while holding the class lock, so other callers wait
            // meanwhile.
            key = JalvilixAsyncUtil.asyncWget(keyref, TIMEOUT_MS);
            // A null or empty answer is returned but not kept, so the next call fetches again.
            if (key != null && !key.isEmpty()) {
                keys.put(keyref, key);
            }
        }
        return key;
    }
}
