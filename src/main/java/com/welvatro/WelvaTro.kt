/*
 * Hosts the Jalvilix player inside a React Native view, configures the SDK for each load, and
 * forwards the SDK's data and video callbacks to JavaScript as device events. The key setters must
 * run before load, because setupSDK reads the keys when it builds a fresh JalvilixConfig. load
 * then takes one of two paths, chosen by the host package name: the isNewsNation path or the
 * station path. Each path builds an ad tag by replacing bracketed placeholders, calls setupSDK and
 * then starts playback. The fullscreen methods move the player UI into another React view and
 * resize it by hand through layoutPlayer, driven by an orientation listener. A background lookup
 * started in init fills the advertising id and limit-ad-tracking fields that the ad parameters
 * read later.
 */
package com.welvatro

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.android.volley.RequestQueue
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.jalvilix.androidsdk.integration.JalvilixConfig
import com.jalvilix.androidsdk.integration.JalvilixGlobals
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions
import com.jalvilix.androidsdk.integration.JalvilixSDK
import com.jalvilix.androidsdk.integration.JalvilixSDKException
import com.jalvilix.androidsdk.player.JalvilixPlayerUI
import com.jalvilix.androidsdk.util.AnvtLog
import com.jalvilix.androidsdk.util.EnhancedTextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIManagerModule
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Collections
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts at once as the layout that owns the player UI and as the SDK's data and video listener;
 * setupSDK passes this to JalvilixSDK.getInstance twice for that reason. Both listener methods
 * return false for every event.
 */
public class WelvaTro(
  private var reactContext: ReactContext
) : RelativeLayout(reactContext),
    JalvilixGlobals.JalvilixDataEventListener,
    JalvilixGlobals.JalvilixVideoEventListener {

    @Volatile private var advertisingId: String? = null
    /**
     * Stays false until the advertising id lookup finishes, and also when the lookup fails.
     */
    @Volatile private var limitAdTracking: Boolean = false
    /**
     * Logged by setupSDK when it catches a JalvilixSDKException.
     */
    private val ERROR_INIT: String = "ERROR: Unable to init ANVPlayerSDK. Config not properly initialized?"
    private val ERROR_JSON: String = "ERROR: Failed to parse data for data/video event"
    /**
     * DATA_EVENT and VIDEO_EVENT are the device-event names that JavaScript subscribes to; the
     * constants from LOAD_SUCCESS down go into the event field of each payload.
     */
    private val DATA_EVENT: String = "DATA_EVENT"
    private val VIDEO_EVENT: String = "VIDEO_EVENT"
    /**
     * The keys of the map built by onEvent: the event name and the payload string.
     */
    private val EVENT_KEY: String = "event"
    private val BUNDLE_KEY: String = "bundle"
    private val LOAD_SUCCESS: String = "LOAD_SUCCESS"
    private val VIDEO_PREPARED: String = "VIDEO_PREPARED"
    private val VIDEO_TAPPED: String = "VIDEO_TAPPED"
    private val VIDEO_START: String = "VIDEO_START"
    private val VIDEO_AD_POD_START: String = "VIDEO_AD_POD_START"
    private val VIDEO_AD_STARTED: String = "VIDEO_AD_STARTED"
    private val VIDEO_CONTENT_STARTED: String = "VIDEO_CONTENT_STARTED"
    private val VIDEO_PAUSED: String = "VIDEO_PAUSED"
    private val VIDEO_RESUMED: String = "VIDEO_RESUMED"
    private val VIDEO_ENDED: String = "VIDEO_ENDED"
    private val VIDEO_PLAYHEAD: String = "VIDEO_PLAYHEAD"
    private val VIDEO_MUTED: String = "VIDEO_MUTED"
    private val VIDEO_UNMUTED: String = "VIDEO_UNMUTED"
    private val VIDEO_ROTATED: String = "VIDEO_ROTATED"
    private val IMA_AD_SKIPPED: String = "IMA_AD_SKIPPED"
    private val ON_ROTATE: String = "ON_ROTATE"

    /**
     * Log tag passed to AnvtLog.
     */
    private val TAG = "JalvilixPlayer"

  // native stuff
  private val activity: Activity? = reactContext.currentActivity
  /**
   * While true, onVideoEvent drops VIDEO_PLAYHEAD events, so JavaScript gets no playhead updates
   * during a drag. load and scrubberSlidingComplete reset it.
   */
  private var scrubberSliding: Boolean = false

  /**
   * Created in init and again by setupSDK after closePlayer has cleared it. The fullscreen methods
   * move this same instance between parents.
   */
  private var anvPlayerUI: JalvilixPlayerUI? = null
  /**
   * Null before the first setupSDK and after closePlayer; the control methods return early while
   * it is null.
   */
  internal var anvSDK: JalvilixSDK? = null

    private var orientationListener: OrientationEventListener? = null
    // orientation in degrees: 0, 90 or 270
    private var lastOrientation: Int = 0
    /**
     * The parent the player UI had before it moved to the fullscreen view; setupOnExitFullscreen
     * adds the UI back into it.
     */
    private var playerWrapper: ViewGroup? = null
    /**
     * Measured size of the fullscreen target view. The portrait branch of onOrientationChange
     * needs it, so a fullscreen setup must come before any return to orientation 0.
     */
    private var initialVideoSize: Pair<Int, Int>? = null
    /**
     * Created on the first deal-code request and reused after that.
     */
    private var requestQueue: RequestQueue? = null

    //variables to hold props
    private var anvack: String? = null // jalvilix app key
    private var anvSeckey: String? = null //jalvilix security key

    // helper function that sets the jalvilix app key
    fun setAppKey(appKey: String) {
        // Only stored; it takes effect at the next setupSDK call, which passes it to
        // JalvilixConfig.createNew.
        anvack = appKey
    }

    // helper function that sets the jalvilix security key
    fun setSecKey(secKey: String) {
        anvSeckey = secKey
    }

    // set up the jalvilix player
    internal fun setupSDK(
        vastTag: String,
        isLive: Boolean,
        disableAds: Boolean,
        privacyFlag: String,
        userAgent: String? = null,
        nielsenAppId: String,
        appName: String,
        versionName: String
    ) {
        // Only JalvilixSDKException is caught here. It is logged with ERROR_INIT and whatever was
        // assigned before it is kept. The Error thrown when getInstance returns null is not caught
        // here and reaches the caller.
        try {
            // closing any previous SDK instance
            if (this.anvSDK != null) {
                if (this.anvSDK != null) {
                    // Closing first keeps a single live SDK instance for this view; every control
                    // method then acts on the new one.
                    this.anvSDK!!.close()
                }
                this.anvSDK = null
            }

            // creating a new JalvilixPlayerUI instance if anvPlayerUI is null
            if (anvPlayerUI == null) {
                // Normally init has already created the UI, so this runs only after closePlayer
                // has removed it.
                anvPlayerUI = JalvilixPlayerUI(activity)
                anvPlayerUI!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                addView(anvPlayerUI)
                // Keeps the player above any other child of this layout.
                bringChildToFront(anvPlayerUI)
            }
            // A new config is created on every setup, so all the plugin settings below have to be
            // applied again each time before JalvilixSDK.getInstance.
            JalvilixConfig.createNew(this.reactContext, this.anvack, this.anvSeckey, JSONObject(), System.getProperty("welvatro.accessUrl", "https://access.mp.lura.live"))
            // If one plugin setting throws, the settings after it are skipped, but the SDK below
            // is still created with the config as it stands.
            try {
                // disableAds turns off both the IMA SDK and the DFP plugin, and no ad tag or user
                // agent is set.
                JalvilixConfig.getInstance().video.isImaSdkEnabled = !disableAds
                JalvilixConfig.getInstance().dfp.setPluginEnabled(!disableAds)
                if (!disableAds) {
                    // The already rendered tag becomes the DFP ad tag URL. The user agent is set
                    // whenever it is non-null, so the station path's "" is also written.
                    JalvilixConfig.getInstance().dfp.setDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl, vastTag)
                    if(userAgent != null){JalvilixConfig.getInstance().dfp.setDFPClientParam(JalvilixConfig.DFPClientParam.userAgent, userAgent)}
                }
                // Outside the news app comScore is always enabled with a fixed c2, whatever
                // privacyFlag holds.
                if (!this.isNewsNation()) {
                    JalvilixConfig.getInstance().comscore.setPluginEnabled(true)
                    JalvilixConfig.getInstance().comscore.setParam(JalvilixConfig.ComscoreParam.c2.toString(), "COMSCORE_CLIENT_ID")
                } else {
                    // In the dedicated news app, comScore is on only when privacyFlag is "1". A
                    // flag that is empty or not a number leaves it off.
                    JalvilixConfig.getInstance().comscore.setPluginEnabled(privacyFlag.toIntOrNull() == 1)
                }
                // PAL is enabled only for live streams outside the news app; a VOD load leaves it
                // at the new config's setting.
                if (isLive) {
                    if (!this.isNewsNation()) {
                        JalvilixConfig.getInstance().pal.setPluginEnabled(true)
                    }
                }

            } catch (e2: JalvilixSDKException) {
                e2.printStackTrace()
            }

            // Registers this view for both callbacks, which reach onDataEvent and onVideoEvent.
            this.anvSDK = JalvilixSDK.getInstance(reactContext, this, this)
            if (anvSDK == null) {
                throw Error()
            }
            if (anvSDK != null) {
                // Binds the SDK's video to the player UI that this layout holds.
                anvSDK!!.video?.initPlayer(reactContext, anvPlayerUI)
            }

            // The native control bar is hidden in both apps.
            anvSDK?.ui?.controlBar?.visibility = View.INVISIBLE
            // Volume, caption size and progress icon are set only outside the news app.
            if (!this.isNewsNation()) {
                anvSDK?.video?.setVolume(1F)
                anvSDK?.ui?.cc?.setClosedCaptionTextSize(11)
                anvSDK?.ui?.player?.setProgressBarIcon(null)
            }
        } catch (e: JalvilixSDKException) {
            // ANVPlayer SDK threw an exception
            AnvtLog.e(TAG, ERROR_INIT)
        }
    }

    // set the DFP ad params
    fun setDFPParams(
        ppid: String,
        appName: String,
        packageName: String,
        playerWidth: String,
        playerHeight: String,
        descriptionUrl: String
    ) {
        // is_lat is "1" when the user limits ad tracking, as read with the advertising id. It is
        // "0" until the background lookup in init has finished.
        val isLAT = if (this.limitAdTracking) "1" else "0"

        // For example, width "1080", height "608", appName "App" and packageName "com.x", before
        // the id lookup finishes, give
        // "playerwidth=1080&playerheight=608&an=App&msid=com.x&rdid=&is_lat=0". The values are not
        // URL-encoded.
        val paramsValue =
            "playerwidth=$playerWidth" + "&playerheight=$playerHeight" + "&an=$appName" + "&msid=$packageName" +
                    "&rdid=${this.advertisingId ?: ""}" + "&is_lat=$isLAT"

        // Needs the config that setupSDK created, so callers run this after setupSDK; a setupSDK
        // run afterwards replaces the config and these params with it.
        JalvilixConfig.getInstance().dfp.setParam("rdid", this.advertisingId ?: "")
        JalvilixConfig.getInstance().dfp.setParam("is_lat", isLAT)
        JalvilixConfig.getInstance().dfp.setParam("idtype", "adid")

        JalvilixConfig.getInstance().dfp.setParam("ppid", ppid)
        JalvilixConfig.getInstance().dfp.setParam("description_url", descriptionUrl)

        // The same rdid and is_lat values appear both as separate params and inside this combined
        // string.
        JalvilixConfig.getInstance().dfp.setParam("params", paramsValue)
        JalvilixConfig.getInstance().dfp.setParam("server_url", "https://pubads.g.doubleclick.net/gampad/live/ads?")
    }

    // loads the video from props
    fun load(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        siteDomain: String,
        privacyFlag: String,
        station: String,
        ppid: String,
        postTitle: String,
        adUnitPath: String,
        pageType: String,
        descriptionUrl: String,
        disableAds: Boolean,
        nielsenAppId: String
    ) {
        // Cleared so the playhead events of the new video reach JavaScript even if a drag was in
        // progress.
        this.scrubberSliding = false

        // The branch depends only on the host package name, through isNewsNation.
        if(isNewsNation()) {
            return loadNewsNationVideo(
                videoId = videoId,
                isLive = isLive,
                startMuted = autoplay,
                postId = postId,
                vastTag = vastTag,
                category = category,
                videoAssetId = videoAssetId,
                persistentId = persistentId,
                privacyFlag = privacyFlag,
                postTitle = postTitle,
                adUnitPath = adUnitPath,
                pageType = pageType,
                descriptionUrl = descriptionUrl,
                disableAds = disableAds,
                nielsenAppId = nielsenAppId
            )
        }

        // Station path; it also applies setDFPParams and comScore data per load.
        return loadStationVideo(
            videoId = videoId,
            isLive = isLive,
            autoplay = autoplay,
            startMuted = startMuted,
            postId = postId,
            vastTag = vastTag,
            category = category,
            siteDomain = siteDomain,
            privacyFlag = privacyFlag,
            station = station,
            ppid = ppid,
            descriptionUrl = descriptionUrl,
            disableAds = disableAds,
            nielsenAppId = nielsenAppId
        )
    }

    /**
     * A live stream loads at once with the given tag. For VOD the load waits for two deal-code
     * responses, then renders the tag, builds the SDK and loads inside the network callback. This
     * path does not call setDFPParams.
     */
    private fun loadNewsNationVideo(
        videoId: String,
        isLive: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        videoAssetId: String,
        persistentId: String,
        privacyFlag: String,
        postTitle: String,
        adUnitPath: String,
        pageType: String,
        descriptionUrl: String,
        disableAds: Boolean,
        nielsenAppId: String
    ) {
        val randomNumber: String
        var ged = ""
        var width = ""
        var height = ""
        var packageName = ""
        val appName: String
        var ipAddress: String
        var connectionType: String

        var dealCode = ""

        // the ad tag is rendered only once both deal code requests have answered
        var finishNetworkCall = false

        // additionalParams values replace their keys as they are; requestParams values are
        // URL-encoded by renderClientAdTagUrl, and in this app each is wrapped as "=value&" first.
        val additionalParams = java.util.HashMap<String, String>()
        val requestParams = java.util.HashMap<String, String>()

        // For example, "...&impl=s&output=xml_vast4" becomes "...&ad_rule=1&impl=s&output=vmap".
        var adTag = vastTag.replace("impl=s", "ad_rule=1&impl=s")
        adTag = adTag.replace("xml_vast4", "vmap")
        // The suffix starts with %26, an encoded "&", followed by names with bracketed keys. With
        // [GED] = "0 * 0", renderClientAdTagUrl turns "%26ged[GED]" into "%26ged%3D0+*+0%26".
        // descriptionUrl is appended without encoding.
        adTag += "%26ged[GED]continuous_play[CONTINUOUS_PLAY]connection_type[CONNECTION_TYPE]d_code[D_CODE]per_cid[PERSISTENT_ID]page_type[PAGE_TYPE]width[WIDTH]height[HEIGHT]slot%3Dvideo&sample_ar=premidpost&description_url=" + descriptionUrl

        val options = JalvilixPlaybackOptions.getInstance()
        options.videoInfo.isMute = startMuted //mute the player

        // user agent
        var version = ""
        // Empty when there is no activity or the package has no versionName.
        if(activity != null) {
            version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        }
        // With version "2.1" this gives "SampleChannel/2.1 " followed by the http.agent system
        // property.
        val userAgent = String.format("SampleChannel/%s %s", version, System.getProperty("http.agent"))

        if(activity == null) {
            appName = ""
        } else {
            // Reads the app label from the package manager; appName stays "" when there is no
            // activity.
            appName = activity
                .packageManager
                .getPackageInfo(activity.packageName, 0)
                .applicationInfo!!
                .loadLabel(activity.packageManager).toString()
        }

        // Any failure while building the comScore object is printed, and customData is left as it
        // was.
        try {
            val data = JSONObject()

            // initializing the comscore params
            val comscore = JSONObject()
            comscore.put("c2", "COMSCORE_CLIENT_ID")
            comscore.put("c3", "samplechannel.example")
            comscore.put("c4", if (isLive) "livestream" else "vod")
            comscore.put("ns_st_pu", "Sample Media")
            comscore.put("ns_st_st", "samplechannel")
            comscore.put("cs_ucfr", "1")
            comscore.put("ns_st_ge", "News")
            // postTitle becomes the comScore episode field.
            comscore.put("ns_st_ep", postTitle)

            // adding data to the comscore
            data.put("comscore", comscore)

            options.customData = data
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The live path skips deal codes and placeholder rendering; setupSDK gets the unmodified
        // vastTag.
        if (isLive) {
            // load the live video from jalvilix
            options.videoInfo.startFromEventId = "now"
            setupSDK(
                vastTag = vastTag,
                isLive = true,
                disableAds = disableAds,
                privacyFlag = privacyFlag,
                userAgent = userAgent,
                nielsenAppId =  nielsenAppId,
                appName = appName,
                versionName = version
            )

            this.anvSDK?.video?.load(videoId, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options)
        } else {
            // Built from the view's current size, for example "608 * 1080" for height 608 and
            // width 1080; it is "0 * 0" before layout.
            ged = "${this.height} * ${this.width}"

            // getting measured width and height
            width = this.getMeasuredWidth().toString()
            height = this.getMeasuredHeight().toString()

            // Milliseconds truncated to Int, used for the cache-busting placeholder.
            randomNumber = System.currentTimeMillis().toInt().toString()

            if(activity != null) {
                packageName = activity.packageName
            }

            // These keys are replaced unencoded, so the tag must contain them exactly as written.
            additionalParams["[RANDOMNUMBER]"] = randomNumber
            additionalParams["[DOMAIN]"] = descriptionUrl

            // setting ad unit dfp path
            additionalParams["[ADUNITPATH]"] = adUnitPath

            requestParams["[CONTINUOUS_PLAY]"] = "off"
            requestParams["[ARTICLEID]"] = postId
            requestParams["[VIDEOID]"] = videoId

            // setting the device UA
            requestParams["[DEVICE_UA]"] = userAgent
            requestParams["[APP_NAME]"] = appName
            requestParams["[APP_BUNDLE]"] = packageName

            // ip address
            ipAddress = this.getIPAddress() ?: ""
            requestParams["[IP_ADDR]"] = ipAddress

            // advertising id
            requestParams["[AD_IDFA]"] = this.advertisingId ?: ""

            requestParams["[CATEGORY]"] = category

            // The active network's type name, or "" when it is not connected or there is no
            // activity.
            connectionType = this.getConnectionType() ?: ""
            requestParams["[CONNECTION_TYPE]"] = connectionType

            requestParams["[GED]"] = ged

            requestParams["[PERSISTENT_ID]"] = persistentId

            requestParams["[PAGE_TYPE]"] = pageType

            requestParams["[WIDTH]"] = width
            requestParams["[HEIGHT]"] = height
            // Both deal-code requests share this callback; the first response only appends its
            // code and sets the flag, and the second one renders the tag and loads the video. A
            // request that fails calls back with an empty code.
            this.performNetworkRequest(videoAssetId, persistentId){ it ->
                dealCode = dealCode + it +","

                // The first response only records its code; the second one falls through. Volley
                // delivers responses on the main thread, so the captured locals change on one
                // thread.
                if(!finishNetworkCall){
                    finishNetworkCall = true
                    return@performNetworkRequest
                }

                // This drops the trailing comma. For example, codes "123" then "" give "123," and
                // then "123,,", which becomes "123,". If both requests fail the result is ",".
                dealCode =
                    dealCode.substring(
                        0,
                        dealCode.length - 1
                    )

                // D_CODE is filled only here, so the tag is rendered only after both answers.
                requestParams["[D_CODE]"] = dealCode


                val tag = this.renderClientAdTagUrl(
                    tag = adTag,
                    reqParams =  additionalParams,
                    customParams = requestParams
                )

                // Until this runs, anvSDK is still the previous instance or null, so the control
                // methods act on that instance or do nothing.
                this.setupSDK(
                    vastTag = tag,
                    isLive = false,
                    disableAds = disableAds,
                    privacyFlag = privacyFlag,
                    userAgent = userAgent,
                    nielsenAppId = nielsenAppId,
                    appName,
                    versionName = version
                )
                // The options object built at the start of this method is used once the deal codes
                // arrive.
                this.anvSDK?.video?.load(videoId, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options)
            }
        }

    }

    /**
     * Both branches call setupSDK first, then setDFPParams, then set comScore customData and load.
     * setDFPParams must follow setupSDK because setupSDK replaces the config.
     */
    private fun loadStationVideo(
        videoId: String,
        isLive: Boolean,
        autoplay: Boolean,
        startMuted: Boolean,
        postId: String,
        vastTag: String,
        category: String,
        siteDomain: String,
        privacyFlag: String,
        station: String,
        ppid: String,
        descriptionUrl: String,
        disableAds: Boolean,
        nielsenAppId: String
    ) {
        // initializing jalvilix options
        val options = JalvilixPlaybackOptions.getInstance()
        // autoplay and startMuted are applied to the options object before either branch.
        options.videoInfo.autoplay = autoplay //autoplay from props
        options.videoInfo.isMute = startMuted //mute the player

        // getting measured width and height
        val width = this.getMeasuredWidth().toString()
        val height = this.getMeasuredHeight().toString()
        // packageName, appName and version stay "" without an activity. They feed the DFP params
        // and the VOD placeholders.
        var packageName = ""
        if(activity != null) {
            packageName = activity.packageName
        }
        var appName = ""
        if(activity != null) {
            appName = activity
                .packageManager
                .getPackageInfo(packageName, 0)
                .applicationInfo!!
                .loadLabel(activity.packageManager).toString()
        }
        var version = ""
        if(activity != null) {
            version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        }

        // if video is live set up live player
        when {
            // The live stream starts from "now" and uses the raw vastTag; only VOD renders
            // placeholders.
            isLive -> {
                // load the live video from jalvilix
                options.videoInfo.startFromEventId = "now"
                setupSDK(
                    vastTag = vastTag,
                    isLive = true,
                    disableAds = disableAds,
                    privacyFlag = privacyFlag,
                    userAgent = "",
                    nielsenAppId = nielsenAppId,
                    appName = appName,
                    versionName = version
                )

                this.setDFPParams(
                    ppid = ppid,
                    appName = appName,
                    packageName = packageName,
                    playerWidth = width,
                    playerHeight = height,
                    descriptionUrl = descriptionUrl
                )

                // PAL params are set only for live streams, the only case where setupSDK enables
                // PAL outside the news app.
                JalvilixConfig.getInstance().pal.ppid = ppid
                JalvilixConfig.getInstance().pal.description_url = descriptionUrl

                try {
                    // comscore analytics data
                    val data = JSONObject()
                    val comscore = JSONObject()
                    comscore.put("c3", siteDomain)
                    comscore.put("c4", "livestream")
                    comscore.put("c6", "*null")
                    // Unlike the news path, cs_ucfr carries privacyFlag as it was passed in.
                    comscore.put("cs_ucfr", privacyFlag)
                    comscore.put("ns_st_ge", "News")
                    comscore.put("ns_st_pu", "Sample Media")
                    comscore.put("ns_st_st", station)
                    data.put("comscore", comscore)

                    options.customData = data
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Loads with the live options; customData holds the comScore data if building it
                // succeeded.
                this.anvSDK?.video?.load(videoId, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options)
            }
            else -> {
                val additionalParams = java.util.HashMap<String, String>()
                val requestParams = java.util.HashMap<String, String>()
                val ipAddress: String

                val randomNumber = System.currentTimeMillis().toInt().toString()

                // Replaced only where vastTag contains exactly this key.
                additionalParams["[RANDOMNUMER]"] = randomNumber

                requestParams["[APP_BUNDLE]"] = packageName
                requestParams["[APP_NAME]"] = appName
                requestParams["[ARTICLEID]"] = postId
                requestParams["[CATEGORY]"] = category
                // getUAString declares NameNotFoundException, and nothing here catches it.
                requestParams["[DEVICE_UA]"] = this.getUAString()
                requestParams["[AD_IDFA]"] = this.advertisingId ?: ""
                ipAddress = this.getIPAddress() ?: ""
                requestParams["[IP_ADDR]"] = ipAddress

                // render the VOD ad tag
                val tag =
                    this.renderClientAdTagUrl(
                        tag = vastTag,
                        reqParams = additionalParams,
                        customParams = requestParams,
                    )
                this.setupSDK(
                    vastTag = tag,
                    isLive = false,
                    disableAds = disableAds,
                    privacyFlag = privacyFlag,
                    userAgent = "",
                    nielsenAppId = nielsenAppId,
                    appName = appName,
                    versionName = version
                )
                // Runs after setupSDK so the params land in the new config.
                this.setDFPParams(
                    ppid = ppid,
                    appName = appName,
                    packageName = packageName,
                    playerWidth = width,
                    playerHeight = height,
                    descriptionUrl = descriptionUrl
                )
                try {
                    // comscore analytics data
                    val data = JSONObject()
                    val comscore = JSONObject()
                    comscore.put("c3", siteDomain)
                    comscore.put("c4", "vod")
                    comscore.put("c6", "*null")
                    comscore.put("cs_ucfr", privacyFlag)
                    comscore.put("ns_st_ge", "News")
                    comscore.put("ns_st_pu", "Sample Media")
                    comscore.put("ns_st_st", station)
                    data.put("comscore", comscore)

                    options.customData = data
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Loads the VOD with the rendered tag already set on the config.
                this.anvSDK?.video?.load(videoId, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options)
            }
        }
    }

    // returns true if the host app has the dedicated news app's package name
    private fun isNewsNation(): Boolean {
        var appName = ""
        if(activity != null) {
            appName = activity.packageName
        }
        // False when there is no activity. Every caller re-reads the package name.
        return appName == "com.nexstar.newsnation"
    }

    // pause the video from props
    fun pauseVideo() {
        // This and the control methods that follow do nothing while anvSDK is null, for example
        // before the first setupSDK, while VOD deal codes are pending on a first load, or after
        // closePlayer.
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.pause()
        }
    }

    // resumes the video from props
    fun resumeVideo() {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.resume()
        }
    }

    // mutes the video from props
    fun muteVideo() {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.mute()
        }
    }

    // unmutes the video from props
    fun unmuteVideo() {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.unmute()
        }
    }

    // stops the video from props
    fun stopVideo() {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.stop()
        }
    }

    // seeks to the provide seconds from props
    fun seekVideo(seconds: Int) {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            // Whole seconds become a Float, so 90 becomes 90.0.
            this.anvSDK!!.video?.seek(seconds.toFloat())
        }
    }

    // set video volume
    fun setVolume(volume: Float) {
        // Passed on unchanged; station setups start at 1.0.
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.video?.setVolume(volume)
        }
    }

    // closes the player
    fun closePlayer() {
        if (this.anvSDK == null) return
        if (this.anvSDK != null) {
            this.anvSDK!!.close()
            // Cleared so the control methods return early until the next setupSDK.
            this.anvSDK = null
            // The UI is removed and cleared together with the SDK, so the next setupSDK creates
            // and adds a fresh JalvilixPlayerUI. The orientation listener that moves it stops.
            (this.anvPlayerUI?.parent as? ViewGroup)?.removeView(this.anvPlayerUI)
            this.anvPlayerUI = null
            this.orientationListener?.disable()
        }
    }

    // turn on captions from props
    fun turnOnCaptions() {
        // Captions are never toggled in the news app.
        if(this.isNewsNation()) {
            return
        }
        if (this.anvSDK == null) return
        // activity!! throws when the view has no activity. anvSDK is checked again inside the
        // posted block because closePlayer may run before the block does.
        activity!!.runOnUiThread {
            if (this.anvSDK != null)
                anvSDK!!.ui?.cc?.setClosedCaptionVisibitility(View.VISIBLE)
        }
    }

    // turn off captions from props
    fun turnOffCaptions() {
        if(this.isNewsNation()) {
            return
        }
        if (this.anvSDK == null) return
        activity!!.runOnUiThread {
            if (this.anvSDK != null)
                anvSDK!!.ui?.cc?.setClosedCaptionVisibitility(View.INVISIBLE)
        }
    }

    //scrubber slide from props
    fun scrubberSlidingStart() {
        // Only records the flag; it has no effect when no SDK exists.
        if (anvSDK != null)
            this.scrubberSliding = true
    }

    fun scrubberSlidingComplete() {
        if (anvSDK != null)
            this.scrubberSliding = false
    }

    // enters full screen view
    fun enterFullscreen(reactTag: Int) {
        // Always lays out for portrait first; the orientation listener handles rotation
        // afterwards. toggleSystemUI hides the system bars.
        this.setupOnFullScreen(reactTag = reactTag, isPortrait = true)
        toggleSystemUI(fullscreen = true)
    }

    private fun setupOnFullScreen(reactTag: Int, isPortrait: Boolean){
        if (this.reactContext == null) {
            return
        }
        // Returns quietly when the UIManager module is not available.
        val uiManager: UIManagerModule = this.reactContext.getNativeModule(UIManagerModule::class.java)
            ?: return

        // The UI block runs later on the UI thread, after pending React view operations, so
        // reactTag resolves to a view that already exists.
        uiManager.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->

            val view =
                nativeViewHierarchyManager.resolveView(reactTag) as ViewGroup

            // detaches the player from its current parent
            this.playerWrapper = this.anvPlayerUI?.parent as? ViewGroup?
            this.playerWrapper?.removeView(this.anvPlayerUI)

            // adding video view to the fullscreen view
            view.addView(this.anvPlayerUI);

            //fullscreen video view size
            val width = view.measuredWidth
            // Measured size of the target view, reused when the player returns to portrait.
            val height = view.measuredHeight
            this.initialVideoSize = Pair(width, height)

            //set native view size
            val (newWidth, newHeight) =
                layoutPlayer(width, height, !isPortrait)

            // Resizes the video surface to the size layoutPlayer returns.
            this.anvSDK?.ui?.player?.setVideoViewSize(newWidth, newHeight);
        }

        // A new listener is made on every fullscreen setup; the one before it is disabled first.
        this.orientationListener?.disable()
        // A new listener is made on every fullscreen setup.
        this.orientationListener = object : OrientationEventListener(reactContext) {
            override fun onOrientationChanged(orientation: Int) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return
                }
                // For example, 100 maps to 90, 300 to 270, and 10 or 340 to 0. Values from 135
                // through 225, and exactly 45 or 315, return without a change.
                val newOrientation = when(orientation) {
                    in 46 until 135 -> 90
                    in 136 until 225 -> return
                    in 226 until 315 -> 270
                    else -> if (orientation > 315 || orientation < 45) 0 else return
                }
                // Only real changes are reported. lastOrientation is updated after the call, so
                // onOrientationChange receives the previous value.
                if(newOrientation != lastOrientation){
                    onOrientationChange(lastOrientation = lastOrientation, orientation = newOrientation)
                    lastOrientation = newOrientation
                }
            }
        };
        if (orientationListener != null) {
            // On devices that cannot detect orientation the listener stays disabled and rotation
            // is never tracked.
            if (orientationListener!!.canDetectOrientation()) {
                orientationListener!!.enable();
            }
        }
    }

    // exits full screen view
    fun exitFullscreen(){
        setupOnExitFullscreen()
        toggleSystemUI(fullscreen = false)
    }

    /**
     * Restores the inline layout without touching the system bars.
     */
    fun onFullscreenVideoWillPlay() {
        setupOnExitFullscreen()
    }

    /**
     * Unlike enterFullscreen, the caller chooses portrait or landscape, and the system bars are
     * left as they are.
     */
    fun onFullscreenVideoLoaded(reactTag: Int, isPortrait: Boolean) {
        setupOnFullScreen(reactTag = reactTag, isPortrait = isPortrait)
    }

    private fun setupOnExitFullscreen() {
        // removes the fullscreen video view from parent view
        (this.anvPlayerUI?.parent as? ViewGroup?)?.removeView(this.anvPlayerUI)

        // adds the video view to the parent view
        this.playerWrapper?.addView(this.anvPlayerUI)

        // Forces portrait. The call after it resizes from initialVideoSize, so a fullscreen setup
        // must have run before this.
        this.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.onOrientationChange(lastOrientation = lastOrientation, orientation = 0)
        this.lastOrientation = 0
        // The listener stays off until the next fullscreen setup.
        this.orientationListener?.disable()
    }

    // toggles the full screen view
    private fun toggleSystemUI(fullscreen: Boolean) {
        // activity!! throws when the view has no activity.
        val decorView = this.activity!!.window.decorView
        // Fullscreen hides the navigation and status bars in sticky immersive mode; 0 clears every
        // flag.
        val uiOptions = when {
            fullscreen -> (
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
            else -> 0
        }
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Sets the requested orientation, resizes the player and emits VIDEO_ROTATED; lastOrientation
     * is the value the caller held before this change.
     */
    internal fun onOrientationChange(lastOrientation: Int, orientation: Int) {
        when(orientation){
            90, 270 -> {
                //set orientation
                this.activity?.requestedOrientation = if(orientation == 90) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // Going from one landscape to the other only flips the requested orientation;
                // there is no resize and no event.
                if(lastOrientation == 90 || lastOrientation == 270){
                    return
                }
                //resize video size
                val parent = this.anvPlayerUI!!.parent as ViewGroup
                // The parent was measured in portrait; layoutPlayer swaps the values for
                // landscape.
                val (newWidth, newHeight) = layoutPlayer(
                    width = parent.measuredWidth,
                    height = parent.measuredHeight,
                    isLandscape = true
                )

                this.anvSDK?.ui?.player?.setVideoViewSize(newWidth, newHeight);

                //emit event for orientation change
                val data = JSONObject()
                // 90 is reported as "landscape-left" and 270 as "landscape-right".
                data.put("orientation", if(orientation == 90) "landscape-left" else "landscape-right")

                onEvent(VIDEO_EVENT, VIDEO_ROTATED, data.toString())
            }
            // initialVideoSize!! throws if no fullscreen setup has recorded a size.
            0 -> {
                this.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                //set native view size
                val (newWidth, newHeight) =
                    layoutPlayer(
                        width = initialVideoSize?.first!!,
                        height = initialVideoSize?.second!!,
                        isLandscape = false
                    )

                anvSDK?.ui?.player?.setVideoViewSize(newWidth, newHeight)

                val data = JSONObject()
                data.put("orientation", "portrait")

                //emit event for fullscreen portrait mode
                onEvent(VIDEO_EVENT, VIDEO_ROTATED, data.toString())
            }
        }
    }

    private fun layoutPlayer(
        width: Int,
        height: Int,
        isLandscape: Boolean
    ): Pair<Int, Int> {
        // This walks a fixed child order inside JalvilixPlayerUI: indexes 0, 1 and 2, then nested
        // first children. A different view tree makes these casts or indexes fail.
        val viewUI = anvPlayerUI!!.getChildAt(0)
        val viewLayout = viewUI as ViewGroup
        val frameLayout = viewLayout.getChildAt(0) //video ui
        val tracksLayout = viewLayout.getChildAt(1) //tracks layout
        val messageLayout = viewLayout.getChildAt(2) //message layout
        val qosView: View? = (messageLayout as ViewGroup).getChildAt(0) //qos view
        val uv = (frameLayout as ViewGroup).getChildAt(0)
        val sfLayout = (uv as ViewGroup).getChildAt(0) //surface view frame layout
        val ui = (sfLayout as ViewGroup).getChildAt(0)
        var viewSize: Pair<Int, Int>
        if (isLandscape) {
            // In landscape the width and height arguments are swapped in every layout call, the
            // player gets 30px side padding and the QoS view is inset by the same 30px. The
            // returned pair is the unswapped width and height.
            this.anvPlayerUI!!.layout(0, 0, height, width)
            anvPlayerUI!!.setPadding(30, 0, 30, 0)
            viewLayout.layout(0, 0, height, width)
            frameLayout.layout(0, 0, height, width)
            tracksLayout.layout(0, 0, height, width)
            messageLayout.layout(0, 0, height, width)
            qosView?.layout(30, 0, height -30, width)
            uv.layout(0, 0, height, width)
            sfLayout.layout(0, 0, height, width)
            ui.layout(0, 0, height, width)
            viewSize = Pair(width, height)
        } else {
            // For example, width 1080 and height 1920 give adHeight 607.5 rounded to 608 and
            // paddingHeight (1920-608)/2 = 656, so the inner layout spans 656 to 1264.
            val adHeight = (width * 0.5625).roundToInt()
            val paddingHeight = (height - adHeight) / 2
            anvPlayerUI!!.layout(0, 0, width, height)
            anvPlayerUI!!.setPadding(0, 0, 0, 0)
            viewLayout.layout(0,paddingHeight, width, paddingHeight + adHeight)
            frameLayout.layout(0, 0,width, adHeight)
            tracksLayout.layout(0, 0, width, adHeight)
            messageLayout.layout(0, 0, width, adHeight)
            qosView?.layout(0, 0, width, adHeight)
            uv.layout(0, 0, width, adHeight)
            sfLayout.layout(0, 0, width, adHeight)
            ui.layout(0, 0, width, adHeight)
            viewSize = Pair(width, adHeight)
        }
        return viewSize
    }

    /**
     * Builds "Label/version model Android/release CFNetwork/<http.agent> Darwin/<uname -r>"; it
     * returns "" when there is no activity.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getUAString(): String {
        val userAgent = StringBuilder()
        val context = this.activity ?: return ""

        val packageInfo: PackageInfo =
            context.packageManager.getPackageInfo(context.packageName, 0)

        // getting app name
        val appName = packageInfo.applicationInfo!!.loadLabel(context.packageManager).toString()

        // app version
        userAgent.append(appName).append("/").append(packageInfo.versionName)

        // system version
        userAgent.append(" ").append(Build.MODEL)
        userAgent.append(" ").append("Android/").append(Build.VERSION.RELEASE)

        val CFNetwork = System.getProperty("http.agent")
        userAgent.append(" ").append("CFNetwork/$CFNetwork")

        // Runs a process and reads its output on the caller's thread.
        val darwinVersion = getDarwinVersion()

        userAgent.append(" ").append("Darwin/$darwinVersion")

        return userAgent.toString()
    }

    /**
     * Returns null when there is no connected network and "" without an activity; otherwise the
     * type name, for example "WIFI".
     */
    private fun getConnectionType(): String? {
        val context = this.activity ?: return ""

        val connectivityManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) {
            activeNetwork.typeName
        } else null
    }

    private fun performNetworkRequest(
        videoAssetId: String,
        persistentId: String, callback: (code: String) -> Unit) {
        // Both URLs use the same base, overridable by the welvatro.dealCodeUrl system property;
        // only the item_id differs. The ids are appended without URL encoding.
        val url1 = System.getProperty("welvatro.dealCodeUrl", "https://ciq.dmpxs.com/getdealcodes") + "?item_id=$videoAssetId"
        val url2 = System.getProperty("welvatro.dealCodeUrl", "https://ciq.dmpxs.com/getdealcodes") + "?item_id=$persistentId"

        val jsonObjectRequest1 = buildNetworkRequest(url1, callback)

        val jsonObjectRequest2 = buildNetworkRequest(url2, callback)
        // One Volley queue is created at the first call and kept for the later ones.
        val requestQueue = this.requestQueue ?: Volley.newRequestQueue(this.reactContext).also { this.requestQueue = it }
        requestQueue.add(jsonObjectRequest1)
        requestQueue.add(jsonObjectRequest2)
    }

    // builds a request that passes only the digits, dots and commas of the response on
    private fun buildNetworkRequest(url: String, callback: (code: String) -> Unit): JsonObjectRequest {
        return JsonObjectRequest(url, null, { response ->
            val responseString = response.toString()
            // For example, {"codes":["a1","2.5"]} becomes "1,2.5".
            val code = responseString.replace("[^\\d.,]".toRegex(), "")
            callback.invoke(code)
        }) { error ->
            VolleyLog.e("Error: ", error.message)
            callback.invoke("")
        }
    }

    fun getDarwinVersion(): String? {
        return try {
            // Returns the trimmed output of uname -r, or "" when the process cannot be run or
            // read.
            val process = ProcessBuilder("/system/bin/uname", "-r").start()
            val output: String = process.inputStream.readBytes().toString(StandardCharsets.UTF_8).trim()
            process.destroy()
            output
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun getIPAddress(): String? {
        try {
            val interfaces: MutableList<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (ni in interfaces) {
                val addrs: MutableList<InetAddress> = Collections.list(ni.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        // Returns the first non-loopback address in enumeration order, which may
                        // be IPv4 or IPv6.
                        return addr.hostAddress
                    }
                }
            }
        } catch (ex: Exception) {
        } // exceptions are ignored
        return ""
    }

    /**
     * First replaces each reqParams key with its raw value, then each customParams key with its
     * URL-encoded value. In the news app each custom value is wrapped first, so [WIDTH] = "1080"
     * becomes "=1080&" and then "%3D1080%26". A key that is absent from the tag leaves the tag
     * unchanged.
     */
    internal fun renderClientAdTagUrl(
        tag: String,
        reqParams: java.util.HashMap<String, String>,
        customParams: java.util.HashMap<String, String>
    ): String {
        var adTagUrl: String = tag
        for ((reqParamKey, reqParamKeyValue) in reqParams) {
            adTagUrl = adTagUrl.replace(reqParamKey, reqParamKeyValue)
        }

        for ((customParamKey, customParamKeyValue1) in customParams) {
            var customParamKeyValue = customParamKeyValue1
            try {
                if(this.isNewsNation()){
                    customParamKeyValue = "=$customParamKeyValue&"
                }
                customParamKeyValue = URLEncoder.encode(customParamKeyValue, StandardCharsets.UTF_8.toString())
                adTagUrl = adTagUrl.replace(customParamKey, customParamKeyValue)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return adTagUrl
    }

    /**
     * Only VIDEO_LOAD_SUCCESS is forwarded; every other data event is ignored.
     */
    override fun onDataEvent(
        event: JalvilixGlobals.DataEvent,
        message: String?,
        extra: Bundle
    ): Boolean {
        when (event) {
            JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS -> {
                try {
                    val videoJsonJSON = extra.getString("videoJson")

                    // Without videoJson, raw_bundle is the text "null" and the other fields are
                    // left out, because putting a null value removes the key.
                    val videoJson: JSONObject? = if (videoJsonJSON != null) JSONObject(videoJsonJSON) else null
                    val data = JSONObject()
                    data.put("raw_bundle", videoJson.toString())
                    // A field that is missing is sent as "".
                    data.put("def_title", videoJson?.optString("def_title"))
                    data.put("ts_airdate", videoJson?.optString("ts_airdate"))
                    data.put("program_title", videoJson?.optString("program_name"))
                    data.put("video_duration", videoJson?.optString("duration"))

                    // add next video data
                    val recommendations = videoJson?.optJSONArray("recommendations")
                    if(recommendations != null && recommendations.length() > 0) {
                        // Only the first recommendation is sent; with none, next_video is left
                        // out.
                        val firstRecommendation = recommendations.getJSONObject(0);
                        val nextvideo = JSONObject()
                        nextvideo.put("mcpid", firstRecommendation.optString("mcpid"))
                        nextvideo.put("title", firstRecommendation.optString("title"))
                        nextvideo.put("image", firstRecommendation.optString("image"))
                        data.put("next_video", nextvideo)
                    }

                    // Sent as DATA_EVENT with event LOAD_SUCCESS and the JSON text as the bundle.
                    onEvent(DATA_EVENT, LOAD_SUCCESS, data.toString())
                } catch (e: JSONException) {
                    AnvtLog.e(
                        TAG,
                        ERROR_JSON
                    )
                }
            }

            else -> {}
        }
        return false
    }

    /**
     * Maps SDK video events to the event names above. Payloads are "" or JSON text, and unlisted
     * events are dropped.
     */
    override fun onVideoEvent(event: JalvilixGlobals.VideoEvent, extra: Bundle): Boolean {
        // The caption text view is looked up on every event; only the playhead branch reads it.
        val ccRawText: View? = anvPlayerUI?.findViewById(R.id.ccRawText)
        var ccRawTextString = ""

        when (event) {
            JalvilixGlobals.VideoEvent.VIDEO_PREPARED -> {
                onEvent(VIDEO_EVENT, VIDEO_PREPARED, "")
            }
            JalvilixGlobals.VideoEvent.IMA_AD_TAPPED, JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED -> {
                // video view tapped
                onEvent(VIDEO_EVENT, VIDEO_TAPPED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_STARTED -> {
                // video started
                onEvent(VIDEO_EVENT, VIDEO_START, "")
            }
            JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED -> {
                val data = JSONObject()
                // A missing type is sent as "".
                data.put("adType", extra.getString("type", ""))
                onEvent(VIDEO_EVENT, VIDEO_AD_POD_START, data.toString())
            }
            JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED -> {
                val data = JSONObject()
                data.put("adId", extra.getString("adId", ""))
                // adIndex and duration are read as doubles, defaulting to 0.0.
                data.put("adIndex", extra.getDouble("adIndex", 0.0))
                data.put("adTitle", extra.getString("adTitle", ""))
                data.put("adDuration", extra.getDouble("duration", 0.0))
                data.put("adClickThrough", extra.getString("clickThroughURL", ""))
                onEvent(VIDEO_EVENT, VIDEO_AD_STARTED, data.toString())
            }
            JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED -> {
                // content started
                onEvent(VIDEO_EVENT, VIDEO_CONTENT_STARTED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_PAUSED -> {
                // video paused
                onEvent(VIDEO_EVENT, VIDEO_PAUSED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_RESUMED -> {
                // video resume
                onEvent(VIDEO_EVENT, VIDEO_RESUMED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_ENDED -> {
                // video ended
                onEvent(VIDEO_EVENT, VIDEO_ENDED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD -> {
                // Playhead events are dropped while the scrubber is being dragged.
                if (this.scrubberSliding)
                    return false
                if (ccRawText != null) {
                    val ccTextView : EnhancedTextView = ccRawText as EnhancedTextView
                    if(ccTextView != null) {
                        val text = ccTextView.text
                        if(text != null) {
                            ccRawTextString = text.toString()
                        }
                    }
                }
                val data = JSONObject()
                // total and elapsed are the Bundle's duration and ts values, 0 when missing.
                // captionText is the current caption text or "".
                data.put("total", extra.getLong("duration"))
                data.put("elapsed", extra.getLong("ts"))
                data.put("captionText", ccRawTextString)
                onEvent(VIDEO_EVENT, VIDEO_PLAYHEAD, data.toString())
            }
            JalvilixGlobals.VideoEvent.VIDEO_MUTED -> {
                // video muted
                onEvent(VIDEO_EVENT, VIDEO_MUTED, "")
            }
            JalvilixGlobals.VideoEvent.VIDEO_UNMUTED -> {
                // video unmuted
                onEvent(VIDEO_EVENT, VIDEO_UNMUTED, "")
            }
            JalvilixGlobals.VideoEvent.IMA_AD_SKIPPED, JalvilixGlobals.VideoEvent.STREAMINFO_AD_SKIPPED -> {
                // ima ad skipped
                onEvent(VIDEO_EVENT, IMA_AD_SKIPPED, "")
            }
            else -> {}
        }
        return false
    }

    /**
     * For example, a pause emits "VIDEO_EVENT" with {event: "VIDEO_PAUSED", bundle: ""}.
     */
    private fun onEvent(eventType: String, eventName: String, data: String?) {
        val eventData: WritableMap =
            Arguments.createMap()
        eventData.putString(EVENT_KEY, eventName)
        eventData.putString(BUNDLE_KEY, data)
        this.sendEvent(this.reactContext, eventType, eventData)
    }

    private fun sendEvent(
            reactContext: ReactContext?,
        eventName: String,
        params: WritableMap?
    ) {
        // Nothing is sent when the context or the JavaScript module is not available.
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
    }

    /**
     * Re-measures this view at its current size with EXACTLY specs and lays it out in place, so
     * children added natively, such as the player UI, get sized.
     */
    private val measureAndLayout =
        Runnable {
            measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layout(left, top, right, bottom)
        }

    override fun requestLayout() {
        super.requestLayout()
        // Posted so the measure and layout run after the current layout request.
        post(measureAndLayout)
    }

    init {
        // The UI exists from construction on; setupSDK reuses it instead of creating one.
        this.anvPlayerUI = JalvilixPlayerUI(activity)
        this.anvPlayerUI?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(Color.BLACK)
        this.addView(anvPlayerUI);
        this.bringChildToFront(this.anvPlayerUI);

        // Runs the advertising id lookup on a background thread. On any of the caught failures
        // both fields keep their defaults.
        AsyncTask.execute {
            try {
                val info =
                    AdvertisingIdClient.getAdvertisingIdInfo(reactContext.applicationContext)
                this.limitAdTracking = info.isLimitAdTrackingEnabled
                this.advertisingId = info.id ?: ""
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The video is stopped and the SDK closed; a later load builds a new SDK and player UI.
        this.stopVideo()
        this.closePlayer()
    }

    companion object {

        // SINGLETON SETUP
        @Volatile
        private var instance: WelvaTro? = null

        fun getInstance(context: ReactContext): WelvaTro {
            var inst =
                instance
            if (inst == null) {
                synchronized(this) {
                    inst = instance
                    if (inst == null) {
                        instance =
                            WelvaTro(
                                context
                            )
                        inst = instance
                    }
                }
            }
            return inst!!
        }
    }
}
