package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.data.SIMIDDimensions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a resolve that answers a resize: the dimensions the creative now has.
 */
public class SIMIDPlayerResolveResizeArgs extends SIMIDBaseArgs
{
    public final SIMIDDimensions creativeDimensions;

    public SIMIDPlayerResolveResizeArgs( final SIMIDDimensions creativeDimensions )
    {
        super();
        this.creativeDimensions = creativeDimensions;
    }

    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();
        try
        {
            args.put( "creativeDimensions", creativeDimensions.toJson() );
        }
        catch( JSONException ignored )
        {
        }
        return args;
    }
}
