package com.jalvilix.androidsdk.util.simid.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The creative data of a SIMID player init message.
 */
public class SIMIDCreativeData
{
    public final String adParameters;

    public final String clickThruUrl;

    public SIMIDCreativeData( final String adParameters, final String clickThruUrl )
    {
        this.adParameters = adParameters;
        this.clickThruUrl = clickThruUrl;
    }

    public JSONObject toJson()
    {
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "adParameters", adParameters );
            m.put( "clickThruUrl", clickThruUrl );
        }
        catch( JSONException ignored )
        {
        }
        return m;
    }
}
