/*
 * Builds JSON error reports for logging. The base constructor stamps the config's anvack when a
 * config exists, along with the time, device id, SDK string and the current static asset id. The
 * other constructors add a "log" message and an "http" object holding a code, host and duration in
 * seconds. Every put goes through a putSafe that swallows exceptions, so a field that fails is
 * simply missing.
 */
package com.jalvilix.androidsdk.util;

import android.net.Uri;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class JalvilixErrorData extends JSONObject {
    /**
     * Shared by all reports and read at construction, so it must be set before a report is
     * created; JalvilixErrorLogger.release resets it to "NA".
     */
    public static String assetId = "NA";

    public JalvilixErrorData() {
        JalvilixConfig config = JalvilixConfig.getInstance();
        if (config != null) {
            putSafe("anvack", config.anvack);
        }
        putSafe("ts", System.currentTimeMillis());
        putSafe("did", UtilityFunctions.getUUID());
        putSafe("sdk", "android-" + JalvilixSDK.getSDKVersion());
        setAssetId(assetId);
    }

    public JalvilixErrorData(LoadEventInfo li, IOException e) {
        this();

        // Checks run in order: a timeout cause first, then e itself as an
        // InvalidResponseCodeException, then the cause as one, then an HttpRetryException cause.
        // For example, e with responseCode 404 gives "404", and anything unmatched gives "NA".
        String error = errorCodeOf(e);
        setLog(e.getMessage());
        setHttp(error, li.uri, li.loadDurationMs);
    }

    public JalvilixErrorData(String url, IOException e) {
        this();

        String error = errorCodeOf(e);
        setLog(e.getMessage());
        Uri uri = null;

        try {
            uri = Uri.parse(url);
        } catch (Throwable t) { }

        setHttp(error, uri, 0);
    }

    private static String errorCodeOf(IOException e) {
        Throwable cause = e.getCause();
        String errorCode;
        if (cause instanceof SocketTimeoutException)
            errorCode = "timeout";
        else if (e instanceof HttpDataSource.InvalidResponseCodeException)
            errorCode = String.valueOf(((HttpDataSource.InvalidResponseCodeException) e).responseCode);
        else if (cause instanceof HttpDataSource.InvalidResponseCodeException)
            errorCode = String.valueOf(((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
        else if (cause instanceof HttpRetryException)
            errorCode = String.valueOf(((HttpRetryException) cause).responseCode());
        else
            errorCode = "NA";
        return errorCode;
    }

    public JalvilixErrorData(int code, String url, String errorMessage) {
        this();

        setLog(errorMessage);
        setHttp(String.valueOf(code), Uri.parse(url), 0);
    }

    public JalvilixErrorData(Exception e) {
        this();

        setLog(e.getMessage());
        setHttpFromCause(e);
    }

    /**
     * Only a chain of e to ExoPlaybackException to HttpDataSourceException adds an http object,
     * with code "NA" and the request's URI. Any other chain leaves "http" unset.
     */
    private void setHttpFromCause(Exception e) {
        try {
            Throwable cause = e.getCause();
            if (cause instanceof ExoPlaybackException) {
                cause = cause.getCause();
                if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    setHttp("NA",
                            ((HttpDataSource.HttpDataSourceException)cause).dataSpec.uri,
                            0);
                }
            }
        } catch (Throwable t) { }
    }

    public void setAssetId(String id) {
        putSafe("asset", id);
    }

    public void setLog(String log) {
        putSafe("log", log);
    }

    /**
     * Each call replaces any earlier "http" value.
     */
    public void setHttp(String code, Uri uri, long duration) {
        JalvilixErrorDataHttp errorDataHttp = new JalvilixErrorDataHttp(code, uri, duration);
        putSafe("http", errorDataHttp);
    }

    private void putSafe(String key, Object value) {
        try {
            put(key, value);
        } catch (Exception e) {

        }
    }

    /**
     * The host always goes into "domain". The full URL is added only when it contains one of the
     * two listed host suffixes.
     */
    private static class JalvilixErrorDataHttp extends JSONObject {
        JalvilixErrorDataHttp(String code, Uri uri, long duration) {
            putSafe("code", code);
            if (uri != null) {
                putSafe("domain", uri.getHost());

                String urlAll = uri.toString();
                if (urlAll.contains(".lura.app") || urlAll.contains(".lura.live"))
                    putSafe("url", urlAll);
            }
            // Milliseconds become seconds as a BigDecimal, so 1500 is written as 1.5 and 0 as 0.0.
            putSafe("duration", BigDecimal.valueOf(duration / 1000d));
        }
        
        private void putSafe(String key, Object value) {
            try {
                put(key, value);
            } catch (Exception e) {

            }
        }
    }
}
