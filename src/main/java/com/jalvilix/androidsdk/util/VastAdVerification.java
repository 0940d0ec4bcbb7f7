/*
 * Keeps one verification entry from an ad and reads vendor, params, tracking and JavaScript
 * resources from it on first request, caching what it finds. Resource lookup matches an API
 * framework name and returns an empty object rather than null, so URL building fails with
 * MalformedURLException when nothing matches.
 */
package com.jalvilix.androidsdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an incoming Vast Ad Verification JSON object from the server and gives lazy access to its fields.
 */
public class VastAdVerification {
    private JSONObject verificationJson;
    private JSONArray jsResources;
    private JSONArray tracking;
    private String vendor;
    private String params;

    public VastAdVerification (JSONObject verifications) throws JSONException{
        this.verificationJson = verifications;
    }

    public JSONObject getVastAdVerification() {
        return this.verificationJson;
    }

    public String getVendor() {
        // optString defaults to "", so after the first call with JSON present the cached vendor is
        // never null.
        if (vendor == null && this.verificationJson != null) {
            vendor = this.verificationJson.optString("vendor", "");
        }
        return vendor;
    }

    public JSONArray getTracking() {
        if (tracking == null && this.verificationJson != null) {
            // optJSONArray returns null for a missing key, so the lookup repeats on each call
            // until a value is found.
            tracking = this.verificationJson.optJSONArray("tracking");
        }

        return tracking;
    }

    public JSONArray getJsResources() {
        if (jsResources == null && this.verificationJson != null) {
            jsResources = this.verificationJson.optJSONArray("js_resource");
        }

        return jsResources;
    }

    public JSONObject getJSResource(String framework) {
        if (getJsResources() != null) {
            // Reads the jsResources field, which the getJsResources call just above fills, so that
            // call must come first.
            for (int i = 0; i < jsResources.length(); i++) {
                JSONObject jsResource = jsResources.optJSONObject(i);
                String resourceFramework = jsResource.optString("api_framework","");
                // The first resource whose api_framework matches, ignoring case, is returned.
                if (resourceFramework.equalsIgnoreCase(framework)) {
                    return jsResource;
                }
            }
        }

        return new JSONObject();
    }

    public URL getURLForJSResource(String framework) throws MalformedURLException {
        JSONObject jsResource = getJSResource(framework);
        // With no match or no url, new URL("") throws MalformedURLException.
        return new URL(jsResource.optString("url", ""));
    }

    public String getParams() {
        if ( params == null && this.verificationJson != null) {
            // Cached like vendor, with "" when params is absent.
            params = this.verificationJson.optString("params", "");
        }
        return params;
    }

}
