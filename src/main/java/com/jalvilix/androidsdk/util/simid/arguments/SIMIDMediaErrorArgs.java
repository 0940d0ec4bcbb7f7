package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a media error message.
 */
public class SIMIDMediaErrorArgs extends SIMIDBaseArgs
{

    final int error;

    final String message;

    /**
     * Constructor.
     *
     * @param errorCode    the error code
     * @param errorMessage a message to explain the error
     */
    public SIMIDMediaErrorArgs( final int errorCode, final String errorMessage )
    {
        super();
        error = errorCode;
        message = errorMessage;
    }

    /**
     * Serialized as {"error", "message"}; a null message leaves the key out.
     */
    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();
        try
        {
            args.put( "error", error );
            args.put( "message", message );
        }
        catch( JSONException ignored )
        {
        }
        return args;
    }
}
