/*
 * Holds the SDK's identity constants and the PlayerEvent values that player components pass to
 * EventListener implementations such as AnalyticsManager. It also has a check that tells the
 * FIRE_TV platform from MOBILE. Nothing here keeps state: the enums and constants are fixed, and
 * detectPlatform reads only the device build model and the package manager of the given Context.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class SdkInfo {

    /**
     * Event kinds delivered through EventListener.onEvent together with a Bundle of details;
     * AnalyticsManager passes each one unchanged to all of its plugins.
     */
    public enum PlayerEvent {
        EVENT_MEDIA_PLAYER_TS,
        EVENT_INCOMING_CC_TEXT,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_AD_POD_END,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_UPDATE_BID,
        EVENT_SEEK_STARTED,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        SHOW_BLACK_SCREEN,
        EVENT_SLATE_START,
        EVENT_SLATE_END,
        EVENT_USER_DATA,
        EVENT_CHROMECAST_USER_DATA,
        EVENT_AD_FREE_POD,
        EVENT_NEW_EVENT,
        EVENT_INCOMING_VAST_AD,
        EVENT_VAST_CLICKED,
        EVENT_VAST_ICON_DISPLAYED,
        EVENT_VAST_ICON_CLICKED,

        REQUEST_GO_LIVE,
        REQUEST_RESTART_VIDEO_SESSION,
        REQUEST_VIDEO_FAILOVER,
        REQUEST_SEEK,
        SET_BITRATE,
        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_DIALOG_DISMISSED,
        UPDATE_PLAY_PAUSE_ICON,
        REQUEST_TOGGLE_PP,

        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        EVENT_AD_COMPLETE,
        HANDLE_ADOBE_COMMAND,
        HANDLE_CONFIG_COMMAND,
        EVENT_STREAM_CHANGED,
        EVENT_JALVILIX_STREAM_METADATA_CHANGED,
        LOAD_REQUESTED,

        EVENT_STREAM_TIME,
        EVENT_CC_LOADED,
        EVENT_CC_AVAILABLE,
        CHROMECAST_CAPTION_STATUS,
        CHROMECAST_METADATA_LOADED,
        CHROMECAST_PLAYING_START,
        CHROMECAST_VIDEO_STARTED,
        CHROMECAST_USER_PAUSE,
        CHROMECAST_USER_RESUME,
        CHROMECAST_VIDEO_COMPLETED,
        CHROMECAST_AD_BREAKS,
        CHROMECAST_AD_BREAK_STARTED,
        CHROMECAST_AD_STARTED,
        CHROMECAST_AD_COMPLETED,
        CHROMECAST_AD_BREAK_COMPLETED,
        CHROMECAST_SEEK_STARTED,
        CHROMECAST_SEEK_ENDED,
        CHROMECAST_RECEIVER_ERROR,

        EVENT_CC_CHANGE_BY_USER,
    }

    /**
     * Each platform carries a lowercase label for places that need a string form; for example,
     * FIRE_TV gives "fire_tv" from getLabel.
     */
    public enum Platform {
        FIRE_TV("fire_tv"),
        MOBILE("mobile");

        private String label;
        Platform(String label) {
            this.label = label;
        }
        public String getLabel() {
            return this.label;
        }
    }


    public static final String SDK_NAME = "ANVSDK Android";
    public static final String DISPLAY_NAME = "Jalvilix Android SDK";
    public static final String PIXEL_URL = "https://player-health.mp.lura.live/pixel.png";
    public static final String HEALTH_URL = "https://player-health.mp.lura.live/healthanalytics-mobile.json";

    public static final String PLATFORM = "android";
    public static final String VERSION = "6.6.12";

    public static final String REVISION = "5ca7d2e93c70b5c1ba117a1b34951902e2d9ba50";

    /**
     * Receivers return a boolean; the implementation in AnalyticsManager always returns false
     * after forwarding the event.
     */
    public interface EventListener {
        boolean onEvent(PlayerEvent event, Bundle b);
    }

    /**
     * The Context must be non-null, since its package manager is read before any check runs.
     */
    public static Platform detectPlatform(Context context) {
        PackageManager pm = context.getPackageManager();

        // Fire TV is recognized by its model name or by the Fire TV system feature
        boolean fireTv = Build.MODEL.matches("AFTN") ||
                pm.hasSystemFeature("amazon.hardware.fire_tv");

        return fireTv ? Platform.FIRE_TV :Platform.MOBILE;
    }
}
