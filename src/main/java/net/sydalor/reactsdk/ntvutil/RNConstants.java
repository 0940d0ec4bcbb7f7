/*
 * Holds the event name strings that the React Native bridge uses for ad load failure, ad load
 * success, and click-out or landing page display.
 */
package net.sydalor.reactsdk.ntvutil;

public class RNConstants {

    //general constants for RN bridge
    public final static String EVENT_AD_FAILED_TO_LOAD          = "onAdFailed";
    public final static String EVENT_AD_LOADED                  = "onAdLoaded";
    public final static String EVENT_AD_DISPLAY_CLICKOUT_PAGE   = "onDisplayClickOutPage";
    public final static String EVENT_AD_DISPLAY_LANDING_PAGE   = "onDisplayLandingPage";
}
