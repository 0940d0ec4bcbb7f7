/*
 * Parses a live window from JSON and decides whether a wall-clock position in epoch milliseconds
 * can be sought. A "dvr" window covers the last window seconds up to now, while "vod-event" and
 * "live-channel" run from begin up to now; other types never allow seeking.
 */
package com.jalvilix.androidsdk.player.playlist;

import org.json.JSONObject;

public class LiveWindow {
  final String type;
  final String eventId;
  final Long beginMs;
  final Long endMs;
  final Long windowSeconds;

  public LiveWindow(JSONObject obj) {
    type = obj.optString("type");
    eventId = obj.optString("event_id", "NA");
    beginMs = obj.optLong("begin", -1);
    endMs = obj.optLong("end", -1);
    windowSeconds = obj.optLong("window", -1);
  }

  public boolean isSeekable(long positionMillis) {
    switch (type) {
      // With window 3600, any position from now minus 3,600,000 ms up to just before now is
      // seekable.
      case "dvr":
        return (positionMillis >= (System.currentTimeMillis() - (windowSeconds * 1000)))
                && (positionMillis < System.currentTimeMillis());
      case "vod-event":
      case "live-channel":
        return (positionMillis >= beginMs) && (positionMillis < System.currentTimeMillis());
    }

    return false;
  }
}
