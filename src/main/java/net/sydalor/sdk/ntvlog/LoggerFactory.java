package net.sydalor.sdk.ntvlog;

/**
 * Hands out the SDK's loggers by name.
 */
public class LoggerFactory {

    public static Logger getLogger(String name) {
        // A new Logger is returned on every call. Nothing is cached.
        return new Logger(name);
    }
}
