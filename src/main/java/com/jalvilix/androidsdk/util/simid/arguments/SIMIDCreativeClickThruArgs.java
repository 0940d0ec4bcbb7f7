/*
 * Holds click-through arguments parsed from a JSON object, with defaults for any absent or
 * mistyped key.
 */
package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONObject;

public class SIMIDCreativeClickThruArgs extends SIMIDBaseArgs
{
    public final int x;

    public final int y;

    public final boolean playerHandles;

    public final String url;

    public SIMIDCreativeClickThruArgs( final JSONObject args )
    {
        super( args );
        // Absent coordinates become -1, and playerHandles defaults to true.
        x = json.optInt( "x", -1 );
        y = json.optInt( "y", -1 );
        playerHandles = json.optBoolean( "playerHandles", true );
        url = json.optString( "url" );
    }
}
