/*
 * Reports video playback to comScore streaming analytics, turning the SDK's data, player and video
 * events into play, pause, end and seek notifications with content or advertisement metadata. A
 * load start clears the accumulated labels and metadata. The load-success video JSON then fills
 * customData either from the configured mapping or from the JSON fields, and live program metadata
 * events refill it later. buildContentMetadata turns customData into ContentMetadata, putting
 * eight keys into dedicated fields and the rest into custom labels. Shared flags (contentPlaying,
 * inAdBreak, isVod, awaitingLiveMetadata, playbackSessionCreated) track where playback stands, so
 * an open ad or content segment is ended before the next one starts.
 */
package com.jalvilix.androidsdk.analytics2;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.UsagePropertiesAutoUpdateMode;
import com.comscore.streaming.AdvertisementMetadata;
import com.comscore.streaming.AdvertisementType;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.ContentType;
import com.comscore.streaming.StreamingAnalytics;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ComScoreManager extends BaseEventHandler
{
    private static final String TAG = "ComScoreManager";
    private static final String DEFAULT_APP_NAME = "JalvilixAndroidApp";
    /**
     * Each of these keys already feeds a dedicated ContentMetadata field in buildContentMetadata,
     * so excluding them keeps them from also appearing as custom labels; other keys such as
     * ns_st_en, ns_st_pu and c8 travel as custom labels.
     */
    private static final ImmutableSet<String> CUSTOM_EXCLUDED_KEYS = ImmutableSet.<String>builder().add(
            "ns_st_ci",
            "ns_st_cl",
            "c3",
            "c4",
            "c6",
            "ns_st_st",
            "ns_st_pr",
            "ns_st_ep").build();
    private StreamingAnalytics streamingAnalytics;
    private ContentMetadata contentMetadata = null;
    /**
     * Labels for the current video, keyed by label name; filled by the mapping, video JSON, live
     * metadata and userData overrides, and cleared on each load start.
     */
    private HashMap<String, String> customData;

    private boolean contentPlaying;
    private boolean isVod;
    private boolean isEpisode;


    private boolean inAdBreak;
    private boolean playbackSessionCreated;
    /**
     * Time in milliseconds of the last stream change, or 0 when no live metadata timeout check is
     * pending.
     */
    private long lastStreamChangeTime;
    /**
     * The comscore object from the latest userData, or null; its keys are copied over customData
     * after every metadata fill.
     */
    private JSONObject comscoreJson;
    /**
     * Set while a live stream waits for program metadata; handleNewProgramMetadata clears it, and
     * the playhead timeout uses it to decide on the channel-only fallback.
     */
    private boolean awaitingLiveMetadata = false;
    private final ComscoreMapper mapper = ComscoreMapper.getInstance();

    private enum TagEvent
    {
        PREROLL_START,
        MIDROLL_START,
        POSTROLL_START,
        AD_STOP,
        CONTENT_START,
        CONTENT_STOP,
        CONTENT_PAUSE
    }

    /**
     * Sets up the global Analytics configuration and starts it, then creates this manager's
     * StreamingAnalytics; implementation and project ids are set only when the config provides
     * them.
     */
    public ComScoreManager(Context context)
    {
        super();
        // A missing, empty or still-placeholder "[appname]" value falls back to DEFAULT_APP_NAME.
        String appName = JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.appname.toString());
        if (appName == null || appName.isEmpty() || appName.equalsIgnoreCase("[appname]"))
        {
            appName = DEFAULT_APP_NAME;
        }

        PublisherConfiguration puconf = new PublisherConfiguration.Builder().publisherId(
                JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c2.toString())).build();
        Analytics.getConfiguration().addClient(puconf);
        Analytics.getConfiguration().setApplicationName(appName);
        Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(UsagePropertiesAutoUpdateMode.FOREGROUND_ONLY);
        Analytics.start(context);
        streamingAnalytics = new StreamingAnalytics();
        if (JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.implementation_id.toString()) != null)
        {
            streamingAnalytics.setImplementationId(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.implementation_id.toString()));
        }

        if (JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.project_id.toString()) != null)
        {
            streamingAnalytics.setProjectId(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.project_id.toString()));
        }
        customData = new HashMap<>();
        contentPlaying = false;

        AnvtLog.d(TAG, "ComScore Analytics Manager is initialized.");
    }


    /**
     * Maps a tag event to its comScore call, creating the playback session on the first use after
     * each load so that every notify call has a session of its own video.
     */
    private void sendTagEvent(TagEvent event, Bundle eventData)
    {
        AnvtLog.d(TAG, "ComScore streaming tag event: " + event.toString() + " fired.");
        if (!playbackSessionCreated)
        {
            streamingAnalytics.createPlaybackSession();
            playbackSessionCreated = true;
        }
        // Live pre- and mid-rolls both report as AdvertisementType.LIVE; only VOD tells their
        // position apart.
        if (event == TagEvent.PREROLL_START)
        {
            if (isVod)
            {
                fireAdStart(AdvertisementType.ON_DEMAND_PRE_ROLL, eventData);
            } else
            {
                fireAdStart(AdvertisementType.LIVE, eventData);
            }
        } else if (event == TagEvent.MIDROLL_START)
        {
            if (isVod)
            {
                fireAdStart(AdvertisementType.ON_DEMAND_MID_ROLL, eventData);
            } else
            {
                fireAdStart(AdvertisementType.LIVE, eventData);
            }
        } else if (event == TagEvent.POSTROLL_START)
        {
            // Post-rolls use the on-demand post-roll type whether or not the stream is VOD.
            fireAdStart(AdvertisementType.ON_DEMAND_POST_ROLL, eventData);
        } else if (event == TagEvent.AD_STOP)
        {
            // Ad stops and content stops both end through notifyEnd.
            fireEnd();
        } else if (event == TagEvent.CONTENT_START)
        {
            fireContentStart();
        } else if (event == TagEvent.CONTENT_STOP)
        {
            fireEnd();
        } else if (event == TagEvent.CONTENT_PAUSE)
        {
            firePause();
        }
    }


    /**
     * Resolves every entry of the configured mapping through ComscoreMapper and merges the results
     * into customData, overwriting keys already present.
     */
    private void applyMapping()
    {
        customData.putAll(mapper.resolveAll(JalvilixConfig.getInstance().comscore.mapping));
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String msg, Bundle dataBundle)
    {
        // A missing videoJson string skips the load, and parse or handling failures are swallowed;
        // every branch returns false.
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS)
        {
            try
            {
                String videoJsonStr = dataBundle.getString("videoJson");
                if (videoJsonStr == null) return false;
                handleVideoJson(new JSONObject(videoJsonStr));
                applyUcfrLabel();
            } catch (Throwable t)
            {
                //ignore errors
            }
        } else if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED)
        {
            // A new load drops the previous video's labels and metadata so that none of them carry
            // over, and its first tag event opens a new playback session.
            customData.clear();
            contentMetadata = null;
            playbackSessionCreated = false;

        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA)
        {
            // The string is only parsed when no mapping is configured; the mapping path ignores
            // it.
            String metaDataString =  dataBundle.getString("metaDataString");
            handleNewProgramMetadata(metaDataString);
        }

        return false;
    }

    private void applyUcfrLabel()
    {
        try
        {
            // cs_ucfr is looked up in the custom labels, which are a copy, so removing it leaves
            // customData unchanged.
            HashMap<String, String> customLabels = buildCustomLabels();
            if (!customLabels.containsKey("cs_ucfr")) return;

            String ucfr = customLabels.remove("cs_ucfr");
            PublisherConfiguration puconf = Analytics.getConfiguration().getPublisherConfiguration(
                    JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c2.toString()));
            // Stored as a persistent label on the publisher configuration for the c2 id before a
            // hidden event is sent; any exception is swallowed so load handling continues.
            puconf.setPersistentLabel("cs_ucfr", ucfr);
            Analytics.notifyHiddenEvent();
        } catch (Exception ignored)
        {

        }
    }

    @Override
    public boolean onPlayerEvent(SdkInfo.PlayerEvent playerEvent, Bundle eventData)
    {
        // Live only: if content is playing it is ended and a live mid-roll started. inAdBreak is
        // set either way, so program metadata arriving later can start the mid-roll itself.
        if (playerEvent == SdkInfo.PlayerEvent.EVENT_NEW_BROADCAST_AD)
        {
            if (isVod) return false;
            if (contentPlaying)
            {
                sendTagEvent(TagEvent.CONTENT_STOP, eventData);
                sendTagEvent(TagEvent.MIDROLL_START, eventData);
            }
            inAdBreak = true;
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_AD_POD_END)
        {
            // For live streams an open ad break is ended before content restarts; CONTENT_START is
            // sent even when no ad break was open.
            if (!isVod)
            {
                if (inAdBreak)
                {
                    inAdBreak = false;
                    sendTagEvent(TagEvent.AD_STOP, eventData);
                }
                sendTagEvent(TagEvent.CONTENT_START, eventData);
            }


        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_USER_DATA)
        {
            String userDataStr = eventData.getString("userData");
            if (userDataStr != null)
            {
                try
                {
                    // optJSONObject yields null when userData has no comscore object, which drops
                    // earlier overrides; a parse failure keeps the previous value.
                    comscoreJson = new JSONObject(userDataStr).optJSONObject("comscore");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_STREAM_CHANGED)
        {
            // Starts the live metadata timeout that VIDEO_PLAYHEAD checks.
            lastStreamChangeTime = System.currentTimeMillis();
        } else if (playerEvent == SdkInfo.PlayerEvent.EVENT_SEEK_STARTED)
        {
            if (this.streamingAnalytics != null) this.streamingAnalytics.notifySeekStart();
        }
        return super.onPlayerEvent(playerEvent, eventData);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle  eventdata)
    {
        if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_STARTED)
        {
            // A repeat start while content plays changes nothing.
            if (contentPlaying) return super.onVideoEvent(videoEvent, eventdata);

            // Built once per load, since contentMetadata is null only after a load start; live
            // streams then begin waiting for program metadata.
            if (contentMetadata == null)
            {
                contentMetadata = buildContentMetadata();
            }
            if (!isVod)
            {
                awaitingLiveMetadata = true;
            }
        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED)
        {
            // An open ad is ended first, so an ad end always precedes the content start.
            if (inAdBreak)
            {
                inAdBreak = false;
                sendTagEvent(TagEvent.AD_STOP, eventdata);
            }

            sendTagEvent(TagEvent.CONTENT_START, eventdata);

            // For VOD with a mapping, ns_st_cl is re-resolved after the start was sent, so the new
            // value only reaches metadata built after this point.
            if (isVod && JalvilixConfig.getInstance().comscore.mapping != null)
            {
                customData.put("ns_st_cl", mapper.resolve(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
            }
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED)
        {
            contentPlaying = false;
            // Only one end is sent: the ad's if an ad break is open, otherwise the content's.
            if (inAdBreak)
            {
                sendTagEvent(TagEvent.AD_STOP, eventdata);
            } else
            {
                sendTagEvent(TagEvent.CONTENT_STOP, eventdata);
            }
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR)
        {
            // An end is sent only if content was marked playing; an error while paused or before
            // any start sends nothing.
            if (inAdBreak && contentPlaying)
            {
                sendTagEvent(TagEvent.AD_STOP, eventdata);
            } else if (contentPlaying)
            {
                sendTagEvent(TagEvent.CONTENT_STOP, eventdata);
            }
            contentPlaying = false;
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PAUSED)
        {
            // Pauses during an ad break are not reported, but contentPlaying is still cleared;
            // resume likewise restarts content only outside an ad break.
            if (!inAdBreak) sendTagEvent(TagEvent.CONTENT_PAUSE, eventdata);
            contentPlaying = false;
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_RESUMED)
        {
            if (!inAdBreak) sendTagEvent(TagEvent.CONTENT_START, eventdata);
            contentPlaying = true;
        } else if (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED)
        {
            if (isVod && JalvilixConfig.getInstance().comscore.mapping != null)
            {
                customData.put("ns_st_cl", mapper.resolve(JalvilixConfig.getInstance().comscore.mapping.optString("ns_st_cl", "")));
            }
            // A new ad first ends any ad still open, so back-to-back ads each get an end before
            // the next start. With no type the start is skipped, but inAdBreak is still set.
            if (inAdBreak) sendTagEvent(TagEvent.AD_STOP, eventdata);
            String type = eventdata.getString("type");
            if (type != null)
            {
                sendTagEvent(parseAdType(type), eventdata);
            }
            inAdBreak = true;
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD)
        {
            // Enters once the timeout has passed since a stream change: e.g. with
            // metadataLookupTimeout 5000 and a change at time T, the first playhead after T+5000
            // enters. If program metadata has not arrived by then, content restarts with only the
            // channel id plus userData overrides.
            if (lastStreamChangeTime != 0 && System.currentTimeMillis() - lastStreamChangeTime > JalvilixConfig.getInstance().video.metadataLookupTimeout)
            {
                if (awaitingLiveMetadata)
                {
                    if (contentPlaying)
                    {
                        sendTagEvent(TagEvent.CONTENT_STOP, eventdata);
                    }
                    customData.clear();
                    customData.put("ns_st_ci", mapper.resolve("{{CHANNEL_ID}}"));
                    addCustomMappings();
                    contentMetadata = buildContentMetadata();
                    sendTagEvent(TagEvent.CONTENT_START, eventdata);
                }
                // Resetting the time to 0 stops further checks until the next stream change, and
                // the stream is again marked as waiting.
                awaitingLiveMetadata = true;
                lastStreamChangeTime = 0;
            }
        }
        return super.onVideoEvent(videoEvent, eventdata);
    }

    @Override
    public void onBackground()
    {
        Analytics.notifyExitForeground();
        // Leaves inAdBreak set after ending the ad, so onForeground can resume it with notifyPlay.
        if (inAdBreak) sendTagEvent(TagEvent.AD_STOP, null);
    }

    @Override
    public void onForeground()
    {
        Analytics.notifyEnterForeground();
        if (inAdBreak) streamingAnalytics.notifyPlay();
    }

    private void handleVideoJson(JSONObject videoJson)
    {
        contentPlaying = false;
        inAdBreak = false;
        String videoType = videoJson.optString("video_type");
        // video_type "2" means live and "1" means a VOD episode. Any other value, including a
        // missing one that optString returns as "", is VOD but not an episode.
        isVod = !(videoType.equalsIgnoreCase("2"));
        isEpisode = videoType.equalsIgnoreCase("1");
        if (isVod)
        {
            // A configured mapping takes the place of the JSON fields for VOD.
            if (JalvilixConfig.getInstance().comscore.mapping != null)
            {
                applyMapping();
            } else
            {
                populateVodMetadata(videoJson);
            }
        } else
        {
            try
            {
                // For live, missing fields become "*null", and program_name falls back to
                // def_title.
                String uploadId = videoJson.optString("upload_id", "*null");
                String defTitle = videoJson.optString("def_title", "*null");
                String progName = videoJson.optString("program_name", defTitle);
                customData.put("ns_st_ci", uploadId);
                customData.put("ns_st_en", defTitle);
                customData.put("ns_st_pr", progName);
            } catch (Throwable t)
            {
                //ignore
            }
        }
        // userData overrides run last, so they win over both the mapping and the JSON fields.
        addCustomMappings();
    }

    private void addCustomMappings()
    {
        if (comscoreJson != null)
        {
            Iterator<String> keys = comscoreJson.keys();

            while (keys.hasNext())
            {
                String key = keys.next();
                // Each value goes through optString, so non-string values are stored in string
                // form and existing keys are overwritten.
                customData.put(key, comscoreJson.optString(key));
            }
        }
    }

    private void handleNewProgramMetadata(String evtJsonStr)
    {
        if (JalvilixConfig.getInstance().comscore.mapping != null)
        {
            applyMapping();
        } else
        {
            populateLiveMetadata(evtJsonStr);
        }
        addCustomMappings();
        // An ad break opened by EVENT_NEW_BROADCAST_AD before metadata arrived starts its mid-roll
        // here, with no ad duration since the bundle is null.
        if (inAdBreak) sendTagEvent(TagEvent.MIDROLL_START, null);
        // Marks content playing and ends the wait so the VIDEO_PLAYHEAD fallback does not fire; no
        // play notification is sent here.
        contentPlaying = true;
        awaitingLiveMetadata = false;
    }

    private void firePause()
    {
        AnvtLog.d(TAG, "Firing video pause event");
        this.streamingAnalytics.notifyPause();
    }

    private void fireEnd()
    {
        AnvtLog.d(TAG, "Firing video stop event");
        this.streamingAnalytics.notifyEnd();
    }

    private void fireContentStart()
    {
        // Built lazily if no earlier start or live path built it in this load.
        if (contentMetadata == null) contentMetadata = buildContentMetadata();
        this.streamingAnalytics.setMetadata(contentMetadata);
        this.streamingAnalytics.notifyPlay();
        contentPlaying = true;
    }

    private ContentMetadata buildContentMetadata()
    {
        // Each dedicated field takes its customData value, or "*null" when the key is absent.
        ContentMetadata.Builder cmdb = new ContentMetadata.Builder().uniqueId(
                customData.containsKey("ns_st_ci") ? customData.get("ns_st_ci") : "*null")
                .publisherName(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()))
                .stationTitle(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()))
                .dictionaryClassificationC3(customData.containsKey("c3") ? customData.get("c3") : "*null")
                .dictionaryClassificationC4(customData.containsKey("c4") ? customData.get("c4") : "*null")
                .dictionaryClassificationC6(customData.containsKey("c6") ? customData.get("c6") : "*null")
                .stationTitle(customData.containsKey("ns_st_st") ? customData.get("ns_st_st") : "*null");

        if (isVod)
        {
            cmdb = cmdb.programTitle(customData.containsKey("ns_st_pr") ? customData.get("ns_st_pr") : "*null")
                    .episodeTitle(customData.containsKey("ns_st_ep") ? customData.get("ns_st_ep") : "*null")
                    .classifyAsCompleteEpisode(isEpisode);
            // ns_st_cl is parsed as a double and truncated to long; e.g. "90000" gives 90000 and
            // "12.9" gives 12, while a non-numeric value is logged and the length left unset.
            if (customData.containsKey("ns_st_cl"))
            {
                try
                {
                    Double cldouble = Double.parseDouble(customData.get("ns_st_cl"));
                    cmdb = cmdb.length(cldouble.longValue());
                } catch (NumberFormatException nfe)
                {
                    AnvtLog.e(TAG, String.format(
                            "Error parsing `ns_st_cl` metadata. Value: \"%s\". Error: %s",
                            customData.get("ns_st_cl"),
                            nfe.getLocalizedMessage()));
                }
            }
        } else
        {
            cmdb = cmdb.programTitle(customData.containsKey("ns_st_pr") ? customData.get("ns_st_pr") : "*null")
                    .episodeTitle(customData.containsKey("ns_st_ep") ? customData.get("ns_st_ep") : "*null");
        }
        if (isVod && isEpisode)
        {
            cmdb.mediaType(ContentType.SHORT_FORM_ON_DEMAND);
        } else if (isVod)
        {
            cmdb.mediaType(ContentType.LONG_FORM_ON_DEMAND);
        } else
        {
            cmdb.mediaType(ContentType.LIVE);
        }
        HashMap<String, String> customLabels = buildCustomLabels();
        // Custom labels are attached only when at least one non-excluded key exists.
        if (customLabels.size() > 0) cmdb.customLabels(customLabels);
        AnvtLog.d("[DEBUG]", "Metadata: " + customData.toString());
        return cmdb.build();
    }

    private HashMap<String, String> buildCustomLabels()
    {
        // Sets.difference is a live view, so the keys are copied into a new map that callers may
        // change without touching customData.
        Set<String> keys = Sets.difference(customData.keySet(), CUSTOM_EXCLUDED_KEYS);
        HashMap<String, String> labels = new HashMap<>();
        for (String key : keys) labels.put(key, customData.get(key));
        AnvtLog.d("[DEBUG]", "CustomData: " + customData.toString());
        return labels;
    }

    private void fireAdStart(int adPosition, Bundle eventdata)
    {
        AnvtLog.d(TAG, "Firing ad start event: " + customData);
        AdvertisementMetadata.Builder admedBuilder = new AdvertisementMetadata.Builder().mediaType(
                adPosition).relatedContentMetadata(contentMetadata);
        if (eventdata != null)
        {
            try
            {

                // Duration is multiplied by 1000 and truncated; e.g. 12.5 gives 12500, and a
                // missing key gives 0.
                double duration = eventdata.getDouble("duration", 0.0);
                admedBuilder.length((long) (duration * 1000));
            } catch (Throwable ignored)
            {
            }
        }
        AdvertisementMetadata admed = admedBuilder.build();
        streamingAnalytics.setMetadata(admed);
        streamingAnalytics.notifyPlay();
        inAdBreak = true;
    }

    private void populateLiveMetadata(String evtJsonStr)
    {
        try
        {
            JSONObject obj = new JSONObject(evtJsonStr);
            JSONObject jEventObj = obj.optJSONObject("event");
            // The channel id comes from the mapper's {{CHANNEL_ID}} resolution, not from the event
            // JSON.
            final String channelId = mapper.resolve("{{CHANNEL_ID}}");
            customData.put("ns_st_ci", channelId);

            if (jEventObj != null)
            {
                String defTitle = jEventObj.optString("def_title", "*null");
                customData.put("ns_st_en", defTitle);
            }

        } catch (JSONException | NullPointerException e)
        {
            // On a parse failure only the log is written; the config defaults below still apply
            // and the metadata is still rebuilt.
            AnvtLog.e(TAG, "Can't get metadata for Live");
            e.printStackTrace();
        }

        // pull the defaults from the config
        // if user already added mappings don't override them.
        String ns_st_pu = customData.get("ns_st_pu");
        // Each default fills a key only when it is absent, so values set by the parse or userData
        // are kept.
        ns_st_pu = ns_st_pu == null ? JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()) : ns_st_pu;
        customData.put("ns_st_pu", ns_st_pu);

        String ns_st_st = customData.get("ns_st_st");
        ns_st_st = ns_st_st == null ? JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.brandname.toString()) : ns_st_st;
        customData.put("ns_st_st", ns_st_st);

        String c3 = customData.get("c3");
        c3 = c3 == null ? JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()) : c3;
        customData.put("c3", c3);

        String c4 = customData.get("c4");
        c4 = c4 == null ? JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()) : c4;
        customData.put("c4", c4);

        // Rebuilt and pushed right away so the new program's labels apply to the running stream.
        contentMetadata = buildContentMetadata();
        if (streamingAnalytics != null) streamingAnalytics.setMetadata(contentMetadata);
    }


    private void populateVodMetadata(JSONObject videoJson)
    {
        // A missing program_name or upload_id leaves an empty string rather than "*null".
        String uploadId = "";
        String programName = "";
        try
        {
            if (videoJson.has("program_name")) programName = videoJson.getString("program_name");
            if (videoJson.has("upload_id")) uploadId = videoJson.getString("upload_id");
        } catch (JSONException e)
        {
            AnvtLog.e(TAG, "Can't get metadata for VOD");
            e.printStackTrace();
        }
        customData.put("ns_st_ci", uploadId);
        // Duration is scaled by 1000 as an int: 90 gives "90000", and a missing duration gives
        // "-1000".
        customData.put("ns_st_cl", "" + videoJson.optInt(
                "duration",
                -1) * 1000);
        customData.put(
                "c3",
                JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
        customData.put(
                "c4",
                JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
        customData.put("c6", programName);
        // def_title is stored as both c8 and ns_st_ep; c8 is not excluded, so it goes out as a
        // custom label.
        customData.put("c8", videoJson.optString("def_title", "*null"));
        customData.put("ns_st_st", JalvilixConfig.getInstance().comscore.getParam(
                JalvilixConfig.ComscoreParam.brandname.toString()));
        customData.put("ns_st_pu", JalvilixConfig.getInstance().comscore.getParam(
                JalvilixConfig.ComscoreParam.brandname.toString()));
        customData.put("ns_st_pr", programName);
        customData.put("ns_st_ep", videoJson.optString("def_title", "*null"));
    }


    private TagEvent parseAdType(String adType)
    {
        TagEvent tagEvent;
        // Matching is case-insensitive, and any unrecognised type, e.g. "bumper", defaults to
        // MIDROLL_START.
        tagEvent = TagEvent.MIDROLL_START;
        if (adType != null)
        {
            if (adType.equalsIgnoreCase("midroll"))
            {
                tagEvent = TagEvent.MIDROLL_START;
            } else if (adType.equalsIgnoreCase("postroll"))
            {
                tagEvent = TagEvent.POSTROLL_START;
            } else if (adType.equalsIgnoreCase("preroll"))
            {
                tagEvent = TagEvent.PREROLL_START;
            }
        }
        return tagEvent;
    }
}
