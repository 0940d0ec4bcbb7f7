package com.jalvilix.androidsdk.integration;

/**
 * Thrown when the SDK can't be set up (no context, no configuration). Unchecked.
 */
public class JalvilixSDKException extends RuntimeException {
    public JalvilixSDKException(String message) {
        super(message);
    }
}
