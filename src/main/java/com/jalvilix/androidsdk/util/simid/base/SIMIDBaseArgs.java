/*
 * Holds raw JSON args for subclasses and gives an empty JSON encoding they may override.
 */
package com.jalvilix.androidsdk.util.simid.base;

import org.json.JSONObject;

public class SIMIDBaseArgs
{
    protected final JSONObject json;

    public SIMIDBaseArgs()
    {
        json = new JSONObject();
    }

    public SIMIDBaseArgs( final JSONObject args )
    {
        // Null becomes an empty object, so subclass opt reads never hit null.
        if( args == null )
        {
            json = new JSONObject();
        }
        else
        {
            json = args;
        }
    }

    public JSONObject toJson()
    {
        return new JSONObject();
    }
}
