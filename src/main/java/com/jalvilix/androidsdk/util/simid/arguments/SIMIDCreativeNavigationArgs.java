/*
 * Pulls the navigation target uri out of the parsed args, giving an empty string when the key is
 * absent.
 */
package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONObject;

public class SIMIDCreativeNavigationArgs extends SIMIDBaseArgs
{
    public final String uri;

    public SIMIDCreativeNavigationArgs( final JSONObject args )
    {
        super( args );
        uri = json.optString( "uri" );
    }
}
