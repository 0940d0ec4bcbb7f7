/*
 * Turns a JSON object of stream timed metadata into a smaller event object by decoding each
 * recognised entry. Entry payloads are comma-separated key=value lines that parseParams splits
 * into a map. Plain cues are only Base64-decoded. Secured cues are AES-decrypted and then
 * Base64-decoded, with a key taken either from KeyResolver's JSON result or from keyref decrypted
 * under AES_KEY. Several source keys write the same output key, so when more than one is present
 * the later write replaces the earlier. Failures are logged or printed and the entry is left out
 * instead of being thrown.
 */
package com.jalvilix.androidsdk.util;

import android.util.Base64;

import com.jalvilix.androidsdk.analytics.conviva.KeyResolver;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ANVUtilityFunctions {
    private static final String LOG_TAG = "ANVUtilityFunctions";

    private static final String STREAM_CUE_KEY = "jalvilixStreamCue";
    private static final String STREAM_INFO_KEY = "jalvilixStreamInfo";
    private static final String STREAM_ID_KEY = "jalvilixStreamId";
    private static final String METADATA_MS1_V1_KEY = "urn:jalvilix:ms1:20160719";
    private static final String METADATA_MS1_V2_KEY = "urn:jalvilix:ms1:20160720";
    private static final String METADATA_MS2_KEY = "urn:jalvilix:ms2:20160719";
    private static final String TIMED_METADATA_KEY = "jalvilixTimedMetadata";
    private static final String STREAM_CUE_SEC_KEY = "jalvilixStreamCueSec";

    /**
     * Always returns a non-null object; a null input gives an empty one. Entries are checked in a
     * fixed order, and that order decides which value survives under a shared output key.
     */
    public static JSONObject parseANVMetadata(JSONObject timedMetadata) {
        JSONObject event = new JSONObject();
        if (timedMetadata == null) {
            AnvtLog.e(LOG_TAG, "Parse parseANVMetadata failed due to broken line data.");
            return event;
        }

        // optString gives "" for an unusable value; parseANVStreamCue then finds no ctx and
        // returns null, so nothing is stored.
        if (timedMetadata.has(STREAM_CUE_KEY)) {
            String sc = parseANVStreamCue(timedMetadata.optString(STREAM_CUE_KEY));
            if (sc != null && !sc.isEmpty()) {
                try {
                    event.put(STREAM_CUE_KEY, sc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The secured cue is stored under the plain stream cue key, so it replaces the cue from
        // the block above when both succeed.
        if (timedMetadata.has(STREAM_CUE_SEC_KEY)) {
            String sc = parseANVStreamCueSec(timedMetadata.optString(STREAM_CUE_SEC_KEY));
            if (sc != null && !sc.isEmpty()) {
                try {
                    event.put(STREAM_CUE_KEY, sc);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (timedMetadata.has(STREAM_INFO_KEY)) {
            try {
                HashMap<String, String> infoParams = parseParams(timedMetadata.getString(STREAM_INFO_KEY));
                // Only the "type" parameter of the info line is kept.
                event.put(STREAM_INFO_KEY, infoParams.get("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timedMetadata.has(STREAM_ID_KEY)) {
            try {
                event.put(STREAM_ID_KEY, timedMetadata.getString(STREAM_ID_KEY));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timedMetadata.has(METADATA_MS1_V1_KEY)) {
            try {
                // the cue is Base64-encoded twice
                byte[] cueData = timedMetadata.getString(METADATA_MS1_V1_KEY).getBytes();
                // Each pass turns Base64 text into bytes, and the second pass reads the first
                // pass's output as Base64 text again.
                cueData = Base64.decode(cueData, Base64.DEFAULT);
                cueData = Base64.decode(cueData, Base64.DEFAULT);

                event.put(STREAM_CUE_KEY, new String(cueData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timedMetadata.has(METADATA_MS1_V2_KEY)) {
            try {
                // Uses the two-stage decrypt in parseANVStreamCueSec2 and writes to the same cue
                // key as the blocks above.
                event.put(STREAM_CUE_KEY, parseANVStreamCueSec2(timedMetadata.getString(METADATA_MS1_V2_KEY)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timedMetadata.has(METADATA_MS2_KEY)) {
            try {
                byte[] cueData = timedMetadata.getString(METADATA_MS2_KEY).getBytes();
                // Decoded once, the payload is another key=value line whose "type" replaces any
                // stream info value set earlier.
                cueData = Base64.decode(cueData, Base64.DEFAULT);

                HashMap<String, String> infoParams = parseParams(new String(cueData));
                event.put(STREAM_INFO_KEY, infoParams.get("type"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timedMetadata.has(TIMED_METADATA_KEY)) {
            try {
                byte[] cueData = timedMetadata.getString(TIMED_METADATA_KEY).getBytes();
                cueData = Base64.decode(cueData, Base64.DEFAULT);

                // Unlike the other entries, the decoded text is stored as-is without further
                // parsing.
                event.put(TIMED_METADATA_KEY, new String(cueData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return event;
    }

    /**
     * Fixed key used only by parseANVStreamCueSec2 to decrypt the per-cue key carried in keyref.
     */
    private static final byte[] AES_KEY = "REPLACE_WITH_KEY".getBytes();

    /**
     * Expects ctx=vast plus keyref and data, both Base64. The keyref bytes are decrypted with
     * AES_KEY to give the data key, data is decrypted with that key, and the plaintext is
     * Base64-decoded once more. Any failure returns null, including a null from aesDecryptEcb,
     * because SecretKeySpec rejects a null key by throwing.
     */
    public static String parseANVStreamCueSec2(String payload) {
        HashMap<String, String> params = parseParams(payload);

        // The ctx check ignores case, so "ctx=VAST" passes while a missing ctx or any other value
        // stops parsing.
        if (!params.containsKey("ctx") || !params.get("ctx").equalsIgnoreCase("vast")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing ctx information.");
            return null;
        }

        if (!params.containsKey("keyref")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing key reference information.");
            return null;
        }

        if (!params.containsKey("data")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing data information.");
            return null;
        }

        String keyref = params.get("keyref");
        String data = params.get("data");

        if (keyref == null || data == null) {
            return null;
        }

        try {
            byte[] key = Base64.decode(keyref, Base64.DEFAULT);
            byte[] dataBuffer = Base64.decode(data, Base64.DEFAULT);
            byte[] resolvedKeyBuffer = aesDecryptEcb(AES_KEY, key);
            byte[] beacon = aesDecryptEcb(resolvedKeyBuffer, dataBuffer);
            beacon = Base64.decode(beacon, Base64.DEFAULT);
            return new String(beacon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With NoPadding the ciphertext must be a whole number of 16-byte blocks and the key 16, 24 or
     * 32 bytes long. Otherwise init or doFinal throws and null is returned. The output keeps any
     * trailing bytes the sender added to fill the last block.
     */
    private static byte[] aesDecryptEcb(byte[] key, byte[] encrypted) {
        try {
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, k);
            return c.doFinal(encrypted);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Expects a line such as ctx=vast,json=<Base64> and returns the decoded text, or null after
     * logging which part was missing.
     */
    public static String parseANVStreamCue(String line) {
        if (line == null) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCue failed due to broken line data.");
            return null;
        }

        HashMap<String, String> params = parseParams(line);

        if (!params.containsKey("ctx") || !params.get("ctx").equalsIgnoreCase("vast")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCue failed due to missing ctx information.");
            return null;
        }


        if (!params.containsKey("json")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCue failed due to missing vast data.");
            return null;

        }

        String vastraw = params.get("json");
        if (vastraw == null || vastraw.isEmpty()) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCue failed due to empty vast data.");
            return null;
        }

        // The json value is Base64-decoded once; the result is read with the platform's default
        // charset.
        byte[] cueData = vastraw.getBytes();
        cueData = Base64.decode(cueData, Base64.DEFAULT);

        if (cueData == null) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCue failed due to failed decoding.");
            return null;
        }

        return new String(cueData);
    }

    /**
     * The line must not be null, because parseParams calls split on it. The key is not carried in
     * the line: KeyResolver.resolve(keyref) must return JSON object text with a non-empty "key"
     * field, and that Base64 key decrypts data through aesDecryptBase64.
     */
    public static String parseANVStreamCueSec(String line) {
        HashMap<String, String> params = parseParams(line);

        if (!params.containsKey("ctx") || !params.get("ctx").equalsIgnoreCase("vast")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing ctx information.");
            return null;
        }


        if (!params.containsKey("keyref")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing key reference information.");
            return null;
        }

        if (!params.containsKey("data")) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing data information.");
            return null;
        }

        String keyref = params.get("keyref");
        String data = params.get("data");
        String keyresolver = KeyResolver.resolve(keyref);
        if (keyresolver == null || keyresolver.isEmpty()) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to empty key data.");
            return null;
        }

        try {
            JSONObject jsonKey = new JSONObject(keyresolver);
            // optString returns "" for a missing field, so the isEmpty check also covers absence.
            String key = jsonKey.optString("key");

            if (key == null || key.isEmpty()) {
                AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to missing key information.");
                return null;
            }
            return aesDecryptBase64(key, data);
        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Parse ANVStreamCueSec failed due to invalid key data.");
            return null;

        }
    }

    // Only checks that "vast_meta_url" is present; its value is not used.
    public static void parseVastMetadata(String timedMetadata) {
        if (timedMetadata == null) {
            AnvtLog.e(LOG_TAG, "Parse VastMetadata failed due to broken line data.");
            return;
        }
        JSONObject jsonTMD;

        try {
            // Parse errors, including a missing field, are only printed, and the caller gets no
            // signal.
            jsonTMD = new JSONObject(timedMetadata);
            jsonTMD.getString("vast_meta_url");

        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Both arguments are Base64 text. The decrypted bytes are themselves Base64 and are decoded
     * once more before becoming a String. Crypto errors and bad Base64, which throws
     * IllegalArgumentException, both end in null.
     */
    private static String aesDecryptBase64(String base64Key, String base64Data) {
        try {
            byte[] aeskey = Base64.decode(base64Key.getBytes(), Base64.DEFAULT);
            byte[] encdata = Base64.decode(base64Data.getBytes(), Base64.DEFAULT);
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aeskey, "AES"));
            byte[] messageOut = c.doFinal(encdata);
            messageOut = Base64.decode(messageOut, Base64.DEFAULT);
            return new String(messageOut);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Splits on commas, then on "=". Later duplicate keys overwrite earlier ones, and keys and
     * values are not trimmed, so "ctx=vast, data=x" stores the key " data".
     */
    private static HashMap<String, String> parseParams(String m3u8EXTLine) {
        HashMap<String, String> params = new HashMap<>();
        String[] parts = m3u8EXTLine.split(",");
        for (String p : parts) {
            // String.split drops trailing empty strings, so "k=v==" yields ["k","v"] and the
            // padding is lost. "k=a=b" yields three parts and is logged and skipped.
            String[] kv = p.split("=");
            if (kv.length == 2) {
                params.put(kv[0], kv[1]);
            } else {
                AnvtLog.e(LOG_TAG, "Unable to extract data from m3u8 line: " + m3u8EXTLine);
            }
        }
        return params;
    }
}
