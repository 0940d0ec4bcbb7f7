package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a media duration change message.
 */
public class SIMIDMediaDurationChangeArgs extends SIMIDBaseArgs
{

    final float duration;

    /**
     * Constructor.
     *
     * @param duration the actual length of the current media, in seconds.
     */
    public SIMIDMediaDurationChangeArgs( final float duration )
    {
        super();
        this.duration = duration;
    }

    /**
     * Serialized as {"duration": seconds}; put errors leave the object empty.
     */
    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();

        try
        {
            args.put( "duration", duration );
        }
        catch(
                JSONException ignored )
        {
        }
        return args;
    }
}
