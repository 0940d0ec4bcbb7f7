/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile.edge.consent;

import com.adobe.marketing.mobile.Extension;

public class Consent extends Extension {
    public static final Class<? extends Extension> EXTENSION = Consent.class;
}
