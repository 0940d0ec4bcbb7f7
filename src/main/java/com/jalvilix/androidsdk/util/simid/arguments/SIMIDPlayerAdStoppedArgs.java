package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of an ad stopped message.
 */
public class SIMIDPlayerAdStoppedArgs extends SIMIDBaseArgs
{

    /**
     * The reason for the ad stopping.
     */
    final int code;

    /**
     * Constructor.
     *
     * @param code the reason for the ad stopping
     */
    public SIMIDPlayerAdStoppedArgs( final int code )
    {
        super();
        this.code = code;
    }

    /**
     * Serialized as {"code": code}; a failed put is printed and an empty object returned.
     */
    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();

        try
        {
            args.put( "code", code );
        }
        catch(
                JSONException e )
        {
            e.printStackTrace();
        }

        return args;
    }
}
