/*
 * Turns one ad, given as a JSON object already holding VAST fields, into a set of values read
 * through getters, with all parsing done once in the constructor. The constructor reads the base
 * fields and the skip settings, then companions, verifications, a single icon and an interactive
 * creative, then files each tracking URL into maps, and last picks one media rendition to play.
 * Companion and verification entries stay as raw JSON inside small wrappers and are gathered back
 * into fresh JSON arrays on each getter call. A missing ad_id or tracking array, or a tracking
 * entry without type or url, throws out of the constructor; failures in icon lookup, progress
 * offsets, interactive files and media parsing are caught and only leave defaults.
 */
package com.jalvilix.androidsdk.util;

import com.jalvilix.androidsdk.util.vast.VastModels;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAd {
    private static final String TAG = "VastAd";
    private final JSONObject vastJson;
    private String adId;
    private String adTitle;
    private String adSystem;
    private String creativeId;
    private String adDescription;
    private String adParameters;
    /// A vast ad can specify that it is skippable.
    public boolean isSkippable = false;
    /**
     * Skip offset in whole seconds; stays -1 when the ad gives no usable positive offset.
     */
    public int skipOffsetSec = -1;
    /**
     * Held in milliseconds, converted from the seconds given in the JSON.
     */
    private int duration;
    private int bitrate;
    private int width;
    private int height;

    private String playUrl;
    private String format;
    private boolean isVpaid = false;
    final public boolean isClientSide;
    private String clickThroughUrl;
    private LinkedList<CompanionAd> companionAds;
    private LinkedList<VastAdVerification> adVerifications;
    /**
     * Keyed by lowercased event type, and only the "progress" type is ever added.
     */
    private HashMap<String, ArrayList<VastModels.TrackingEvent>> progressTrackers;
    /**
     * Same URLs as rawTrackers, but grouped under lowercased event types.
     */
    private HashMap<String, ArrayList<String>> trackers;
    private HashMap<String, ArrayList<String>> rawTrackers;
    private JSONArray iconsJsonArray;
    private InteractiveCreative interactive;

    // icon related properties
    private String iconImageUrl = "";
    private String iconClickThroughUrl = "";
    private List<String> iconClickTrackingUrls = new ArrayList<>();
    private List<String> iconViewTrackingUrls = new ArrayList<>();

    public VastAd(JSONObject vastJson) throws JSONException {
        this.vastJson = vastJson;
        trackers = new HashMap<>();
        progressTrackers = new HashMap<>();
        rawTrackers = new HashMap<>();
        iconsJsonArray = new JSONArray();

        // Required: getString throws JSONException when ad_id is missing, so no VastAd is built.
        adId = vastJson.getString("ad_id");
        adTitle = vastJson.optString("ad_title");
        adSystem = vastJson.optString("ad_system", "NA");
        creativeId = vastJson.optString("ad_creative_id", "NA");
        adDescription = vastJson.optString("ad_description");
        // Seconds become milliseconds, e.g. 15 gives 15000; a missing value gives 0.
        duration = vastJson.optInt("duration", 0) * 1000;
        adParameters = vastJson.optString("ad_parameters", "").trim();
        isClientSide = vastJson.optBoolean("isClientSide", false);
        clickThroughUrl = vastJson.optString("clickThru");

        JSONObject skip = vastJson.optJSONObject("skip");
        if (skip != null) {
            isSkippable = skip.optBoolean("isSkippable", false);
            // Timing counts as absolute unless the skip object sets isAbsolute to false.
            if (skip.optBoolean("isAbsolute", true)) {
                // default is absolute timing.
                int skipOffsetMs = skip.optInt("skipOffsetSec", -1);
                // The absolute value is taken as milliseconds and cut to whole seconds, e.g. 5500
                // gives 5; values from 1 to 999 give 0.
                if (skipOffsetMs > 0) skipOffsetSec = skipOffsetMs / 1000;
            } else {
                double skipOffsetRelative = skip.optDouble("skipOffsetSec", -1.0);
                if (skipOffsetRelative > 0.0) {
                    // A relative offset is a fraction of the duration parsed above, so that must
                    // come first: 30000 ms times 0.25 is 7500, divided by 1000 gives 7 seconds. A
                    // zero duration gives 0.
                    skipOffsetSec = (int) (((duration * skipOffsetRelative) / 1000));
                }
            }
        }

        // Required: read before any optional section, so a missing tracking array throws before
        // companions or icons are parsed.
        JSONArray trackings = vastJson.getJSONArray("tracking");
        companionAds = new LinkedList<>();
        adVerifications = new LinkedList<>();
        bitrate = 0;

        if (vastJson.has("companions")) {
            JSONArray companions = vastJson.getJSONArray("companions");
            for (int i = 0; i < companions.length(); i++) {
                JSONObject companion = companions.getJSONObject(i);
                companionAds.add(new CompanionAd(companion));
            }
        }

        // Map VastAdVerifications
        if (vastJson.has("verification")) {
            JSONArray verifications = vastJson.getJSONArray("verification");
            for (int i = 0; i < verifications.length(); i++) {
                JSONObject verification = verifications.getJSONObject(i);
                adVerifications.add(new VastAdVerification(verification));
            }
        }

        // Parse VAST Icons array and map fields
        if (vastJson.has("icons")) {
            JSONArray icons = new JSONArray();

            // If the lookup fails, icons stays empty, and the length check below takes the error
            // branch.
            try {
                icons = vastJson.getJSONArray("icons");
            } catch (Exception e) {
                // no-op
            }

            iconsJsonArray = icons;

            if (icons.length() == 1) {
                JSONObject icon = icons.getJSONObject(0);

                if (icon.has("viewTracking")) {
                    JSONArray iconViewTracking = icon.getJSONArray("viewTracking");
                    for (int i = 0; i < iconViewTracking.length(); i++) {
                        iconViewTrackingUrls.add(iconViewTracking.getString(i));
                    }
                }

                // Image URL and click data are read only when both data and clicks exist; view
                // tracking above needs neither.
                if (icon.has("data") && icon.has("clicks")) {
                    iconImageUrl = icon.getString("data");
                    JSONObject iconClicks = icon.getJSONObject("clicks");

                    if (iconClicks.has("clickThrough")) {
                        iconClickThroughUrl = iconClicks.getString("clickThrough");
                    }

                    if (iconClicks.has("tracking")) {
                        JSONArray iconClickTracking = iconClicks.getJSONArray("tracking");
                        for (int i = 0; i < iconClickTracking.length(); i++) {
                            JSONObject iconClickTrackingObj = iconClickTracking.getJSONObject(i);
                            // Click-tracking entries without a url are skipped.
                            if (iconClickTrackingObj.has("url")) {
                                iconClickTrackingUrls.add(iconClickTrackingObj.getString("url"));
                            }
                        }
                    }
                }

            } else {
                // Only a single icon is supported; with any other count no icon fields are parsed.
                AnvtLog.e(TAG, "Ad contained either 0 or more than 1 icon. Only 1 icon is supported.");
            }

        }

        if (vastJson.has("interactive")) {
            JSONObject interactiveObject = vastJson.optJSONObject("interactive");
            if (interactiveObject != null) {
                this.interactive = new InteractiveCreative(interactiveObject);
            }
        }

        // Placed after the interactive object, so interactive_files wins, even replacing it with
        // null when no SIMID entry is found.
        if (vastJson.has("interactive_files")) {
            this.interactive = findSimidCreative(vastJson);
        }

        int trxLen = trackings.length();
        for (int i = 0; i < trxLen; ++i) {
            JSONObject elm = trackings.getJSONObject(i);
            // getString throws when type or url is missing, which aborts the constructor.
            String trackedEvent = elm.getString("type");
            // Locale.ENGLISH keeps the lowercasing the same on every device locale, so keys such
            // as "impression" match.
            String lowerCaseEvent = elm.getString("type").toLowerCase(Locale.ENGLISH);
            String trackedUrl = elm.getString("url");
            try {
                // A progress event whose offset can't be parsed is dropped, but its URL is still
                // added to both maps below.
                addProgressTracker(elm, lowerCaseEvent, trackedUrl);
            } catch (Exception e) {
                // Progress events with an unusable offset are skipped.
            }
            // Both maps keep duplicate URLs. "Impression" and "impression" become two raw keys but
            // share the single trackers key "impression".
            if (this.rawTrackers.get(trackedEvent) == null) {
                this.rawTrackers.put(trackedEvent, new ArrayList<String>());
            }
            if (this.trackers.get(lowerCaseEvent) == null) {
                this.trackers.put(lowerCaseEvent, new ArrayList<String>());
            }
            rawTrackers.get(trackedEvent).add(trackedUrl);
            trackers.get(lowerCaseEvent).add(trackedUrl);

        }

        try {
            JSONArray media = vastJson.getJSONArray("media");
            for (int i = 0; i < media.length(); ++i) {
                JSONObject m = media.getJSONObject(i);
                // The bitrate comes from the last media entry that has one, whether or not that
                // entry is the one picked to play.
                if (m.has("bitrate")) {
                    bitrate = m.getInt("bitrate");
                }
                // Width and height are those of the selected entry. A matching entry without width
                // or height reads them as 0, as VastParser gives them.
                if (m.getString("type").contains("mp4") || m.getString("type").contains("application/x-mpegURL") || m.getString("type").contains("application/javascript")) {
                    int mediaWidth = m.optInt("width");
                    int mediaHeight = m.optInt("height");

                    // only renditions up to 1280x720 are taken.
                    if (mediaWidth <= 1280 && mediaHeight <=720) {
                        // we don't want to go any higher.
                        if (playUrl == null || !format.contains("application/x-mpegURL")) {
                            width = mediaWidth;
                            height = mediaHeight;
                            playUrl = m.getString("url");
                            format = m.getString("type");
                            isVpaid =  m.optString("apiFramework", "").equalsIgnoreCase("VPAID");
                        }
                    }
                    if (playUrl != null) {
                        try {
                            URI uri = new URI( playUrl );
                            String scheme = uri.getScheme();
                            if (scheme == null) {
                                playUrl = "http:" + playUrl;
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing media array, or an entry without type or url, clears playUrl, while width,
            // height and format keep what they held.
            playUrl = null;
        }
    }

    /**
     * Handles parsing event tracking objects into a list of progress tracking
     * events.
     *
     * @param elm     The tracking element.
     * @param type     The type of tracking event
     * @param value    The URL used for tracking.
     * @throws JSONException
     */
    private void addProgressTracker(JSONObject elm, String type, String value) throws JSONException {

        // The caller passes the type already lowercased, so only "progress" events get through.
        if (type.equalsIgnoreCase("progress")) {
            String offsetText = elm.optString("offset", "");
            JSONObject offset = elm.optJSONObject("offsetObj");
            // The list is created before the offset is read, so if reading the offset throws, the
            // "progress" key can stay with an empty list.
            if (this.progressTrackers.get(type) == null) {
                this.progressTrackers.put(type, new ArrayList<VastModels.TrackingEvent>());
            }
            VastModels.TrackingEvent progressEvent = new VastModels.TrackingEvent();
            VastModels.FlexibleOffset offsetObj = null;
            if (offset != null) {
                offsetObj = new VastModels.FlexibleOffset();
                // getBoolean throws when isAbsolute is missing; the caller catches it and the
                // event is lost.
                offsetObj.isAbsolute = offset.getBoolean("isAbsolute");
                offsetObj.relativeOffset = offset.optDouble("relativeOffset");
                offsetObj.absoluteOffset = offset.optLong("absoluteOffset");
            }
            // A non-empty text offset takes precedence over the offsetObj form.
            if (!offsetText.isEmpty()) {
                offsetObj = VastModels.FlexibleOffset.parse(offsetText, false);
            }
            progressEvent.type = type;
            progressEvent.value = value;
            // Without either form, the offset field is left as the TrackingEvent object set it.
            if (offsetObj != null) {
                progressEvent.offset = offsetObj;
            }
            this.progressTrackers.get(type).add(progressEvent);
        }
    }

    /**
     * Returns the last entry whose apiFramework matches "simid" ignoring case. It returns null
     * when the array is missing or empty, when nothing matches, or when any entry fails to parse.
     */
    private InteractiveCreative findSimidCreative(JSONObject vast) {
        try {
            JSONArray array = vast.optJSONArray("interactive_files");
            if (array == null || array.length() <= 0) return null;
            InteractiveCreative interactive = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject interactiveObject = array.getJSONObject(i);
                if (interactiveObject != null) {
                    InteractiveCreative creative = new InteractiveCreative(interactiveObject);
                    if (creative.apiFramework.equalsIgnoreCase("simid")) {
                        interactive = creative;
                    }
                }
            }
            return interactive;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the VAST icon image URL.
     *
     * @return a string URL pointing to the icon file.
     */
    public String getIconImageUrl() { return iconImageUrl; }

    /**
     * Gets the VAST icon JSONArray in string format.
     *
     * @return a String in JSON format representing an array of VAST Ad Icons.
     */
    public String getIconsJsonArrayString() {
        // Gives the text of an empty JSON array rather than null.
        if (iconsJsonArray == null) {
            return new JSONArray().toString();
        }

        return iconsJsonArray.toString();
    }

    /**
     * Gets the VAST icon click-through URL.
     *
     * @return a string URL that should be opened in a browser when an icon clicked is event is fired.
     */
    public String getIconClickThroughUrl() { return iconClickThroughUrl; }

    /**
     * Gets the VAST click-through URL.
     *
     * @return a string URL that should be opened in a browser when a click event happens.
     */
    public String getClickThroughUrl() { return clickThroughUrl; }

    /**
     * Gets the VAST icon click-tracking URLs.
     *
     * @return the VAST icon click-tracking URLs.
     */
    public List<String> getIconClickTrackingUrls() { return new ArrayList<>(iconClickTrackingUrls); }

    /**
     * Gets the VAST creative bitrate.
     *
     * @return the VAST creative bitrate.
     */
    public int getBitrate() { return bitrate / 1000; }

    /**
     * Gets the VAST icon view-tracking URLs.
     *
     * @return the VAST icon view-tracking URLs.
     */
    public List<String> getIconViewTrackingUrls() { return new ArrayList<>(iconViewTrackingUrls); }

    /**
     * Gets the Companion Ads
     *
     * @return An array of companion ads
     */
    public JSONArray getCompanionAds() {
        // A new array is built on every call from the stored wrappers.
        JSONArray companionAdsArray = new JSONArray();

        for (CompanionAd companionAd : companionAds) {

            JSONObject companionAdJSON = companionAd.getCompanionJson();

            // Wrappers holding null JSON are left out.
            if (companionAdJSON != null) {
                companionAdsArray.put(companionAdJSON);
            }
        }

        return companionAdsArray;
    }

    /**
     * Gets the companion ad data as a string
     * @return the companion ad data
     */
    public String getCompanionAdsString() {
        return getCompanionAds().toString();
    }

    /**
     * Gets the Vast Ad Verifications
     *
     * @return An array of verifications
     */
    public JSONArray getAdVerifications() {
        JSONArray adVerificationArray = new JSONArray();

        // Same pattern as getCompanionAds: a fresh array, with null entries skipped.
        for (VastAdVerification adVerification : adVerifications) {
            JSONObject verificationJSON = adVerification.getVastAdVerification();

            if (verificationJSON != null) {
                adVerificationArray.put(verificationJSON);
            }
        }

        return adVerificationArray;
    }

    /**
     * Null when neither interactive nor a SIMID interactive_files entry was found.
     */
    public InteractiveCreative getInteractive() {
        return this.interactive;
    }

    /**
     * Gets the Vast Ad Verifications
     *
     * @return a string of Vast ad verifications from the server
     */
    public String getAdVerificationsString() {
        JSONArray jsonAdVerificationArray = getAdVerifications();
        String vastAdVerificationsString = "[]";

        // An empty result is returned as the literal "[]", the same text an empty JSONArray gives.
        if (jsonAdVerificationArray != null &&  jsonAdVerificationArray.length() > 0) {
            vastAdVerificationsString = jsonAdVerificationArray.toString();
        }

        return vastAdVerificationsString;
    }

    /**
     * Returns the video duration
     *
     * @return the video duration in milliseconds
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Returns the live map, so changes made by a caller show up in this ad.
     */
    public HashMap<String, ArrayList<String>> getTrackers() {
        return trackers;
    }

    public HashMap<String, ArrayList<VastModels.TrackingEvent>> getProgressTrackers() {
        return progressTrackers;
    }

    public HashMap<String, ArrayList<String>> getRawTrackers() {
        return rawTrackers;
    }

    public String getAdID() {
        return adId;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getAdParameters() { return adParameters; }

    public boolean isVpaidAd() { return this.isVpaid; }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPlayURL() {
        return playUrl;
    }

    public String getFormat() {
        return format;
    }

    public JSONObject getVastJson() {
        return vastJson;
    }

    /**
     * Keeps a companion's JSON unchanged so getCompanionAds can hand it back.
     */
    private class CompanionAd {
        private JSONObject json;
        public CompanionAd(JSONObject json) throws JSONException {
            this.json = json;
        }
        protected JSONObject getCompanionJson() {
            return this.json;
        }
    }

    /**
     * Serializable so it can be passed along with other serialized data.
     */
    public static class InteractiveCreative implements Serializable {
        public final String type;
        public final boolean variableDuration;
        public final String url;
        public final String apiFramework;

        InteractiveCreative(JSONObject vast) {
            type = vast.optString("type");
            // The camelCase key wins, then the snake_case key, then true.
            variableDuration = vast.optBoolean("variableDuration", vast.optBoolean("variable_duration",true));
            url = vast.optString("url").trim();
            // optString yields "" when both keys are missing, so findSimidCreative never calls
            // equalsIgnoreCase on null.
            apiFramework = vast.optString("apiFramework", vast.optString("api_framework"));
        }
    }
}
