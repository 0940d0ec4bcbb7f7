package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a media time update message.
 */
public class SIMIDMediaTimeUpdateArgs extends SIMIDBaseArgs
{
    final float currentTime;

    /**
     * Constructor.
     *
     * @param currentTime the current playback time of the media.
     */
    public SIMIDMediaTimeUpdateArgs( final float currentTime )
    {
        super();
        this.currentTime = currentTime;
    }

    /**
     * Serialized as {"currentTime": seconds}; put errors leave the object empty.
     */
    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();

        try
        {
            args.put( "currentTime", currentTime );
        }
        catch(
                JSONException ignored )
        {
        }
        return args;
    }
}
