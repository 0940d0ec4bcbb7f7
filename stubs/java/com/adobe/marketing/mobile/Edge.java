/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

import com.adobe.marketing.mobile.edge.identity.Identity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Keeps what is sent; each send answers with handles for what it holds: the ECID and the location hint. */
public class Edge extends Extension {
    public static final Class<? extends Extension> EXTENSION = Edge.class;
    private static volatile String locationHint;

    public static void sendEvent(ExperienceEvent experienceEvent, EdgeCallback callback) {
        MobileCore.keep("sendEvent " + experienceEvent);
        List<EdgeEventHandle> handles = new ArrayList<>();
        Identity.getExperienceCloudId(ecid -> handles.add(handle("identity:result", Map.of("namespace", "ECID", "id", ecid))));
        if (locationHint != null) {
            handles.add(handle("locationHint:result", Map.of("scope", "EdgeNetwork", "hint", locationHint)));
        }
        // Sends nothing and answers at once from local values, not from the Edge network.
        callback.onComplete(handles);
    }

    public static void setLocationHint(String hint) {
        MobileCore.keep("setLocationHint " + hint);
        locationHint = hint;
    }

    public static void getLocationHint(AdobeCallback<String> callback) {
        callback.call(locationHint);
    }

    private static EdgeEventHandle handle(String type, Map<String, Object> payload) {
        return new EdgeEventHandle(type, List.of(new TreeMap<>(payload)));
    }
}
