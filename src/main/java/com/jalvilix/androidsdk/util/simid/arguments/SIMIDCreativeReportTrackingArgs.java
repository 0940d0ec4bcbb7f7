/*
 * Parses the list of tracking URLs from a message's args.
 */
package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONArray;
import org.json.JSONObject;

public class SIMIDCreativeReportTrackingArgs extends SIMIDBaseArgs
{
    public final JSONArray trackingUrls;

    public SIMIDCreativeReportTrackingArgs( final JSONObject args )
    {
        super( args );
        final JSONArray maybeUrls = json.optJSONArray( "trackingUrls" );
        // A missing or non-array trackingUrls key gives an empty array, so readers can iterate
        // without a null check.
        if( maybeUrls == null )
        {
            trackingUrls = new JSONArray();
        }
        else
        {
            trackingUrls = maybeUrls;
        }
    }
}
