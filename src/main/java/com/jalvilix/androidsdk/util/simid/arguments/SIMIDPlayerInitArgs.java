package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.data.SIMIDCreativeData;
import com.jalvilix.androidsdk.util.simid.data.SIMIDEnvironmentData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a player init message.
 */
public class SIMIDPlayerInitArgs extends SIMIDBaseArgs
{
    public final SIMIDEnvironmentData environmentData;

    public final SIMIDCreativeData creativeData;

    public SIMIDPlayerInitArgs( final SIMIDEnvironmentData environmentData, final SIMIDCreativeData creativeData )
    {
        super();
        this.environmentData = environmentData;
        this.creativeData = creativeData;
    }

    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();
        try
        {
            args.put( "environmentData", environmentData.toJson() );
            args.put( "creativeData", creativeData.toJson() );
        }
        catch( JSONException ignored )
        {
        }
        return args;
    }
}
