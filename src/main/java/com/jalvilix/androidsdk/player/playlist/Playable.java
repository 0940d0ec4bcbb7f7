/*
 * Holds one media item or ad to play: its format, a primary URL with ordered backup URLs, ad data,
 * license information and an optional live window. Failover works as a cycle: callers mark the
 * current URL failed with setPlayURLFailed, updatePlayURLIndex then picks the first URL not failed
 * in the last five minutes, and getCurrentPlayURL returns it, or null once every URL has failed.
 * The static factories return null on a malformed URL or unusable VAST data instead of throwing.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class should contain information about the current playback/ad.
 */

public class Playable {

  /**
   * Identify type of playback media: mp4, dash or hls/m3u8.
   */
  public enum Format2 {
    /**
     * comparePlayableFormats ranks by priority, not by declaration order: DASH 3, M3U8 2, MP4 1,
     * NULL 0.
     */
    M3U8(2, "application/x-mpegURL"),
    DASH(3, "application/dash+xml"),
    MP4(1, "video/mp4"),
    NULL(0, "");

    private final int priority;
    private final String mimeType;

    Format2(int priority, String mimeType) {
      this.priority = priority;
      this.mimeType = mimeType;
    }

    public String getMimeType() {
      return mimeType;
    }
  }

  private static final String TAG = Playable.class.getSimpleName();

  private boolean vod;


  private Format2 format;
  private int adDuration;
  private Bundle extraInfo;

  // The first URL is the primary one; further URLs are backups used for failover.
  private ArrayList<PlayUrl> playUrls;
  /**
   * Index into playUrls; updatePlayURLIndex sets Integer.MAX_VALUE when every URL has failed, and
   * getCurrentPlayURL then returns null.
   */
  private int currentPlayUrlIndex;

  private VastAd vastAd;
  private boolean adFlag;

  private JalvilixPlaybackOptions playbackOptions;

  /**
   * The second element is stored with UtilityFunctions.addTrace already applied by
   * setLicenseInformation.
   */
  private Duple<String,String> licenseInformation;

  //Playable id
  private UUID uuid;
  public String senderCaptionLanguageCode = "";
  private String captionUrl = null;
  public JSONObject jalvilixVideoSessionJson;
  private String updateUrl = "";

  private LiveWindow liveWindow = null;

  public List<Playable> fallbackAds;

  private String gamCustomAssetKey;


  /**
   * @param playURL Media URL for the Playable
   */
  protected Playable(URL playURL, String format, boolean vod, JalvilixPlaybackOptions playbackOptions) {
    this.vod = vod;
    this.format = parseFormat(format);
    // -1 means unknown; setAdDuration ignores non-positive values, so it stays -1 unless a
    // positive duration is given.
    this.adDuration = -1;
    this.extraInfo = new Bundle();
    playUrls = new ArrayList<>();
    currentPlayUrlIndex = 0;
    fallbackAds = new ArrayList<>();
    PlayUrl playUrl = new PlayUrl(playURL);
    playUrls.add(playUrl);
    uuid = UUID.randomUUID();
    captionUrl = null;
    masterUrlContent = null;

    this.playbackOptions = playbackOptions;
  }

  public boolean isLiveDVR() {
    // True only for non-VOD playables that received a live window through setRSTV.
    return !vod && liveWindow != null;
  }

  public void setRSTV(LiveWindow liveWindow) {
    this.liveWindow = liveWindow;
  }

  public boolean canSeekInLiveWindow(long millis) {
    if (liveWindow == null) {
      return false;
    }

    // The window compares millis with System.currentTimeMillis(), so millis must be an epoch time,
    // not an offset into the stream.
    return liveWindow.isSeekable(millis);
  }


  public boolean hasStreamId() {
    try {
      URL url = getCurrentPlayURL();
      // URL.getQuery() returns null for a URL without a query; the resulting NullPointerException
      // is caught and gives false.
      return url != null && url.getQuery().contains("[[STREAMID]]");
    } catch (Exception e) {
      return false;
    }
  }

  public void setGamCustomAssetKey(String assetKey) {
    if (assetKey != null) {
      // A null key leaves any earlier value in place; "123" is stored as "akta_123".
      gamCustomAssetKey = "akta_" + assetKey;
    }
  }

  /**
   * Returns the asset key prefixed with "akta_", or null if none was set.
   */
  public String getGamCustomAssetKey() {
    return gamCustomAssetKey;
  }

  public static Playable createNew(String playURL, String format, boolean vod, JalvilixPlaybackOptions playbackOptions) {
    URL url;
    try {
      // The trace is added before parsing, so a malformed result is logged and gives null.
      playURL = UtilityFunctions.addTrace(playURL);
      url = new URL(playURL);
    } catch (MalformedURLException ex) {
      AnvtLog.e("PlayableURL", "Bad play URL!");
      return null;
    }

    return new Playable(url, format, vod, playbackOptions);
  }

  public static Playable createNewUsingVast(JSONObject vastJson, boolean vod) {
    try {
      VastAd vast = new VastAd(vastJson);
      // A VAST ad without a play URL yields no playable at all.
      if (vast.getPlayURL() == null) {
        AnvtLog.d("PlayableVastAd", "No play URL! ");
        return null;
      }
      Playable playable = Playable.createNew(vast.getPlayURL(), vast.getFormat(), vod, JalvilixPlaybackOptions.getInstance());
      if (playable != null) {
        // setAdDuration ignores non-positive durations; setAd(vast) sets both the VAST reference
        // and the ad flag.
        playable.setAdDuration(vast.getDuration());
        playable.setAd(vast);
      }
      return playable;
    } catch (JSONException exc) {
      AnvtLog.d("PlayableVastAd", "VastAd JSON Exception: " + exc.getMessage());
      return null;
    }
  }


  public UUID getID() {
    return this.uuid;
  }

  /**
   * Backups are appended after the primary, and their order is the order in which failover tries
   * them.
   */
  public void addBackupPlayURL(URL playURL) {
    PlayUrl url = new PlayUrl(playURL);
    playUrls.add(url);
  }

  public boolean addBackupPlayURL(String url) {
    URL playURL = null;
    try {
      playURL = new URL(url);
      PlayUrl playUrl = new PlayUrl(playURL);
      playUrls.add(playUrl);
    } catch (MalformedURLException e) {
      AnvtLog.e("Playable.", "Backup URL is malformed.");
      // On a malformed string the list stays unchanged and false is returned.
      return false;
    }
    return true;
  }

  public void setJalvilixVideoSessionJson(JSONObject anJson) {
    this.jalvilixVideoSessionJson = anJson;
  }

  public JSONObject getJalvilixVideoSessionJson() {
    return this.jalvilixVideoSessionJson;
  }

  public int getNumPlayURLs() {
    return playUrls.size();
  }

  public URL getCurrentPlayURL() {
    if (currentPlayUrlIndex == Integer.MAX_VALUE) { // no live stream failover case
      return null;
    }
    // Any other index must be below the list size, or get throws IndexOutOfBoundsException.
    PlayUrl playUrl = playUrls.get(currentPlayUrlIndex);
    return playUrl.url;
  }

  public void setCurrentPlayUrl(URL url) {
    // Replaces the URL at the current index while keeping its failure timestamp; with index
    // Integer.MAX_VALUE, get throws IndexOutOfBoundsException.
    PlayUrl playUrl = playUrls.get(currentPlayUrlIndex);
    playUrl.url = url;
  }

  public void setUpdateUrl(String updateUrl) {
      this.updateUrl = updateUrl;
  }

  public String getUpdateUrl() {
    return this.updateUrl;
  }

  /**
   * Keeps the current index while its URL is healthy; otherwise it scans from index 0, so the
   * primary is used again once its five-minute timeout ends. With three URLs and 0 and 1 failed,
   * the index becomes 2.
   */
  public void updatePlayURLIndex() {
    int len= playUrls.size();
    // Handle no failover case
    if (currentPlayUrlIndex < len) {
      if (!isPlayURLFailed(currentPlayUrlIndex)) {
        return;
      }
    }

    //Find failover stream
    for (int i = 0; i < len; ++i) {
      if (!isPlayURLFailed(i)){
        if (i != 0)
          AnvtLog.d(TAG, "Stream failover: playing backup stream " + (i + 1) + " / " + len);
        currentPlayUrlIndex = i;
        return;
      }
    }

    // every URL has failed
    currentPlayUrlIndex = Integer.MAX_VALUE;
    AnvtLog.d(TAG, "No failover: Playing primary. ");
    return;
  }

  public URL getPlayURL (int urlIndex) {
    PlayUrl playUrl = playUrls.get(urlIndex);
    return playUrl.url;
  }

  /**
   * Stamps the current time on the URL at the current index; at Integer.MAX_VALUE nothing is
   * recorded and only an error is logged.
   */
  public void setPlayURLFailed(boolean failed) {
    if (currentPlayUrlIndex < playUrls.size()) {
      PlayUrl playUrl = playUrls.get(currentPlayUrlIndex);
      playUrl.setFailed(failed);
    } else {
      AnvtLog.e(TAG, "Current play url index is not available in playURLs. " + currentPlayUrlIndex + "/" + playUrls.size());
    }
  }

  public String masterUrlContent;
  // returns null if MasterURL is unavailable !
  public String getMasterUrlContent() {
    if(masterUrlContent != null) {
      return masterUrlContent;
    }
    return null;
  }

  public boolean isPlayURLFailed(int urlIndex) {
    PlayUrl playUrl = playUrls.get(urlIndex);
    return playUrl.isFailed();
  }

  /**
   * Clears every failure timestamp but leaves currentPlayUrlIndex unchanged; the next
   * updatePlayURLIndex call picks a usable index again.
   */
  public void resetErrorRecord() {
    if(playUrls != null) {
      for (PlayUrl playUrl : playUrls) {
        playUrl.setFailed(false);
      }
    }
  }

  public void setAd(VastAd vast) {
    this.vastAd = vast;
    adFlag = true;
  }

  public boolean isAd(){
    // Once a VastAd is set, setAd(false) cannot make this false.
    return vastAd != null || adFlag;
  }

  public void setAd(boolean ad) {
    adFlag = ad;
  }

  public int getAdDuration() {
    return adDuration;
  }

  public int getAdDurationInSeconds() {
    // Integer division truncates: 15500 gives 15, and the unknown value -1 gives 0.
    return (adDuration / 1000);
  }

  public void setAdDuration(int duration) {
    if(duration > 0) {
      this.adDuration = duration;
    }
  }

  public Bundle getExtraInfo() {
    return extraInfo;
  }

  public JalvilixPlaybackOptions getJalvilixPlaybackOptions() {
    return playbackOptions;
  }

  public void setJalvilixPlaybackOptions (JalvilixPlaybackOptions options) {
    this.playbackOptions = options;
  }

  public boolean isVod() {
    return vod;
  }

  @Override
  public String toString() {
    return "CP: isVod:" + vod + " isAd:" + adFlag;
  }

  private class PlayUrl {
    private final long TIMEOUT_MS = 300000; // a failed stream is skipped for 5 minutes
    private URL url;
    private long failedAtMs;

    public PlayUrl(URL url) {
      this.url = url;
      // -1 marks a URL that never failed or whose failure was cleared.
      this.failedAtMs = -1;
    }

    public boolean isFailed() {
      if(this.failedAtMs == -1) {
        return false;
      }
      long currentTimeMs = System.currentTimeMillis();
      // Strict comparison: a URL that failed at t still counts as failed at t + 299,999 ms but not
      // at t + 300,000 ms.
      return (failedAtMs + TIMEOUT_MS) > currentTimeMs;  // 5 minutes
    }

    public void setFailed(boolean failed) {
      if(failed) {
        this.failedAtMs = System.currentTimeMillis();
      } else {
        this.failedAtMs = -1;
      }
    }
  }

  public boolean isVastAd() {
    return vastAd != null;
  }

  public VastAd getVast() {
    return vastAd;
  }

  public boolean isVpaidAd() {
    return isVastAd() && vastAd.isVpaidAd();
  }

  public String getCaptionUrl() {
      return captionUrl;
  }

  public void setCaptionUrl(String url) {
      this.captionUrl = url;
  }

  public void setLicenseInformation(Duple<String, String> licenseInformation) {
    // Only the second element is rewritten with addTrace; a null pair, or one whose second element
    // is null, is stored as given.
    if(licenseInformation != null && licenseInformation.f2 != null) {
      String url = UtilityFunctions.addTrace(licenseInformation.f2);
      this.licenseInformation = new Duple<>(licenseInformation.f1, url);
    } else {
      this.licenseInformation = licenseInformation;
    }

  }

  public Duple<String, String> getLicenseInformation() {
    return this.licenseInformation;
  }

  public Format2 getFormat() {
    return this.format;
  }

  /**
   * Returns the {@link Format2} associated with this string.
   */
  private static Format2 parseFormat(final String format) {
    // "m3u8" forms are matched exactly, ignoring case; "dash" and "mp4" are case-sensitive
    // substrings, so "application/dash+xml" gives DASH but "DASH" gives NULL.
    if (format == null || format.length() <= 0) {
      return Format2.NULL;
    }

    if (format.equalsIgnoreCase("m3u8-variant")
            || format.equalsIgnoreCase("m3u8")
            || format.equalsIgnoreCase("application/x-mpegURL")) {
      return Format2.M3U8;
    }

    if (format.contains("dash")) {
      return Format2.DASH;
    }

    if (format.contains("mp4")) {
      return Format2.MP4;
    }

    return Format2.NULL;
  }

  /**
   * Compares two formats by priority (DASH > M3U8 > MP4). Among equal formats "m3u8-variant"
   * ranks higher.
   */
  public static int comparePlayableFormats(String a, String b) {
    Format2 aF = parseFormat(a);
    Format2 bF = parseFormat(b);

    // Two null or empty formats both parse to NULL and compare equal; two "m3u8-variant" too.
    if (aF == bF) {
      // HLS Multi-bitrate as priority
      if ("m3u8-variant".equalsIgnoreCase(a))
        return "m3u8-variant".equalsIgnoreCase(b) ? 0 : 1;
      else if ("m3u8-variant".equalsIgnoreCase(b))
        return -1;
      // Same format with no variant on either side, such as "m3u8" against
      // "application/x-mpegURL", compares equal.
      return 0;
    }

    // Positive means a ranks higher: "dash" against "mp4" gives 3 - 1 = 2, and "mp4" against null
    // gives 1.
    return aF.priority - bF.priority;
  }
}
