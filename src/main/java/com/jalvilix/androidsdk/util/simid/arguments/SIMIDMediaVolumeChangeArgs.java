package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Arguments of a media volume change message.
 */
public class SIMIDMediaVolumeChangeArgs extends SIMIDBaseArgs
{

    final float volume;

    final boolean muted;

    /**
     * Constructor.
     *
     * @param volume a float representing the app's new volume
     * @param muted  true if this action represents the app being muted
     */
    public SIMIDMediaVolumeChangeArgs( final float volume, final boolean muted )
    {
        super();
        this.volume = volume;
        this.muted = muted;
    }

    /**
     * Serialized as {"volume", "muted"}; put errors are ignored and keep whatever keys were
     * already added.
     */
    @Override
    public JSONObject toJson()
    {
        final JSONObject args = new JSONObject();

        try
        {
            args.put( "volume", volume );
            args.put( "muted", muted );
        }
        catch( JSONException ignored )
        {
        }
        return args;
    }
}
