package net.sydalor.sdk.ntvlog;

import android.util.Log;

/**
 * The SDK's logger: writes to the Android log under its name.
 */
public class Logger {

    private final String name;

    /**
     * Package-private, so loggers are obtained through LoggerFactory.
     */
    Logger(String name) {
        this.name = name;
    }

    public void debug(String message) {
        Log.d(name, message);
    }
}
