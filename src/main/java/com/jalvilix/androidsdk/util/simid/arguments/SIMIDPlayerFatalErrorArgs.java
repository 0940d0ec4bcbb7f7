package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a player fatal error message.
 */
public class SIMIDPlayerFatalErrorArgs extends SIMIDBaseArgs
{

    /**
     * The error code associated with the fatal error.
     */
    final long errorCode;

    /**
     * The message associated with the fatal error.
     */
    final String errorMessage;

    /**
     * Constructor.
     *
     * @param errorCode    the error code associated with the fatal error
     * @param errorMessage the message associated with the fatal error
     */
    public SIMIDPlayerFatalErrorArgs( final Long errorCode, final String errorMessage )
    {
        super();
        // Null inputs become -999 and an empty string, so toJson always writes both keys.
        this.errorCode = errorCode == null ? -999 : errorCode;
        this.errorMessage = errorMessage == null ? "" : errorMessage;
    }

    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();

        try
        {
            args.put( "errorCode", errorCode );
            args.put( "errorMessage", errorMessage );
        }
        catch(
                JSONException e )
        {
            e.printStackTrace();
        }
        return args;
    }
}
