package com.jalvilix.androidsdk.util.simid.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The environment data of a SIMID player init message.
 */
public class SIMIDEnvironmentData
{
    public final SIMIDDimensions videoDimensions;

    public final SIMIDDimensions creativeDimensions;

    public final boolean fullscreen;

    public final boolean fullscreenAllowed;

    public final boolean variableDurationAllowed;

    public final SIMIDSkippableState skippableState;

    public final String version;

    public boolean muted;

    public String appId;

    /**
     * The skip offset as "hh:mm:ss", or null when the ad gives none.
     */
    public String skippOffset;

    public SIMIDEnvironmentData( final SIMIDDimensions videoDimensions, final SIMIDDimensions creativeDimensions,
                                 final boolean fullscreen, final boolean fullscreenAllowed,
                                 final boolean variableDurationAllowed, final SIMIDSkippableState skippableState,
                                 final String version )
    {
        this.videoDimensions = videoDimensions;
        // With no creative size given, the creative is reported with the video's size.
        this.creativeDimensions = creativeDimensions == null ? videoDimensions : creativeDimensions;
        this.fullscreen = fullscreen;
        this.fullscreenAllowed = fullscreenAllowed;
        this.variableDurationAllowed = variableDurationAllowed;
        this.skippableState = skippableState;
        this.version = version;
    }

    public JSONObject toJson()
    {
        final JSONObject m = new JSONObject();
        try
        {
            if( videoDimensions != null )
            {
                m.put( "videoDimensions", videoDimensions.toJson() );
            }
            if( creativeDimensions != null )
            {
                m.put( "creativeDimensions", creativeDimensions.toJson() );
            }
            m.put( "fullscreen", fullscreen );
            m.put( "fullscreenAllowed", fullscreenAllowed );
            m.put( "variableDurationAllowed", variableDurationAllowed );
            m.put( "skippableState", skippableState.name() );
            m.put( "version", version );
            m.put( "muted", muted );
            m.put( "appId", appId );
            m.put( "skipoffset", skippOffset );
        }
        catch( JSONException ignored )
        {
        }
        return m;
    }
}
