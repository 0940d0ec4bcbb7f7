package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a creative resolve message.
 */
public class SIMIDCreativeResolveArgs extends SIMIDBaseArgs
{

    /**
     * The id of the original message sent by the player.
     */
    public final long messageId;

    /**
     * Raw contents for method call args.
     */
    final JSONObject value;

    /**
     * Inflate constructor. Parses a raw {@link JSONObject} for data.
     *
     * @param message raw {@link JSONObject}
     */
    public SIMIDCreativeResolveArgs( final JSONObject message )
    {
        super( message );
        messageId = json.optLong( "messageId" );
        // May be null when the incoming message has no "value" object.
        value = json.optJSONObject( "value" );
    }

    /**
     * Constructor.
     *
     * @param messageId the id of the message upon which this is resolving
     */
    public SIMIDCreativeResolveArgs( final Long messageId )
    {
        super();
        // A null id is stored as -1.
        this.messageId = messageId == null ? -1 : messageId;
        value = new JSONObject();
    }

    @Override
    public JSONObject toJson()
    {
        try
        {
            // Always sends an empty value object, whatever the value field holds.
            return new JSONObject()
                    .put( "messageId", messageId )
                    .put( "value", new JSONObject() );
        }
        catch( JSONException ignored )
        {
            // Falls back to an empty object from the base class.
            return super.toJson();
        }
    }
}
