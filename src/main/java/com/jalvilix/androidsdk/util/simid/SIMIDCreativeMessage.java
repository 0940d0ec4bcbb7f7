/*
 * Wraps a SIMID message received from the creative and turns its stored JSON arguments into a
 * typed argument object. The class of that object is chosen from the message type. Unrecognised
 * types get an empty base args object.
 */
package com.jalvilix.androidsdk.util.simid;

import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeClickThruArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeNavigationArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeRejectArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeReportTrackingArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeRequestResizeArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeResolveArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDVolumeChangeArgs;
import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseMessage;

import org.json.JSONObject;

public class SIMIDCreativeMessage extends SIMIDBaseMessage {
    public SIMIDCreativeMessage(JSONObject jsonArgs) {
        super(jsonArgs);
    }

    /**
     * A new args object is built from jsonArgs on every call, and fatalError and reject share one
     * class. Example: SIMID:Creative:clickThru yields SIMIDCreativeClickThruArgs, while an
     * unlisted type falls to the default. type must not be null, because a string switch on null
     * throws NullPointerException.
     */
    public SIMIDBaseArgs getArgs() {
        switch (type) {
            case "SIMID:Creative:requestResize":
                return new SIMIDCreativeRequestResizeArgs(jsonArgs);
            case "SIMID:Creative:fatalError":
            case "reject":
                return new SIMIDCreativeRejectArgs(jsonArgs);
            case "resolve":
                return new SIMIDCreativeResolveArgs(jsonArgs);
            case "SIMID:Creative:requestNavigation":
                return new SIMIDCreativeNavigationArgs(jsonArgs);
            case "SIMID:Creative:reportTracking":
                return new SIMIDCreativeReportTrackingArgs(jsonArgs);
            case "SIMID:Creative:clickThru":
                return new SIMIDCreativeClickThruArgs(jsonArgs);
            case "SIMID:Creative:requestChangeVolume":
                return new SIMIDVolumeChangeArgs(jsonArgs);
            default:
                return new SIMIDBaseArgs();
        }
    }
}
