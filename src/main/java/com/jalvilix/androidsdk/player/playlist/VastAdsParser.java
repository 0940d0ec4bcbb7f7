/*
 * Fetches an ad response and turns it into an ordered list of ad Playables. A response containing
 * "vmap:VMAP" is read as VMAP, and each ad in a break gets that break's breakStart or breakEnd
 * tracking plus an IMPRESSION ping. Any other response is read as VAST by createPlayables, which
 * recurses into nested VAST carried in ad_parameters. All impression pings share one random
 * session id and a running index starting at 0. Failures are logged and give null rather than an
 * exception.
 */
package com.jalvilix.androidsdk.player.playlist;

import android.net.Uri;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.vast.VastModels;
import com.jalvilix.androidsdk.util.vast.VastParser;
import com.jalvilix.androidsdk.util.vmap.VmapModels;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAdsParser {
  private static final String TAG = "f";

  /**
   * Returns null when the fetch fails, the response does not parse, or any Throwable is raised
   * while building the list.
   */
  public static ArrayList<Playable> parseAds(String vastUrl, boolean vod, String cpID) {
    try {
      String vastStr = fetchVastString(vastUrl);

      // random session id used in the impression pings
      String session = UtilityFunctions.getRandomString(24);
      String videoIndex = "";


      if (cpID != null && !cpID.isEmpty()) {
        Uri.Builder uriBuilder = Uri.parse(cpID).buildUpon().clearQuery();
        List<String> pathSegments = uriBuilder.build().getPathSegments();
        if (pathSegments.size() > 1) {
          // Takes the second-to-last path segment, so "/a/123/x" gives "123". A path with fewer
          // than two segments has none, and the index stays empty.
          videoIndex = uriBuilder.build().getPathSegments().get(pathSegments.size() - 2);
        }
      }

      // Incremented before each use, so the first ad gets ping index 0.
      int index = -1;

      // A null response takes the VAST branch, where parseVast returns null and the method returns
      // null.
      if (vastStr != null && vastStr.contains("vmap:VMAP")) {
        VmapModels.Vmap vmap = VmapAdsParser.parseVmap(vastStr);
        if (vmap == null) {
          AnvtLog.e(TAG, "Unable parse wmap string from: " + vastStr);
          return (null);
        }
        JSONArray vmapJsonArray = vmap.toJson();

        ArrayList<Playable> ads = new ArrayList<>();
        for (int i = 0; i < vmapJsonArray.length(); i++) {
          JSONObject obj = vmapJsonArray.getJSONObject(i);
          if(obj.has("ads")) {
            JSONArray jsonAdsArray = obj.getJSONArray("ads");
            for (int j = 0; j < jsonAdsArray.length(); j++) {
              JSONObject jsonObject = jsonAdsArray.getJSONObject(j);
              //Get start and end pings from vmap and add to ads
              JSONArray jsonObjectTracking = obj.optJSONArray("tracking");
              if (jsonObjectTracking != null && jsonObjectTracking.length() > 0) {
                for (int k = 0; k < jsonObjectTracking.length(); k++) {
                  JSONObject object = jsonObjectTracking.getJSONObject(k);
                  // breakStart goes only to the first ad of a break and breakEnd only to the last,
                  // so a single-ad break gets both. Each ad needs a "tracking" array, or the
                  // JSONException makes the whole call return null.
                  if (j == 0 && object.optString("type").equalsIgnoreCase("breakStart")) {
                    JSONArray trackingAdArray = jsonObject.getJSONArray("tracking");
                    trackingAdArray.put(object);
                  } else if (j == jsonAdsArray.length() - 1 && object.optString("type").equalsIgnoreCase("breakEnd")) {
                    JSONArray trackingAdArray = jsonObject.getJSONArray("tracking");
                    trackingAdArray.put(object);
                  }
                }
              }

              // The counter runs across breaks: a break of two ads followed by a break of one
              // gives indexes 0, 1 and 2.
              index = index + 1;

              String url = UtilityFunctions.generateImpressionPingUrl(videoIndex, session, String.valueOf(index));

              JSONObject objectAd = new JSONObject()
                      .put("type", "IMPRESSION")
                      .put("url", url);
              JSONArray trackingAdArray = jsonObject.getJSONArray("tracking");
              trackingAdArray.put(objectAd);
              AnvtLog.d(TAG, "JSON " + j + "\n" + jsonObject.toString());
              // An ad that yields no playable is skipped, but its ping index has already been
              // used.
              Playable playable = Playable.createNewUsingVast(jsonObject, vod);
              if (playable != null) {
                ads.add(playable);
              }
            }
          }
        }
        AnvtLog.d(TAG, "There are " + ads.size() + " ads in the array");
        return (ads);
      } else {
        VastModels.Vast vast = parseVast(vastStr);
        if (vast == null) {
          AnvtLog.e(TAG, "Unable parse vast string from: " + vastStr);
          return (null);
        }
        // Starts at -1 so the first VAST ad gets index 0.
        return createPlayables(vast, vod, videoIndex, session, index);
      }

    } catch (Throwable e) {
      AnvtLog.e(TAG, "Unable get vast stream: " + e.getMessage());

    }
    return (null);
  }

  /**
   * index is passed by value, so the recursion cannot advance the caller's counter; the caller
   * adds the nested list size instead. Returns null on a null VAST, a JSONException or a
   * NullPointerException, which drops the whole list.
   */
  private static ArrayList<Playable> createPlayables(VastModels.Vast vast, boolean vod, String videoIndex, String session, int index) throws UnsupportedEncodingException, JSONException {
    if (vast == null) {
      AnvtLog.e(TAG, "Vast is null, unable to create VastAd playable list");
      return(null);
    }

    try {
      JSONArray vastJsonArray = vast.toJson();
      ArrayList<Playable> ads = new ArrayList<>();
      for (int i = 0; i < vastJsonArray.length(); i++) {
        JSONObject obj = vastJsonArray.getJSONObject(i);

        //check and parse nested vast
        if (!obj.isNull("ad_parameters") && obj.getString("ad_parameters").length() > 0) {
          VastModels.Vast nestedVast = parseVast(obj.getString("ad_parameters"));
          // The nested ads come before this ad, and the ping indexes go on after theirs.
          ArrayList<Playable> nestedAds = createPlayables(nestedVast, vod, videoIndex, session, index);
          if (nestedAds != null) {
            ads.addAll(nestedAds);
            // Outer index -1 with two nested ads (indexes 0 and 1) becomes 1, so this ad's ping
            // gets 2.
            index = index + nestedAds.size();
          }
        }

        index = index + 1;
        String url = UtilityFunctions.generateImpressionPingUrl(videoIndex, session, String.valueOf(index));
        JSONObject object = new JSONObject()
                .put("type", "IMPRESSION")
                .put("url", url);
        // Each VAST ad needs a "tracking" array; without it the JSONException below returns null
        // for the whole list.
        JSONArray trackingArray = obj.getJSONArray("tracking");
        trackingArray.put(object);

        Playable playable = Playable.createNewUsingVast(obj, vod);
        if (playable != null) {
          // When the response holds an ad pod, the ad buffet becomes the fallback ads
          if (vast.adPod != null && vast.adPod.size() > 0 &&
              vast.adBuffet != null && vast.adBuffet.size() > 0) {
            // Each playable gets its own newly built list, and buffet ads that yield no playable
            // are dropped by the filter.
            playable.fallbackAds = vast.adBuffet.stream().map(buffetAd -> createFallbackAd(vod, buffetAd)).filter(Objects::nonNull).collect(Collectors.toList());
          }

          ads.add(playable);
          AnvtLog.d(TAG, "There are " + ads.size() + " ads in the array");
        }
      }

      return(ads);
    } catch (JSONException | NullPointerException e) {
      e.printStackTrace();
      AnvtLog.e(TAG, "Issue parsing Vast from JSON");
      return(null);
    }
  }

  private static Playable createFallbackAd(boolean vod, VastModels.Ad buffetAd) {
    try {
      return Playable.createNewUsingVast(buffetAd.toJson(), vod);
    } catch (JSONException e) {
      return null;
    }
  }

  public static String fetchVastString(String vastUrl) {
    String vastStr = JalvilixAsyncUtil.asyncWget(vastUrl,5000);
    if(vastStr == null)
    {
      AnvtLog.e(TAG, "Unable get vast string from: " + vastUrl);
      return null;
    }
    return vastStr;
  }

  public static VastModels.Vast parseVast(String vastStr) throws UnsupportedEncodingException {
    if(vastStr == null) {
      AnvtLog.e(TAG, "Vast String is null, can't parse content");
      return null;
    }

    // Encodes the string as UTF-8 bytes before handing it to VastParser.
    return VastParser.getVast(new ByteArrayInputStream(vastStr.getBytes(StandardCharsets.UTF_8)), 3, true);
  }
}
