/*
 * Carries a volume level and mute flag, built either from values to send or from received JSON,
 * and writes them back to JSON.
 */
package com.jalvilix.androidsdk.util.simid.arguments;

import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMIDVolumeChangeArgs extends SIMIDBaseArgs
{
    public final float volume;

    public final boolean muted;

    public SIMIDVolumeChangeArgs( final float volume, final boolean muted )
    {
        super();
        this.volume = volume;
        this.muted = muted;
    }

    public SIMIDVolumeChangeArgs( final JSONObject args )
    {
        super( args );
        // Absent volume reads as -1 and absent muted as false; the double is narrowed to float.
        volume = (float) json.optDouble( "volume", -1.0 );
        muted = json.optBoolean( "muted", false );
    }

    @Override
    public JSONObject toJson()
    {
        final JSONObject m = new JSONObject();

        try
        {
            m.put( "volume", volume );
            m.put( "muted", muted );
        }
        catch( JSONException ignored )
        {
        }
        return m;
    }
}
