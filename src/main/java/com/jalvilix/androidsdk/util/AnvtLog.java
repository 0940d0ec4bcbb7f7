package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.player.PlayerSession;

import java.lang.ref.WeakReference;

/**
 * The SDK's log. Errors logged while a player session is set also go to the player log files
 * (JalvilixErrorLogger), which are uploaded.
 */
public class AnvtLog {
    /**
     * Weak, so logging never keeps a player session alive. It starts empty.
     */
    private static WeakReference<PlayerSession> playerRef = new WeakReference<>(null);

    public static void setPlayer(PlayerSession player) {
        playerRef = new WeakReference<>(player);
    }

    public static void d(String tag, String msg) {
        // A null message is printed as "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        // Errors go to the error logger only while the session is still referenced.
        if (playerRef.get() != null) {
            JalvilixErrorData data = new JalvilixErrorData();
            data.setLog(tag + ": " + msg);
            JalvilixErrorLogger.log(data);
        }
    }
}
