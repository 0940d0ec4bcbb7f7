/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

public class Signal extends Extension {
    public static final Class<? extends Extension> EXTENSION = Signal.class;
}
