/*
 * Downloads a VMAP document and turns the ads of its breaks into Playables, either all breaks or
 * only the opening one. Unlike VastAdsParser, it adds no tracking or impression pings. A failed
 * download, parse or JSON read is logged and gives null.
 */
package com.jalvilix.androidsdk.player.playlist;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.vmap.VmapModels;
import com.jalvilix.androidsdk.util.vmap.VmapParser;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VmapAdsParser
{
  static final String TAG = "Playable Vast";

  /**
   * Includes ads from every break, whatever its time offset.
   */
  public static ArrayList<Playable> parseAds(String url, boolean vod) {
    return parseVmapAds(url, false, vod);
  }


  public static ArrayList<Playable> parseVmapAds(String vmapUrl, boolean startOnly, boolean vod) {
    String vmapStr = JalvilixAsyncUtil.asyncWget(vmapUrl,2000);
    if(vmapStr == null)
    {
      AnvtLog.e(TAG, "Unable get wmap string from: " + vmapUrl);
      return (null);
    }

    try
    {
      VmapModels.Vmap vmap = parseVmap(vmapStr);
      if(vmap == null)
      {
        AnvtLog.e(TAG, "Unable parse wmap string from: " + vmapStr);
        return (null);
      }
      JSONArray vmapJsonArray = vmap.toJson();

      ArrayList<Playable> ads = new ArrayList<>();
      for(int i = 0; i < vmapJsonArray.length(); i++) {
        JSONObject obj = vmapJsonArray.getJSONObject(i);
        // Short-circuiting means timeOffset is read only when startOnly is true; then only
        // "start", "00:00:00" or "00" pass, ignoring case, so a value such as "00:00:00.000" is
        // skipped and a missing timeOffset throws JSONException.
        if(!startOnly ||
            obj.getString("timeOffset").equalsIgnoreCase("start") ||
            obj.getString("timeOffset").equalsIgnoreCase("00:00:00") ||
            obj.getString("timeOffset").equalsIgnoreCase("00")
                )
        {
          // A break without an "ads" array throws JSONException, and the whole call then returns
          // null.
          JSONArray jsonAdsArray = obj.getJSONArray("ads");
          for(int j = 0; j < jsonAdsArray.length(); j++)
          {
            JSONObject jsonObject = jsonAdsArray.getJSONObject(j);
            AnvtLog.d(TAG, "JSON " + j + "\n" + jsonObject.toString());
            // Ads that yield no playable are left out and the rest keep their order.
            Playable playable = Playable.createNewUsingVast(jsonObject, vod);
            if(playable != null)
            {
              ads.add(playable);
            }
          }
        }
      }
      AnvtLog.d(TAG, "There are " + ads.size() + " ads in the array");
      return(ads);
    }catch (UnsupportedEncodingException e)
    {
      AnvtLog.e(TAG, "Unable get wmap stream: " + e.getMessage());

    } catch (JSONException e)
    {
      // JSON errors print a stack trace and fall through to return null.
      e.printStackTrace();
    }
    return(null);
  }

  /**
   * Also used by VastAdsParser for responses containing "vmap:VMAP"; the string is read as UTF-8
   * bytes.
   */
  public static VmapModels.Vmap parseVmap(String vmapStr) throws UnsupportedEncodingException
  {
    return VmapParser.getVmap(new ByteArrayInputStream(vmapStr
        .getBytes("UTF-8")));
  }
}
