/*
 * Translates the SDK's data, player and video events into Conviva video and ad analytics calls,
 * using one shared instance that getInstance hands out. Data events such as a successful load
 * build content metadata from the load bundle and the configured mappings, then call
 * handleSessionEvent, the single dispatcher that opens and ends Conviva sessions, tracks ad pods
 * and ads, and reports playback state, bitrate and seeks. Player and video events feed the same
 * method, and the playhead handler infers playing and seek end from position changes. Session
 * state lives in shared fields: sessionId is -2 whenever no session is open and each metric helper
 * checks it, while adInProgress, adPodInProgress, sessionEnded and playbackState decide which
 * events are forwarded. When a positive close delay is configured, an error leaves the session
 * open on a timer so that a reload of the same content can resume it.
 */
package com.jalvilix.androidsdk.analytics2;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.conviva.sdk.ConvivaAdAnalytics;
import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaExperienceAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;

import java.net.URI;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages reporting to the Conviva Analytics system. It listens for player, data and video
 * events and reports the state of video and ad playback to Conviva.
 */
public class ConvivaManager extends BaseEventHandler
        implements ConvivaExperienceAnalytics.ICallback {

    private static final String TAG = "ConvivaManager";

    /**
     * Random id set when an ad starts with an ad client present; endAd copies it into adEndId, and
     * EVENT_AD_COMPLETE compares the two. resetState returns both to -1.
     */
    private int adStartId = -1;
    private int adEndId = -1;

    /**
     * Set when a playback error is reported, and cleared by endSession or when playback or an ad
     * starts again; while it is true a successful load may resume the same session, and
     * getInstance keeps this instance.
     */
    private boolean sessionEnded = false;
    /**
     * Set by disableSession when casting starts; while it is true handleSessionEvent drops every
     * event.
     */
    private boolean disabled = false;
    /**
     * Per-content values read by buildContentMetadata and buildAdInfo, such as assetName, duration
     * and streamUrl, plus values resolved from the configured mapping; replaced by resetState and
     * resetAdState and cleared at each metadata load.
     */
    private HashMap<String, String> contentMetadata = new HashMap<String, String>();
    /**
     * Last map built by buildContentMetadata, sent with the playback request and with each content
     * info update.
     */
    private Map<String, Object> contentInfo;
    /**
     * Context values resolved from the configured context object; buildContextTags reads one entry
     * for each key of that object.
     */
    private final HashMap<String, String> contextMetadata = new HashMap<String, String>();
    /**
     * c3.cm tags taken from the video JSON and added to the content map after the context tags, so
     * a shared key takes the value from here.
     */
    private final HashMap<String, String> mappingMetadata = new HashMap<>();
    // Base ad metadata built at ad load and ad pod start
    private HashMap<String, Object> adMetadata;
    /**
     * Bundle of the latest ad pod start, kept so that a session started while an ad runs can
     * replay the pod start with it.
     */
    private Bundle adPodBundle;

    private static ConvivaManager instance = null;
    /**
     * True from a successful load until a load failure or player close; background and foreground
     * reports and VIDEO_ENDED handling all require it.
     */
    private boolean sessionActive;
    /**
     * Counted up at each ad pod start and reset to 0 for each session, so the first pod is
     * reported with index 1.
     */
    private int podIndex;
    // -2 while no session is active
    private int sessionId;
    /**
     * Last content bitrate in kbps, -1 until a bitrate event arrives; it is resent when a session
     * starts or playing is reported.
     */
    private int bitrateKbps;
    /**
     * True from a seek start until a resume or the playhead shows that the seek finished.
     */
    private boolean seeking;
    private boolean adInProgress;
    private boolean adPodInProgress;
    private boolean durationUnknown;
    private boolean durationFlagged;
    private boolean sessionClosed;
    /**
     * Last playhead in seconds accepted by VIDEO_PLAYHEAD; 0 means content has not yet advanced in
     * this session.
     */
    private float playheadSeconds;
    /**
     * First playhead seen after a seek started, -1 when none is recorded.
     */
    private float seekTarget;
    /**
     * Keeps VIDEO_PLAYBACK_ERROR from reporting twice; it is set only when the close delay is 0
     * and is cleared at each fresh load.
     */
    private boolean errorReported = false;
    /**
     * Local view of what is playing; an ad break start sets AD_IN_PROGRESS, which the bitrate and
     * update() paths check.
     */
    private PlaybackState playbackState;
    /**
     * Id of the content in the open session, compared by resumeSameContent against a reload.
     */
    private String currentContentId;
    /**
     * CDN name from stream metadata, used as the default resource when the mapping gives none.
     */
    private String cdnProvider;
    /**
     * Pending timer that ends a session after the configured close delay; null when nothing is
     * scheduled.
     */
    private Timer closeTimer;
    /**
     * Extra context tags from user data events, added by buildContextTags after the configured
     * context tags so that they win on shared keys; becomes null when the user data has no conviva
     * object.
     */
    private JSONObject userConvivaData;

    /**
     * Content analytics client built in the constructor and set to null by releaseClients.
     */
    ConvivaVideoAnalytics videoAnalytics;
    /**
     * Ad analytics client built from videoAnalytics, so ad events are tied to the content session.
     */
    ConvivaAdAnalytics adAnalytics;

    public ConvivaManager(Context context){
        // State is reset before the SDK is initialised, so the instance starts with no session
        // (sessionId -2) and no ad state.
        resetState();
        sessionActive = false;
        resetAdState();
        userConvivaData = new JSONObject();

        try {

            // Settings passed to the SDK init: the configured gateway URL and debug-level logging.
            Map settings = new HashMap();
            settings.put("gatewayUrl", JalvilixConfig.getInstance().conviva.gatewayUrl);
            settings.put("logLevel", ConvivaSdkConstants.LogLevel.DEBUG);
            //Initialize with the Customer Id
            ConvivaAnalytics.init(context, JalvilixConfig.getInstance().conviva.customerKey, settings);

            // Build the ExperienceAnalytics objects
            videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
            // The ad client is built from the video client, so the video client has to exist
            // first.
            adAnalytics = ConvivaAnalytics.buildAdAnalytics(context, videoAnalytics);

        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "Conviva Analytics Manager couldn't be initialized.");
            // Rethrown after logging so that getInstance catches it and no instance is kept.
            throw e;
        }

        AnvtLog.d(TAG, "Conviva Analytics Manager is initialized with config.");

    }

    /**
     * Returns the shared instance and builds one when none exists. An instance whose session is
     * still ending after an error is reused; any other is released, which ends its open session,
     * and a fresh one is built, so each call outside a closing session starts with new clients.
     */
    public static ConvivaManager getInstance(Context context) {

        try {
            if (ConvivaManager.instance == null) {
                ConvivaManager.instance = new ConvivaManager(context);
            } else if (ConvivaManager.instance.sessionEnded
                    || ConvivaManager.instance.sessionClosed){
                // keep the instance while its session is still closing
            } else {
                ConvivaManager.instance.releaseClients();
                ConvivaManager.instance = null;
                ConvivaManager.instance = new ConvivaManager(context);
            }
        } catch (Exception e) {
            // A failed initialization leaves no instance, as the released one reports nothing.
        }

        return ConvivaManager.instance;
    }

    /**
     * Builds the content map, asks Conviva to start a playback session with it, then draws a
     * random session id that only gates this class's own reports.
     */
    public void requestPlayback() {

        try {
            contentInfo = buildContentMetadata();
            videoAnalytics.reportPlaybackRequested(contentInfo);

            sessionId = new Random().nextInt();

            // A random draw of -2 would equal the no-session value, so every gated report would be
            // skipped; the log line records that case.
            if (sessionId == -2) {
                AnvtLog.d(TAG, "Session key NOT created.");
            } else {
                AnvtLog.d(TAG, "Session ID created :: " + sessionId);
            }

        } catch (Exception e) {
            AnvtLog.e(TAG, "Conviva Analytics Manager couldn't be created.");
        }
    }

    /**
     * Registers this object as the SDK callback, so update() is polled, and sends the player
     * framework name and version. Skipped when the video client does not exist.
     */
    private void setupPlayerInfo() {
        if (videoAnalytics == null) {
            AnvtLog.d(TAG, "Cannot create player state instance. Client doesn't exist.");
            return;
        }

        try {
            videoAnalytics.setCallback(this);

            Map playerInfoContentTags = new HashMap<>();
            playerInfoContentTags.put("Conviva.framework", JalvilixSDK.getPlayerName());
            playerInfoContentTags.put("Conviva.frameworkVersion", JalvilixSDK.getSDKVersion());
            videoAnalytics.setPlayerInfo(playerInfoContentTags);
        } catch (Exception e) {
            AnvtLog.d(TAG, "Cannot create player state instance:");
            e.printStackTrace();
        }
    }

    /**
     * Closes the Conviva session: ends any running ad and ad break, then the playback, and resets
     * session state. sessionId becomes -2 first, so any gated state or bitrate report made
     * afterwards is skipped; the ad and break end calls here go straight to the clients and are
     * not gated.
     */
    private void endSession() {

        // send ad active End of ad break, if any
        sessionId = -2;

        if (adAnalytics != null && adInProgress) {
            adInProgress = false;
            adAnalytics.reportAdEnded();
        }

        if (videoAnalytics != null && adPodInProgress) {
            adPodInProgress = false;
            videoAnalytics.reportAdBreakEnded();
        }

        // Send Playback End event
        if (videoAnalytics != null) {
            videoAnalytics.reportPlaybackEnded();
        }

        currentContentId = null;
        // resetState also clears sessionClosed, so afterwards both flags are false and a later
        // load opens a new session normally.
        sessionEnded = false;
        resetState();
    }

    /**
     * The helpers below forward a metric only while a client exists and a session is open
     * (sessionId not -2); the ad bitrate helper also needs an ad to be running.
     */
    private void reportAdPlayerState(ConvivaSdkConstants.PlayerState playerState) {
        if (adAnalytics != null && sessionId != -2) {
            adAnalytics.reportAdMetric("Conviva.playback_state", playerState);
        }
    }

    private void reportPlaybackState(ConvivaSdkConstants.PlayerState playerState) {
        if (videoAnalytics != null && sessionId != -2) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_state", playerState);
        }
    }

    private void reportPlaybackBitrate(int kbps) {
        if (videoAnalytics != null && sessionId != -2) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_bitrate", kbps);
        }
    }

    private void reportAdBitrate(int kbps) {
        if (adAnalytics != null && sessionId != -2 && adInProgress) {
            adAnalytics.reportAdMetric("Conviva.playback_bitrate", kbps);
        }
    }



    /**
     * Clears ad state and per-content metadata but keeps the session counters; used at
     * construction and after a session ends on VIDEO_ENDED. The bitrate is reset here and not in
     * resetState, so a known bitrate carries over into a new session started by a load.
     */
    public void resetAdState() {
        adPodBundle = null;
        bitrateKbps = -1;
        adInProgress = false;
        adPodInProgress = false;
        contentMetadata = new HashMap<>();
        mappingMetadata.clear();
        adMetadata = new HashMap<>();
    }

    /**
     * Returns session state to its no-session values: sessionId -2, playback stopped, no seek, no
     * ad, duration flags cleared and fresh metadata maps. mappingMetadata, contextMetadata, the
     * bitrate and the disabled flag are left as they are.
     */
    public void resetState() {

        podIndex = 0;
        adStartId = -1;
        adEndId = -1;
        sessionId = -2;
        playheadSeconds = 0;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;
        seeking = false;
        adInProgress = false;
        adPodInProgress = false;
        durationUnknown = false;
        durationFlagged = false;
        sessionClosed = false;
        seekTarget = -1;
        cdnProvider = null;
        contentMetadata = new HashMap<String, String>();
        contentInfo = new HashMap<>();
        adMetadata = new HashMap<>();
    }

    /**
     * Fills contentMetadata, contextMetadata and mappingMetadata from a load bundle. The video
     * JSON gives the title, duration, stream URL and c3.cm tags; a live metadata string can
     * replace the title and derive a duration; the stripped play URL and the configured mappings
     * are added last. Each JSON section catches its own errors, so the maps may end up partly
     * filled.
     */
    private void loadContentMetadata(Bundle bundle) {
        String assetName;

        contentMetadata.clear();
        contextMetadata.clear();
        // Stays "NA" when neither JSON gives a title.
        assetName = "NA";
        if (bundle.getString("videoJson") != null) {
            try {
                JSONObject data = new JSONObject(
                        bundle.getString("videoJson"));

                if (data.has("def_title")) {
                    assetName = data.getString("def_title");
                }
                if (data.has("duration")) {
                    contentMetadata.put("duration", data.getString("duration"));
                }

                // The first category wins; with no categories or an empty array the tag is the
                // literal "Null".
                JSONArray categories = data.optJSONArray("categories");
                String category = "Null";
                if (categories != null && categories.length() > 0) {
                    category = categories.optString(0, category);
                }

                if (bundle.containsKey("streamUrl")) {
                    contentMetadata.put("Conviva.streamUrl", bundle.getString("streamUrl"));
                }
                // Missing fields fall back to the literal string "Null", so after a successful
                // parse every c3.cm key is present.
                mappingMetadata.put("c3.cm.contentType", data.optString("video_type").equals("2") ? "Live" : "VOD");
                mappingMetadata.put("c3.cm.channel", data.optString("mcp_id", "Null"));
                mappingMetadata.put("c3.cm.brand", JalvilixConfig.getInstance().conviva.mapping.optString("contentBrand", "Null"));
                mappingMetadata.put("c3.cm.categoryType", category);
                mappingMetadata.put("c3.cm.name", JalvilixConfig.getInstance().conviva.mapping.optString("assetProviderName", "Null"));
                mappingMetadata.put("c3.cm.id", getContentId(data));
                mappingMetadata.put("c3.cm.seriesName", assetName);
                mappingMetadata.put("c3.cm.seasonNumber", data.optString("season", "Null"));
                mappingMetadata.put("c3.cm.showTitle", assetName);
                mappingMetadata.put("c3.cm.episodeNumber", data.optString("episode_no", "Null"));
                mappingMetadata.put("c3.cm.genre", "Null");
                mappingMetadata.put("c3.cm.genreList", "Null");
                mappingMetadata.put("c3.cm.utmTrackingUrl", JalvilixConfig.getInstance().conviva.mapping.optString("utmTrackingUrl", "Null"));
                // Stored for resumeSameContent; it may be null or empty when the JSON has no
                // usable id.
                currentContentId = getContentId(data);

            } catch (JSONException je) {
                je.printStackTrace();
            }

        }

        String streamUrl = getStreamUrl(bundle);

        if (bundle.getString(
                "metaDataString") != null) {  // Is Live stream
            try {
                JSONObject metaJson = new JSONObject(
                        bundle.getString("metaDataString"));
                JSONObject event = metaJson.optJSONObject("event");
                if (event != null) {
                    // An event title overrides the video JSON title, and def_title is preferred
                    // over title.
                    assetName = event.optString("def_title", event.optString("title", "NA"));
                    long start = event.optLong("ts_broadcast_start", -1);
                    long end = event.optLong("ts_broadcast_end", -1);
                    // Both broadcast timestamps must be present; the duration is their difference,
                    // e.g. a start of 1000 and an end of 4600 give "3600", replacing any video
                    // JSON duration.
                    if (start > -1 && end > -1) {
                        Long duration = end - start;
                        contentMetadata.put("duration", String.valueOf(duration));
                    }
                }
            } catch (Exception e) {
                AnvtLog.e(TAG, "Can't get metadata for Live");
                e.printStackTrace();
            }
        }

        contentMetadata.put("assetName", assetName);

        // An empty result from getStreamUrl means the bundle had no playURL, so no streamUrl entry
        // is written.
        if (!streamUrl.isEmpty()) {
            contentMetadata.put("streamUrl", streamUrl);
        }

        try {
            // Context mappings are resolved only when a content mapping is configured too; any
            // failure here is logged and leaves the values set earlier.
            if (JalvilixConfig.getInstance().conviva.mapping != null) {
                if(JalvilixConfig.getInstance().conviva.context != null) {
                    this.contextMetadata.putAll(getMappedMetadata(JalvilixConfig.getInstance().conviva.context));
                }
                // Mapped values are added after the fixed ones, so a mapped key such as assetName
                // or duration overrides them.
                this.contentMetadata.putAll(getMappedMetadata(JalvilixConfig.getInstance().conviva.mapping));
            }
        } catch (Exception e) {
            AnvtLog.e(TAG, "Can't map metadata");
        }
    }

    /**
     * Returns the playURL reduced to scheme, host and path, which drops port, user info, query and
     * fragment; if any of the three is absent or the URL fails to parse, it is kept as given.
     * Returns an empty string when the bundle has no playURL.
     */
    private String getStreamUrl(Bundle bundle) {
        String streamUrl = "";
        if (bundle.containsKey("playURL")) {
            streamUrl = bundle.getString("playURL");

            try {
                URI uri = URI.create(streamUrl);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                if (scheme != null && host != null && path != null) {
                    streamUrl = scheme + "://" + host + path;
                }
            } catch (Exception e) {
                AnvtLog.e(TAG, e.getMessage());
            }
        }

        return streamUrl;
    }

    /**
     * Builds the map sent to Conviva as content info. Values come from contentMetadata with macros
     * resolved by the mapper, with fallbacks: the stream type macro or config for isLive, the
     * current time for a missing stream URL, program name or title macros for the asset name, the
     * player name macro, and cdnProvider for the resource. Any exception stops the filling and
     * returns what was built so far.
     */
    public Map<String, Object> buildContentMetadata() {
        Map<String, Object> m = new HashMap<>();

        try {
            boolean isLive;
            // A non-empty STREAMTYPE macro decides live or VOD, compared without case; the
            // configured flag is used only when the macro is empty.
            String macrosStreamType = translateMacros("{{STREAMTYPE}}");
            if (macrosStreamType != null && !macrosStreamType.isEmpty()) {
                isLive = macrosStreamType.equalsIgnoreCase("live");
            } else {
                isLive = JalvilixConfig.getInstance().conviva.isLive;
            }

            String streamUrl = translateMacros(contentMetadata.get("streamUrl"));

            if (streamUrl == null || streamUrl.isEmpty()) {
                // With no URL the current time in milliseconds is sent, so the key always has a
                // value.
                streamUrl = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
            }
            m.put("Conviva.streamUrl", streamUrl);

            String name = contentMetadata.get("assetName") != null ? translateMacros(contentMetadata.get("assetName"))
                    : translateMacros("[[PROGRAM_NAME]]");

            // A program name macro returned unchanged was not resolved, so the title macro is
            // tried instead.
            if (name.equals("[[PROGRAM_NAME]]")) {
                name = translateMacros("{{TITLE}}");
            }

            m.put("Conviva.assetName", name);
            m.put("Conviva.isLive", isLive);

            String viewerId = getViewerId();

            // A viewerId in the configured mapping wins over the device id, which is "NA" when
            // unknown.
            m.put("Conviva.viewerId", JalvilixConfig.getInstance().conviva.mapping.optString("viewerId", viewerId));

            // application name from the mapping, else the player name macro
            String playerName = contentMetadata.get("applicationName");

            if (playerName == null || playerName.isEmpty()) {
                playerName = translateMacros("{{PLAYER_NAME}}");
            }
            m.put("Conviva.playerName", playerName);

            String defaultResource = translateMacros(contentMetadata.get("defaultResource"));

            if (defaultResource == null || defaultResource.isEmpty()) {
                // May stay null when no CDN has been reported yet.
                defaultResource = cdnProvider;
            }
            m.put("Conviva.defaultResource", defaultResource);

            HashMap<String, String> contextTags = buildContextTags();
            if (!contextTags.isEmpty()) {
                m.putAll(contextTags);
            }

            // Once durationUnknown is set, the stored duration is ignored and the VIDEO_LENGTH
            // macro is used instead.
            String duration = null;
            if (!durationUnknown && contentMetadata.get("duration") != null) {
                duration = translateMacros(contentMetadata.get("duration"));
            } else {
                duration = translateMacros("{{VIDEO_LENGTH}}");
            }

            // The duration is parsed as a double and truncated, e.g. "125.7" gives 125. For VOD, a
            // zero or unparsable value marks the duration unknown, which drops Conviva.duration
            // from the map; durationFlagged limits this to once per session, so after
            // VIDEO_STARTED clears the flag the duration is sent.
            int videoDuration = 0;
            try {
                videoDuration = (int) Double.parseDouble(duration);
                if (!isLive && videoDuration == 0 && !durationFlagged) {
                    durationUnknown = true;
                    durationFlagged = true;
                }
            } catch (NumberFormatException e) {
                if (!isLive && !durationFlagged) {
                    durationUnknown = true;
                    durationFlagged = true;
                }
            }

            // Live streams are reported with a duration of -1.
            if (isLive) {
                videoDuration = -1;
            }

            // While the duration is unknown no duration key is sent at all, rather than 0.
            if (!durationUnknown) {
                m.put("Conviva.duration", videoDuration);
            }

            m.put("Conviva.encodedFrameRate", 30);

            // Later puts override earlier ones: mapping tags replace context tags of the same key,
            // and contextMetadata replaces both.
            m.putAll(mappingMetadata);
            m.putAll(contextMetadata);

            // The session id comes from the mapper and is empty when no mapper exists.
            m.put("X-AKTA-CONVIVA-SESSION-ID", getSessionId());

            m.put("X-AKTA-CASTING-PLATFORM", "Android");
        } catch (Exception e) {
            AnvtLog.d(TAG, "Error creating Conviva content metadata:" + e.getLocalizedMessage());
        }

        return m;
    }

    /**
     * Rebuilds the content map and pushes it to the open session; used when CDN, program or
     * duration information changes during playback.
     */
    public void updateContentInfo() {
        contentInfo = buildContentMetadata();

        if (videoAnalytics != null) {
            videoAnalytics.setContentInfo(contentInfo);
        }
    }

    /**
     * Builds context tags only when a context object is configured: one tag per configured key,
     * taken from the stored context value with macros resolved, then every user data entry, which
     * overrides a configured key of the same name.
     */
    private HashMap<String, String> buildContextTags() {
        HashMap<String, String> m = new HashMap<>();

        JSONObject contextData = JalvilixConfig.getInstance().conviva.context;
        if (contextData != null && contextMetadata != null) {
            Iterator<String> keys = contextData.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                m.put(key, translateMacros(contextMetadata.get(key)));
            }

            if (userConvivaData != null) {
                Iterator<String> userDataKeys = userConvivaData.keys();

                while (userDataKeys.hasNext()) {
                    String key = userDataKeys.next();
                    m.put(key, translateMacros(userConvivaData.optString(key)));
                }
            }
        }

        return m;
    }

    /**
     * Builds the base ad metadata at a pod start or ad load, which buildAdInfo later copies and
     * extends. isLive follows the configured flag when the bundle has no curIsVod.
     */
    private HashMap<String, Object> buildAdMetadata(Bundle bundle,
                                                    String type,
                                                    ConvivaSdkConstants.AdType adType) {
        HashMap<String, Object> m = new HashMap<String, Object>();

        boolean isLive = !bundle.getBoolean("curIsVod",
                !JalvilixConfig.getInstance().conviva.isLive);
        String position = getAdPosition(type);
        // The duration is truncated, e.g. 0.4 becomes 0 and is then sent as 1.
        int duration = (int) bundle.getDouble("duration", 0);
        if (duration == 0) {
            duration++;   // a zero duration is never sent to Conviva
        }
        String viewerId = getViewerId();
        // buildAdInfo later writes its own c3.ad.adStitcher value over this one.
        String adStitcherType = bundle.getString("adStitcherType", "NA");

        m.put("Conviva.assetName", "NA");
        m.put("Conviva.duration", duration);
        m.put("Conviva.podIndex", podIndex);
        m.put("Conviva.podPosition", position);
        m.put("Conviva.isLive", isLive);
        m.put("Conviva.viewerId", JalvilixConfig.getInstance().conviva.mapping.optString("viewerId", viewerId));
        m.put("Conviva.playerName", translateMacros(contentMetadata.get("applicationName")));
        m.put("Conviva.framework", JalvilixSDK.getPlayerName());
        m.put("Conviva.frameworkVersion", JalvilixSDK.getSDKVersion());
        m.put("c3.ad.adStitcher", adStitcherType);

        String adTechnology = "NA";
        // Ad types other than client or server side are reported as "NA".
        if (adType == ConvivaSdkConstants.AdType.CLIENT_SIDE) {
            adTechnology = "Client Side";
        } else if (adType == ConvivaSdkConstants.AdType.SERVER_SIDE) {
            adTechnology = "Server Side";
        }
        m.put("c3.ad.technology", adTechnology);

        return m;
    }

    /**
     * Device id from the user info, or "NA" when unset.
     */
    private String getViewerId() {
        String viewerId = JalvilixConfig
                .getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.deviceId);

        return viewerId == null ? "NA" : viewerId;
    }

    /**
     * Maps the ad type, compared without case, to a position label: midroll and postroll get their
     * labels, while null or any other value counts as pre-roll.
     */
    private String getAdPosition(String type) {
        String position = "Pre-roll";
        if (type != null) {
            if (type.equalsIgnoreCase(
                    "midroll")) {
                position = "Mid-roll";
            }
            if (type.equalsIgnoreCase(
                    "postroll")) {
                position = "Post-roll";
            }
        }
        return position;
    }

    /**
     * Method that receives and handles state-changing events that inform Conviva
     * when presentation state has changed
     **/
    public void handleSessionEvent(ConvivaEvent event, Bundle bundle) {
        String type, adStitcherType;
        // Used when an error bundle carries no reason of its own.
        String reason = "VIDEO_ERROR";
        ConvivaSdkConstants.AdType adType;
        ConvivaSdkConstants.AdPlayer adPlayer;
        int seekPos;

        // Nothing is reported while casting has disabled the session.
        if (disabled) {
            return;
        }

        switch (event) {
            case CONVIVA_SESSION_START:
                // The session id has to exist before the state and bitrate reports below, since
                // each helper skips while it is -2.
                requestPlayback();
                setupPlayerInfo();

                reportPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                // A bitrate known from before the session is resent, to the ad when one is running
                // and otherwise to the content.
                if (bitrateKbps > 0) {
                    if (!adInProgress) {
                        reportPlaybackBitrate(bitrateKbps);
                    } else {
                        reportAdBitrate(bitrateKbps);
                    }
                }

                if (adInProgress) {
                    // if we have an ad in flight, report the ad pod start along with buffering
                    handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_START, adPodBundle);
                } else {
                    playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                }

                break;

            case CONVIVA_SESSION_END:
                // Skipped while an error is waiting on the close timer, so the delayed close is
                // what ends the session.
                if (!sessionEnded && !sessionClosed) {
                    endSession();
                }
                break;
            case CONVIVA_SESSION_ERROR:
                if (bundle.getString("reason") != null) {
                    reason = bundle.getString("reason");
                }

                // A running ad is failed and ended first, then any open ad break, so the content
                // error is reported outside ads.
                if (adInProgress && adAnalytics != null) {
                    adInProgress = false;
                    adAnalytics.reportAdError(reason, ConvivaSdkConstants.ErrorSeverity.FATAL);
                    adAnalytics.reportAdEnded();
                }

                if (adPodInProgress) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }

                // With no video client, or an ad still marked running because no ad client existed
                // to end it, no content error is sent.
                if (videoAnalytics == null || adInProgress) {
                    break;
                }

                // Marks the session as ending and cancels any pending close before scheduling a
                // new one, so only one timer runs; with a positive delay the session stays open
                // until the timer fires or a reload resumes it.
                sessionEnded = true;
                cancelSessionClose();

                if (JalvilixConfig.getInstance().conviva.sessionClosedDelay > 0) {
                    scheduleSessionClose();
                }

                videoAnalytics.reportPlaybackError(reason, ConvivaSdkConstants.ErrorSeverity.FATAL);

                // With no delay the session ends straight after the error.
                if (JalvilixConfig.getInstance().conviva.sessionClosedDelay == 0) {
                    endSession();
                }
                break;
            case CONVIVA_AD_SESSION_ERROR:
                // The failed ad's info is built on top of the current base ad metadata.
                HashMap<String, Object> adInfo = buildAdInfo(bundle);

                adAnalytics.setAdInfo(adInfo);
                adAnalytics.reportAdFailed(bundle.getString("message"));
                break;

            case CONVIVA_PLAYER_SEEK_START:
                // Seek position from the bundle, truncated to an int.
                seekPos = (int) bundle.getDouble("seekPos", 0.0);
                if (videoAnalytics != null && sessionId != -2) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_started", seekPos);
                }
                break;
            case CONVIVA_PLAYER_SEEK_END:
                if (videoAnalytics != null && sessionId != -2) {
                    videoAnalytics.reportPlaybackMetric("Conviva.playback_seek_ended");
                }
                break;
            case CONVIVA_PLAYER_PLAYING:
                // curIsAd decides whether the state goes to the ad or to the content session.
                if (bundle.getBoolean("curIsAd", false)) {
                    reportAdPlayerState(ConvivaSdkConstants.PlayerState.PLAYING);
                } else {
                    reportPlaybackState(ConvivaSdkConstants.PlayerState.PLAYING);
                }
                playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                // The known bitrate is resent to the content session each time playing is
                // reported.
                if (bitrateKbps > 0) {
                    reportPlaybackBitrate(bitrateKbps);
                }
                break;
            case CONVIVA_PLAYER_PAUSED:
                if (bundle.getBoolean("curIsAd", false)) {
                    reportAdPlayerState(ConvivaSdkConstants.PlayerState.PAUSED);
                } else {
                    reportPlaybackState(ConvivaSdkConstants.PlayerState.PAUSED);
                }
                playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
                break;
            case CONVIVA_BUFFERING_START:
                reportPlaybackState(ConvivaSdkConstants.PlayerState.BUFFERING);
                playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
                break;
            case CONVIVA_BITRATE_UPDATE:
                // The bundle carries bits per second, e.g. 2500000 gives 2500 kbps, while anything
                // under 1000 gives 0 and is not reported.
                bitrateKbps = bundle.getInt("bitrate", 0) / 1000;
                if (bitrateKbps > 0) {
                    // Goes to the ad only during an ad break and when the bundle marks an ad;
                    // otherwise it goes to the content.
                    if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS
                            && bundle.getBoolean("curIsAd", false)) {
                        reportAdBitrate(bitrateKbps);
                    } else {
                        reportPlaybackBitrate(bitrateKbps);
                    }
                }
                break;
            case CONVIVA_AD_POD_START:
                adPodInProgress = true;
                playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
                // Defaults to a server-side ad in the content player; the clientside flag switches
                // to a client-side ad in a separate player.
                adType = ConvivaSdkConstants.AdType.SERVER_SIDE;
                adPlayer = ConvivaSdkConstants.AdPlayer.CONTENT;
                type = bundle.getString("type");
                if (bundle.getBoolean("clientside", false)) {
                    adType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                    adPlayer = ConvivaSdkConstants.AdPlayer.SEPARATE;
                }
                // The pod index rises before the metadata is built, so the metadata carries the
                // new index.
                podIndex++;
                adMetadata = buildAdMetadata(bundle, type, adType);
                // The break start is reported only within an open session, while the local pod
                // state is set regardless.
                if (videoAnalytics != null && sessionId != -2) {
                    videoAnalytics.reportAdBreakStarted(adPlayer, adType);
                }
                break;
            case CONVIVA_AD_LOAD:
                // An ad still running is ended before the next one loads, so at most one ad is
                // open.
                if (adInProgress) {
                    endAd();
                }
                type = bundle.getString("type");
                adStitcherType = bundle.getString("adStitcherType", "");
                adType = ConvivaSdkConstants.AdType.SERVER_SIDE;
                // An ima stitcher, in any case, marks a client-side ad.
                if (adStitcherType.equalsIgnoreCase("ima")) {
                    adType = ConvivaSdkConstants.AdType.CLIENT_SIDE;
                }
                adMetadata = buildAdMetadata(bundle, type, adType);
                adInfo = buildAdInfo(bundle);
                if (adAnalytics != null) {
                    adAnalytics.reportAdLoaded(adInfo);
                }
                break;
            case CONVIVA_AD_START:
                if (adInProgress) {
                    endAd();
                }
                // Set before the ad is reported so that the ad bitrate helper below sees a running
                // ad.
                adInProgress = true;
                adInfo = buildAdInfo(bundle);
                if (adAnalytics != null) {
                    adAnalytics.setAdInfo(adInfo);
                    adAnalytics.reportAdStarted();
                    adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
                    // New random id that EVENT_AD_COMPLETE compares with adEndId.
                    adStartId = new Random().nextInt();
                }
                if (bundle.containsKey("adBitrate")) {
                    reportAdBitrate(bundle.getInt("adBitrate", 0));
                }
                break;
            case CONVIVA_AD_END:
                endAd();
                break;

            case CONVIVA_AD_SKIPPED:
                if (adAnalytics != null) {
                    adAnalytics.reportAdSkipped();
                }
                break;

            case CONVIVA_AD_POD_END:
                endAdBreak();
                break;
        }
    }

    /**
     * Ends the ad break locally and, within an open session, in Conviva; playback state returns to
     * stop so later playhead events can report playing again.
     */
    private void endAdBreak() {
        adPodInProgress = false;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;

        if (videoAnalytics != null && sessionId != -2) {
            videoAnalytics.reportAdBreakEnded();
        }
    }

    /**
     * Clears the flag, records the start id as ended, and reports the stopped state before the ad
     * end.
     */
    private void endAd() {
        adInProgress = false;
        if (adAnalytics != null) {
            adEndId = adStartId;
            adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.STOPPED);
            adAnalytics.reportAdEnded();
        }
    }

    /**
     * Uses a non-empty adTitle, else the ad id, which is "NA" when absent.
     */
    private String getAdTitle(Bundle bundle) {
        if (bundle.containsKey("adTitle") && bundle.getString("adTitle", "").length() > 0) {
            return bundle.getString("adTitle");
        }
        return getAdId(bundle);
    }

    /**
     * Builds the ad info for load, start and failure events as a copy of the base ad metadata,
     * overwritten with bundle values. Missing bundle keys fall back to "NA", the SDK framework
     * name and version, or null for duration and sequence.
     */
    private HashMap<String, Object> buildAdInfo(Bundle bundle) {
        HashMap<String, Object> adInfo = new HashMap<String, Object>(adMetadata);

        String ownerId = JalvilixConfig.getInstance().ownerId;
        String id = getAdId(bundle);
        String adTitle = getAdTitle(bundle);

        // For one configured owner id the ad id is put in brackets before the title, e.g. id 7 and
        // title Promo give "[7] Promo".
        if (ownerId.equalsIgnoreCase("66615243")) {
            adTitle = "[" + id + "] " + adTitle;
        }

        String framework = bundle.getString("frameworkName") != null ?
                           bundle.getString("frameworkName") : "Jalvilix Android SDK";

        String frameworkVersion = bundle.getString("frameworkVer") != null ?
                            bundle.getString("frameworkVer") : SdkInfo.VERSION;

        adInfo.put("Conviva.assetName", adTitle);

        String streamUrl = translateMacros(contentMetadata.get("streamUrl"));

        if (streamUrl == null || streamUrl.isEmpty()) {
            streamUrl = String.valueOf(new Timestamp(System.currentTimeMillis()).getTime());
        }

        adInfo.put("Conviva.streamUrl", streamUrl);
        adInfo.put("Conviva.framework", framework);
        adInfo.put("Conviva.frameworkVersion", frameworkVersion);
        adInfo.put("Conviva.isLive", !bundle.getBoolean("curIsVod", true));
        adInfo.put("Conviva.duration", bundle.get("duration"));
        adInfo.put("Conviva.encodedFrameRate", 30);

        // The resource is the CDN provider or "NA", but any ad not flagged clientside has it
        // replaced by a fixed CDN name.
        if (cdnProvider != null && !cdnProvider.isEmpty()) {
            adInfo.put("Conviva.defaultResource", cdnProvider);
        } else {
            adInfo.put("Conviva.defaultResource", "NA");
        }

        if (!bundle.getBoolean("clientside", false)) {
            adInfo.put("Conviva.defaultResource", "Google Cloud CDN");
        }

        // Overrides the technology in the base metadata, which came from the stitcher type or the
        // pod flag.
        adInfo.put("c3.ad.technology", bundle.getBoolean("clientside", false) ? "Client Side" : "Server Side");
        adInfo.put("c3.ad.id", id);
        adInfo.put("c3.ad.system", bundle.getString("system", "NA"));
        /********************* Hardcoded values for ad info START *****************/
        adInfo.put("c3.ad.position", getAdPosition(bundle.getString("type", "NA")));
        adInfo.put("c3.ad.isSlate", "false");
        adInfo.put("c3.ad.mediaFileApiFramework", "NA");
        adInfo.put("c3.ad.adStitcher", "Akta");
        /********************* Hardcoded values for ad info END *****************/
        adInfo.put("c3.ad.firstAdSystem", bundle.getString("firstAdSystem", "NA"));
        adInfo.put("c3.ad.firstAdId", bundle.getString("firstAdId", "NA"));
        adInfo.put("c3.ad.firstCreativeId", bundle.getString("firstCreativeId", "NA"));
        adInfo.put("c3.ad.creativeId", bundle.getString("creativeId", "NA"));
        adInfo.put("c3.ad.sequence", bundle.get("seq"));

        return adInfo;
    }

    /**
     * Session id and macro resolution both go through the shared mapper; with no mapper the id is
     * empty and strings pass through unchanged.
     */
    private String getSessionId() {
        ComscoreMapper mapper = ComscoreMapper.getInstance();

        if (mapper != null)
            return mapper.sessionId;

        return "";
    }

    private String translateMacros(String str) {
        ComscoreMapper mapper = ComscoreMapper.getInstance();

        if (mapper != null) {
            return mapper.resolve(str);
        }

        return str;
    }

    /**
     * With no mapper the result is an empty map, so nothing from the configuration gets mapped.
     */
    private HashMap<String, String> getMappedMetadata(JSONObject data) {
        HashMap<String, String> m = new HashMap<>();
        ComscoreMapper mapper = ComscoreMapper.getInstance();

        if (mapper != null) {
            return mapper.resolveAll(data);
        }

        return m;
    }

    /*
     * Attempts to map the provided ad ID to the appropriate identifier for reporting
     */
    private String getAdId(Bundle bundle) {
        // Keys are checked in the order adid, adId, adID; the first one present wins, even when
        // its value is null.
        String adId = "NA";

        if (bundle.containsKey("adid")) {
            adId = bundle.getString("adid");
        } else if (bundle.containsKey("adId")) {
            adId = bundle.getString("adId");
        } else if (bundle.containsKey("adID")) {
            adId = bundle.getString("adID");
        }

        return adId;
    }

    /**
     * Handles load, ad and program data events; it always returns false, so no player
     * reinitialisation is requested.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String origin, Bundle bundle) {
        boolean playerReinitializationRequired = false;
        boolean isRetrying;
        boolean isGoingToLive;
        boolean restart;

        switch (event) {

            case AD_FAILURE:
                handleSessionEvent(ConvivaEvent.CONVIVA_AD_SESSION_ERROR, bundle);
                break;

            case VIDEO_LOAD_SUCCESS:
                isRetrying = bundle.getBoolean("isRetrying", false);
                isGoingToLive = bundle.getBoolean("isGoingToLive", false);
                restart = bundle.getBoolean("isRestarting", false);
                // Any pending delayed close is cancelled first, so the timer cannot end a session
                // that this load is about to resume or replace.
                cancelSessionClose();

                // Moving to live while a session is open leaves that session untouched.
                if (isGoingToLive && sessionId != -2) {
                    break;
                }

                // A retry or restart is treated as buffering within the existing session.
                if (isRetrying || restart) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_BUFFERING_START, bundle);
                } else {
                    // With no close delay, or no error pending, the open session is ended and a
                    // new one started. With an error pending, the same content resumes the session
                    // as buffering, while different content falls through to a new session after
                    // resumeSameContent ends the old one.
                    if (JalvilixConfig.getInstance().conviva.sessionClosedDelay == 0
                            || (!sessionEnded && !sessionClosed)) {
                        if (sessionId != -2) {
                            handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                        }
                    } else if (resumeSameContent(bundle)) {
                        handleSessionEvent(ConvivaEvent.CONVIVA_BUFFERING_START, bundle);
                        break;
                    }

                    // From here a new session starts: state is reset, metadata loaded, then the
                    // session start event sent.
                    resetState();
                    errorReported = false;
                    sessionActive = true;

                    loadContentMetadata(bundle);
                    handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                }
                break;
            case VIDEO_LOAD_FAILURE:
                sessionActive = false;
                // The failure message, or the event name, becomes the error reason.
                bundle.putString("reason", bundle.getString("message", event.toString()));
                handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, bundle);
                break;

            case AD_LOADED:
                handleSessionEvent(ConvivaEvent.CONVIVA_AD_LOAD, bundle);
                break;

            case NEW_PROGRAM_WILL_START:
                // A new program ends any open ad and ad break.
                endActiveAds(bundle);
                break;

            case NEW_PROGRAM_METADATA:
                // Metadata text containing "exception" is only logged and otherwise ignored.
                if (bundle.containsKey("metaDataString") &&
                    bundle.getString("metaDataString").contains("exception")) {

                    AnvtLog.d(TAG, bundle.getString("metaDataString", ""));
                    break;
                }

                // loadContentMetadata clears contentMetadata, so the current stream URL is saved
                // and restored to keep it across programs.
                String streamUrl = contentMetadata.get("streamUrl");
                loadContentMetadata(bundle);
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    contentMetadata.put("streamUrl", streamUrl);
                }
                updateContentInfo();
                break;
        }

        return playerReinitializationRequired;
    }

    /**
     * Decides whether a reload after an error continues the open session. Different content ends
     * the session and returns false; the same content, compared without case, refreshes the
     * metadata and content info and returns true. No open session, no current id, a null new id or
     * a parse error all return false.
     */
    private boolean resumeSameContent(Bundle bundle) {
        if (bundle.getString("videoJson") != null) {
            try {
                JSONObject data = new JSONObject(bundle.getString("videoJson"));
                String newContentId = getContentId(data);

                if (newContentId == null) {
                    return false;
                }

                if (sessionId != -2 && currentContentId != null &&
                        !currentContentId.equalsIgnoreCase(newContentId)) {
                    sessionEnded = false;
                    sessionClosed = false;
                    handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                    return false;
                }

                if (sessionId != -2 && currentContentId != null &&
                        currentContentId.equalsIgnoreCase(newContentId)) {
                    loadContentMetadata(bundle);
                    contentInfo = buildContentMetadata();

                    if (videoAnalytics != null) {
                        videoAnalytics.setContentInfo(contentInfo);
                    }

                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    /**
     * Uses upload_id, else derived_metadata.id; returns null when derived metadata exists without
     * an id, and an empty string when neither is present.
     */
    private String getContentId(JSONObject data) {
        String contentId = data.optString("upload_id", "");
        if (contentId.isEmpty()) {
            JSONObject derived = data.optJSONObject("derived_metadata");

            if (derived != null) {
                contentId = derived.optString("id", "");
                if (contentId.isEmpty()) {
                    contentId = null;
                }
            }
        }
        return contentId;
    }

    /**
     * Ends the open ad and then the open ad break; each is skipped when not in progress.
     */
    private void endActiveAds(Bundle bundle) {
        if (adInProgress) {
            handleSessionEvent(ConvivaEvent.CONVIVA_AD_END, bundle);
        }

        if (adPodInProgress) {
            handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
        }
    }

    /**
     * Tracks ad completion, seeks, pod end, CDN changes and user context data, then leaves the
     * return value to the base handler.
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent event, Bundle bundle) {
        switch (event) {
            case EVENT_AD_COMPLETE:
                // Both ids are -1 until an ad starts, differ while a started ad runs, and are
                // equal once endAd copies the start id; the adInProgress check prevents a second
                // end.
                if (adEndId != adStartId) {
                    if (adInProgress) {
                        handleSessionEvent(ConvivaEvent.CONVIVA_AD_END, bundle);
                    }
                }
                break;

            case EVENT_SEEK_STARTED:
                // Set before the seek start is reported; the playhead handler or a resume clears
                // it.
                seeking = true;
                handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, bundle);
                break;

            case EVENT_AD_POD_END:
                if (adPodInProgress) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                break;

            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (bundle != null) {
                    // cdnProvider becomes null when the bundle lacks the key, and content info is
                    // resent only for a non-null provider.
                    cdnProvider = bundle.getString("jalvilixCDNProvider");
                    if (cdnProvider != null) {
                        updateContentInfo();
                    }
                }
                break;

            case EVENT_USER_DATA:
                String userData = bundle.getString("userData");

                if (userData != null) {
                    try {
                        JSONObject data = new JSONObject(userData);
                        // Only the conviva object is kept; a malformed string leaves the previous
                        // data in place.
                        userConvivaData = data.optJSONObject("conviva");
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
                break;

        }

        return super.onPlayerEvent(event, bundle);
    }

    /**
     * Maps player video events to session events and always returns false.
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent ev, Bundle bundle) {
        switch (ev) {
            case REQUEST_SESSION_RESTART:
                // A restart request ends the session without opening one; the next load opens the
                // new one.
                endSession();
                break;

            case VIDEO_PLAYLIST_COMPLETED:
                // A playlist ending during an ad clears the ad flag in the bundle before ending
                // ads, so the handlers it reaches treat the bundle as content.
                if (bundle.getBoolean("curIsAd", false)) {
                    bundle.putBoolean("curIsAd", false);
                    endActiveAds(bundle);
                }
                break;


            case STREAMINFO_CONTENT_STARTED:
                endActiveAds(bundle);
                break;

            case STREAMINFO_AD_STARTED:
                // An ad start means playback continues, so both ending flags are cleared.
                sessionEnded = false;
                sessionClosed = false;
                handleSessionEvent(ConvivaEvent.CONVIVA_AD_START, bundle);
                break;

            case STREAMINFO_ADPOD_STARTED:
                // Saved before pod handling so a later session start can replay it; an open pod is
                // ended before the new one starts.
                adPodBundle = bundle;
                if (adPodInProgress) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                handleSessionEvent(ConvivaEvent.CONVIVA_AD_POD_START, bundle);
                break;

            case VIDEO_STARTED:
                if (!bundle.getBoolean("curIsAd")) {
                    endActiveAds(bundle);
                }

                // A duration marked unknown at session start is cleared once video starts, and
                // content info is resent so the duration can be included.
                if (durationUnknown) {
                    durationUnknown = false;
                    updateContentInfo();
                }
                sessionEnded = false;
                sessionClosed = false;
                handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                break;
            case VIDEO_PAUSED:
                handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PAUSED, bundle);
                break;

            case VIDEO_RESUMED:
                // A resume ends an open seek before playing is reported.
                if (seeking) {
                    seeking = false;
                    handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                }
                handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                break;

            case VIDEO_BUFFERING_STARTED:
                // During an ad, buffering goes to the ad session only. For content, ads are ended
                // and buffering is reported only once playback has started and the playhead has
                // advanced.
                if (adInProgress) {
                    if (adAnalytics != null) {
                        adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.BUFFERING);
                    }
                } else {
                    endActiveAds(bundle);
                    if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadSeconds > 0) {
                        handleSessionEvent(ConvivaEvent.CONVIVA_BUFFERING_START, bundle);
                    }
                }
                break;
            case VIDEO_BUFFERING_COMPLETED:
                if (adInProgress) {
                    if (adAnalytics != null) {
                        adAnalytics.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING);
                    }
                } else if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadSeconds > 0) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }
                break;

            case VIDEO_BITRATE_CHANGED:
                handleSessionEvent(ConvivaEvent.CONVIVA_BITRATE_UPDATE, bundle);
                break;

            case VIDEO_ENDED:
                // The session ends on video end only when one is active, the end is not a move to
                // live, and either no close delay is set or no error is pending; ad state is
                // cleared afterwards.
                if (sessionActive && (!bundle.containsKey("isGoingToLive") ||
                        !bundle.getBoolean("isGoingToLive", false))
                        && (JalvilixConfig.getInstance().conviva.sessionClosedDelay == 0 || !sessionEnded)) {
                    handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);

                    resetAdState();
                }
                break;

            case STREAMINFO_AD_SKIPPED:
            case IMA_AD_SKIPPED:
                handleSessionEvent(ConvivaEvent.CONVIVA_AD_SKIPPED, bundle);
                break;

            case VIDEO_PLAYHEAD:
                // ts is in milliseconds, e.g. 12500 gives 12.5 seconds; a move of more than half a
                // second counts as a position change.
                float playhead = bundle.getLong("ts", 0) / 1000.0f;
                boolean positionChanged = false;

                if (Math.abs(playheadSeconds - playhead) > 0.5f) {
                    positionChanged = true;
                }

                // The first playhead after a seek start records the target; a later one ends the
                // seek once the tracked playhead is more than 0.1 seconds away from it.
                if (seeking) {
                    if (seekTarget == -1) {
                        seekTarget = playhead;
                        playheadSeconds = playhead;
                    } else if (Math.abs(playheadSeconds - seekTarget) > 0.1f) {
                        seeking = false;
                        seekTarget = -1;
                        handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                    }
                }

                // The first content playhead past zero in a session ends any ads and reports
                // playing.
                if (playheadSeconds == 0 && playhead > 0 &&
                        !bundle.getBoolean("curIsAd", false)) {
                    endActiveAds(bundle);
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }

                // While playing, the playhead is tracked on every event; when stopped or
                // buffering, a position change alone switches to playing.
                if (playbackState == PlaybackState.PLAYBACK_STATE_PLAYING) {
                    playheadSeconds = playhead;
                } else if ((positionChanged &&
                      (playbackState == PlaybackState.PLAYBACK_STATE_STOP ||
                      playbackState == PlaybackState.PLAYBACK_STATE_BUFFERING))) {
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    handleSessionEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                    playheadSeconds = playhead;
                }
                break;

            case CHROMECAST_CONNECTED:
                // Casting ends the session and blocks reporting until casting stops.
                disableSession();
                break;

            case CHROMECAST_DISCONNECTED:
                // Re-enabled before the start so handleSessionEvent does not drop it; the start
                // event reads no bundle, so an empty one is enough.
                disabled = false;
                Bundle dummy = new Bundle();
                handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_START, dummy);
                break;

            case VIDEO_PLAYBACK_ERROR:
                // With a close delay errorReported stays false, so every playback error is
                // reported; with no delay only the first is. A session is started first when none
                // is open, so the error has one to attach to.
                if (!errorReported) {
                    if (JalvilixConfig.getInstance().conviva.sessionClosedDelay == 0)
                        errorReported = true;
                    if (sessionId == -2) {
                        handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                    }
                    bundle.putString("reason", bundle.getString("message", ev.toString()));
                    handleSessionEvent(ConvivaEvent.CONVIVA_SESSION_ERROR, bundle);
                }
                break;
            case VIDEO_PREPARED:
                // Only a known CDN provider updates the content info.
                String cdn = bundle.getString("jalvilixCDNProvider", "unknown");

                if (!cdn.equalsIgnoreCase("unknown")) {
                    cdnProvider = cdn;
                    updateContentInfo();
                }
                break;
        }
        return false;
    }


    /**
     * The session is ended before the flag makes handleSessionEvent drop events.
     */
    private void disableSession() {
        endSession();
        disabled = true;
    }

    /**
     * With no close delay the clients and the SDK are released; with one, only an open session not
     * already pending close is ended, and the clients are kept.
     */
    @Override
    public void onPlayerClosed() {
        sessionActive = false;
        if (JalvilixConfig.getInstance().conviva.sessionClosedDelay == 0) {
            releaseClients();
        } else if (!sessionEnded && !sessionClosed) {
            endSession();
        }
    }

    /**
     * Ends the session first so its end events are sent before the clients go; the callback is
     * removed before the video client is released, and the SDK itself is released last.
     */
    private void releaseClients() {
        endSession();
        if (adAnalytics != null) {
            adAnalytics.release();
            adAnalytics = null;
        }

        if (videoAnalytics != null) {
            videoAnalytics.setCallback(null);
            videoAnalytics.release();
            videoAnalytics = null;
        }
        ConvivaAnalytics.release();
    }

    /**
     * Ends the session after the configured delay in milliseconds, on the timer's own thread.
     */
    private void scheduleSessionClose() {
        closeTimer = new Timer();
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                endSession();
                closeTimer = null;
            }
        }, JalvilixConfig.getInstance().conviva.sessionClosedDelay);
    }

    private void cancelSessionClose() {
        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }
    }

    /**
     * App state changes are reported only while a session is active and reporting is not disabled.
     */
    @Override
    public void onBackground() {
        if (!sessionActive) {
            return;
        }
        if (!disabled) {
            ConvivaAnalytics.reportAppBackgrounded();
        }
    }

    @Override
    public void onForeground() {
        if (!sessionActive) {
            return;
        }
        if (!disabled) {
            ConvivaAnalytics.reportAppForegrounded();
        }
    }

    @Override
    public void update(String data) {
    }

    /**
     * Called through the SDK callback set in setupPlayerInfo; outside ad breaks it reports the
     * buffer length as -1, the playhead in milliseconds from its whole-second part, and a fixed 30
     * frames per second.
     */
    @Override
    public void update() {
        if (videoAnalytics != null && playbackState != PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS) {
            videoAnalytics.reportPlaybackMetric("Conviva.playback_buffer_length", -1);
            videoAnalytics.reportPlaybackMetric("Conviva.playback_head_time", (long) playheadSeconds * 1000);
            videoAnalytics.reportPlaybackMetric("Conviva.playback_frame_rate", 30);
        }
    }
}
