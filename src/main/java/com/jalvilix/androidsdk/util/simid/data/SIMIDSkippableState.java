package com.jalvilix.androidsdk.util.simid.data;

/**
 * Who handles skipping of the ad; the names are the values SIMID sends.
 */
public enum SIMIDSkippableState
{
    adHandles,
    notSkippable
}
