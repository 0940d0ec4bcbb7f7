package com.jalvilix.androidsdk.util.simid.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position and size in pixels, as SIMID messages carry them.
 */
public class SIMIDDimensions
{
    public final long x;

    public final long y;

    public final long width;

    public final long height;

    public SIMIDDimensions( final long x, final long y, final long width, final long height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Inflate constructor; a null object or a missing field reads as 0.
     */
    public SIMIDDimensions( final JSONObject json )
    {
        final JSONObject j = json == null ? new JSONObject() : json;
        x = j.optLong( "x" );
        y = j.optLong( "y" );
        width = j.optLong( "width" );
        height = j.optLong( "height" );
    }

    /**
     * True when these dimensions lie inside the given video area.
     */
    public boolean canResize( final SIMIDDimensions video )
    {
        return video != null && width > 0 && height > 0
                && x >= video.x && y >= video.y
                && x + width <= video.x + video.width
                && y + height <= video.y + video.height;
    }

    public JSONObject toJson()
    {
        final JSONObject m = new JSONObject();
        try
        {
            m.put( "x", x );
            m.put( "y", y );
            m.put( "width", width );
            m.put( "height", height );
        }
        catch( JSONException ignored )
        {
        }
        return m;
    }

    @Override
    public boolean equals( final Object o )
    {
        if( !( o instanceof SIMIDDimensions ) )
        {
            return false;
        }
        final SIMIDDimensions d = (SIMIDDimensions) o;
        return x == d.x && y == d.y && width == d.width && height == d.height;
    }

    @Override
    public int hashCode()
    {
        return (int) ( 31 * ( 31 * ( 31 * x + y ) + width ) + height );
    }
}
