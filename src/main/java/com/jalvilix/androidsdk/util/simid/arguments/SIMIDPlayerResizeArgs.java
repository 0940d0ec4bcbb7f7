package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.data.SIMIDDimensions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a player resize message.
 */
public class SIMIDPlayerResizeArgs extends SIMIDBaseArgs
{

    public final SIMIDDimensions videoDimensions;

    public final SIMIDDimensions creativeDimensions;

    public final boolean fullscreen;

    /**
     * Constructor.
     *
     * @param videoDimensions    the dimensions of the video
     * @param creativeDimensions the dimensions of the creative; the video dimensions are used
     *                           when this is null
     * @param fullscreen         true if the player is in fullscreen mode
     */
    public SIMIDPlayerResizeArgs( final SIMIDDimensions videoDimensions, final SIMIDDimensions creativeDimensions, final boolean fullscreen )
    {
        super();
        // With no creative size given, the creative is reported with the video's size.
        if( creativeDimensions == null )
        {
            this.creativeDimensions = videoDimensions;
        }
        else
        {
            this.creativeDimensions = creativeDimensions;
        }
        this.videoDimensions = videoDimensions;
        this.fullscreen = fullscreen;
    }

    @Override
    public JSONObject toJson()
    {
        // Starts from the base object, which is always empty.
        final JSONObject args = super.toJson();
        try
        {
            // Both dimension objects must be non-null here, or this throws NullPointerException; a
            // null creativeDimensions is replaced in the constructor, but videoDimensions is not.
            args.put( "videoDimensions", videoDimensions.toJson() );
            args.put( "creativeDimensions", creativeDimensions.toJson() );
            args.put( "fullscreen", fullscreen );
        }
        catch(
                JSONException ignored )
        {
        }
        return args;
    }
}
