package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a creative reject message.
 */
public class SIMIDCreativeRejectArgs extends SIMIDBaseArgs
{

    /**
     * The id of the message being rejected.
     */
    public final long messageId;

    /**
     * An error code which indicates what type of error occurred.
     */
    public final long errorCode;

    /**
     * A message describing the reason for the rejection.
     */
    public final String message;

    /**
     * Inflate constructor. Parses a raw {@link JSONObject} for data.
     *
     * @param message raw {@link JSONObject}
     */
    public SIMIDCreativeRejectArgs( final JSONObject message )
    {
        super( message );
        messageId = json.optLong( "messageId" );
        // Both fields fall back together when "value" is missing or not an object, so errorCode
        // and message are always set.
        JSONObject value = json.optJSONObject( "value" );
        if( value != null )
        {
            // -999 marks an error code that was not sent.
            errorCode = value.optLong( "errorCode", -999 );
            this.message = value.optString( "message", "Unknown" );
        }
        else
        {
            // default error code when no error code value present
            errorCode = -999;
            this.message = "Unknown";
        }
    }

    /**
     * Constructor for a Reject message.
     *
     * @param messageId the id of the message being rejected
     * @param errorCode the error code
     * @param message   the message
     */
    public SIMIDCreativeRejectArgs( final long messageId, final long errorCode, final String message )
    {
        // Built locally for sending; the inherited json is empty and is not read by toJson.
        super();
        this.messageId = messageId;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public JSONObject toJson()
    {
        // Outgoing shape is {messageId, value:{errorCode, reason}}; the message goes out under
        // "reason", not "message", which the inflate constructor reads.
        final JSONObject reject = new JSONObject();
        try
        {
            reject.put( "messageId", messageId );
            final JSONObject value = new JSONObject();
            value.put( "errorCode", errorCode );
            value.put( "reason", message );
            reject.put( "value", value );
        }
        catch( JSONException ignored )
        {
            // Ignore
        }
        return reject;
    }

    @Override
    public String toString()
    {
        return "RejectMessageArgs{" +
                "errorCode=" + errorCode +
                ", reason='" + message + '\'' +
                '}';
    }
}
