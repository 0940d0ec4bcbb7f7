/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

public class Assurance extends Extension {
    public static final Class<? extends Extension> EXTENSION = Assurance.class;

    public static void startSession(String url) {
        // Only records the URL. No Assurance session starts, unlike the real SDK.
        MobileCore.keep("startSession " + url);
    }
}
