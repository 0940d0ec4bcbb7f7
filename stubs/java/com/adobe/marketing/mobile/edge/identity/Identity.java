/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile.edge.identity;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Extension;

import java.math.BigInteger;
import java.security.SecureRandom;

/** Makes one Experience Cloud ID (38 digits) on first ask and keeps it. */
public class Identity extends Extension {
    public static final Class<? extends Extension> EXTENSION = Identity.class;
    private static String ecid;

    public static void getExperienceCloudId(AdobeCallback<String> callback) {
        String id;
        synchronized (Identity.class) {
            // Generated locally. The real SDK obtains the ECID from Adobe's identity service.
            if (ecid == null) ecid = String.format("%038d", new BigInteger(126, new SecureRandom()));
            id = ecid;
        }
        callback.call(id);
    }
}
