package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.data.SIMIDDimensions;

import org.json.JSONObject;

/**
 * Arguments of a creative resize request.
 */
public class SIMIDCreativeRequestResizeArgs extends SIMIDBaseArgs
{
    /**
     * The video dimensions relevant during the ad.
     */
    public final SIMIDDimensions videoDimensions;

    /**
     * The creative dimensions presently being requested.
     */
    public final SIMIDDimensions creativeDimensions;

    /**
     * Inflate constructor. Parses a raw {@link JSONObject} for data.
     *
     * @param message raw {@link JSONObject}
     */
    public SIMIDCreativeRequestResizeArgs( final JSONObject message )
    {
        super( message );
        // Each dimension is built even when its object is absent; SIMIDDimensions receives null in
        // that case.
        videoDimensions = new SIMIDDimensions( json.optJSONObject( "videoDimensions" ) );
        creativeDimensions = new SIMIDDimensions( json.optJSONObject( "creativeDimensions" ) );
    }
}
