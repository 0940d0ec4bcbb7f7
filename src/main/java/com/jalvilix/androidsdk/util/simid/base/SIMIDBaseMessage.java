package com.jalvilix.androidsdk.util.simid.base;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMIDBaseMessage
{
    /**
     * The session id of the message.
     */
    public final String sessionId;

    /**
     * The message identifier.
     */
    public final long messageId;

    /**
     * The system time (in millis since epoch) of this message.
     */
    public final long timestamp;

    /**
     * The message type.
     */
    public final String type;

    /**
     * The arguments for the event, may be null when absent.
     */
    public final JSONObject jsonArgs;

    /**
     * Inflate constructor. Parses {@link JSONObject} data into a {@link SIMIDBaseMessage}.
     *
     * @param incomingMessage the JSON-encoded message
     */
    public SIMIDBaseMessage( final JSONObject incomingMessage )
    {
        // Missing fields read as an empty string or 0, never throw.
        sessionId = incomingMessage.optString( "sessionId" );
        messageId = incomingMessage.optLong( "messageId" );
        timestamp = incomingMessage.optLong( "timestamp" );
        type = incomingMessage.optString( "type" );
        // Null when "args" is absent or is not an object.
        jsonArgs = incomingMessage.optJSONObject( "args" );
    }

    /**
     * Base constructor.
     *
     * @param sessionId sessionId for the current session.
     * @param messageId the messageId for the interchange.
     * @param type      Type of message.
     */
    public SIMIDBaseMessage( final String sessionId, final long messageId, final String type )
    {
        this.sessionId = sessionId;
        this.messageId = messageId;

        // Set at construction, but every serializer below stamps the send time instead.
        timestamp = System.currentTimeMillis();
        this.type = type;
        jsonArgs = new JSONObject();
    }

    /**
     * Encodes the message as a JSON string.
     *
     * @param messageId the message id to use
     * @return String Encoded as JSON.
     */
    public String toJsonString( long messageId )
    {
        return toJson( messageId ).toString();
    }

    /**
     * Gives the {@link JSONObject} version of this message, with empty args.
     *
     * @param messageId the message id to use when converting to json
     * @return a {@link JSONObject} message
     * @see #toJsonString(long)
     */
    public JSONObject toJson( long messageId )
    {
        // Always writes an empty args object; the messageId parameter, not the field, becomes the
        // outgoing id.
        final JSONObject obj = new JSONObject();
        try
        {
            obj.put( "type", type );
            obj.put( "sessionId", sessionId );
            obj.put( "messageId", messageId );
            obj.put( "timestamp", System.currentTimeMillis() );
            obj.put( "args", new JSONObject() );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Generates a simple resolve message JSON string for this message id, with an empty value object.
     *
     * @param messageId the message id about to be sent
     * @return a string correctly encoding a simple resolve for this message id
     */
    public String toResolve( long messageId )
    {
        // The outer messageId is the new id of this resolve; args.messageId is this message's own
        // id, the one being answered.
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "sessionId", sessionId );
            m.put( "type", "resolve" );
            m.put( "messageId", messageId );
            m.put( "timestamp", System.currentTimeMillis() );
            final JSONObject data = new JSONObject();
            data.put( "messageId", this.messageId ).put( "value", new JSONObject() );
            m.put( "args", data );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return m.toString();
    }

    /**
     * Generates a resolve message JSON string for this message id, with the given args as value.
     *
     * @param messageId the message id about to be sent
     * @param args      the args used as value
     * @return a string encoding a resolve for this message id
     */
    public String toResolveWithArgs( long messageId, final SIMIDBaseArgs args )
    {
        // Same shape as toResolve, with args.toJson() as the value; args must be non-null.
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "sessionId", sessionId );
            m.put( "type", "resolve" );
            m.put( "messageId", messageId );
            m.put( "timestamp", System.currentTimeMillis() );
            final JSONObject data = new JSONObject();
            data.put( "messageId", this.messageId ).put( "value", args.toJson() );
            m.put( "args", data );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return m.toString();
    }

    /**
     * Generates a simple reject message JSON string for this message id, with an empty value object.
     *
     * @param messageId the message id about to be sent
     * @return a string correctly encoding a simple reject for this message id
     */
    public String toReject( long messageId )
    {
        // Same shape as toResolve with type "reject" and an empty value.
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "sessionId", sessionId );
            m.put( "type", "reject" );
            m.put( "messageId", messageId );
            m.put( "timestamp", System.currentTimeMillis() );
            final JSONObject data = new JSONObject();
            data.put( "messageId", this.messageId ).put( "value", new JSONObject() );
            m.put( "args", data );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return m.toString();
    }

    /**
     * Generates a reject message JSON string for this message id, with the given args as value.
     *
     * @param messageId the message id about to be sent
     * @param args      the args used as value
     * @return a string encoding a reject for this message id
     */
    public String toRejectWithArgs( long messageId, final SIMIDBaseArgs args )
    {
        // Same as toReject with args.toJson() as the value; args must be non-null.
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "sessionId", sessionId );
            m.put( "type", "reject" );
            m.put( "messageId", messageId );
            m.put( "timestamp", System.currentTimeMillis() );
            final JSONObject data = new JSONObject();
            data.put( "messageId", this.messageId ).put( "value", args.toJson() );
            m.put( "args", data );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return m.toString();
    }
}
