/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each call that reaches the SDK, in order (see getReceived). */
public class MobileCore {
    private static final List<String> received = new CopyOnWriteArrayList<>();

    public static void setApplication(Application application) {
        keep("setApplication " + application.getPackageName());
    }

    public static void setLogLevel(LoggingMode mode) {
        if (mode != null) keep("setLogLevel " + mode);
    }

    public static void registerExtensions(List<Class<? extends Extension>> extensions, AdobeCallback<?> callback) {
        List<String> names = new ArrayList<>();
        for (Class<? extends Extension> extension : extensions) names.add(extension.getSimpleName());
        keep("registerExtensions " + names);
        callback.call(null);
    }

    public static void configureWithAppID(String appId) {
        keep("configureWithAppID " + appId);
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        keep("lifecycleStart " + additionalContextData);
    }

    public static void lifecyclePause() {
        keep("lifecyclePause");
    }

    public static void collectPii(Map<String, String> data) {
        keep("collectPii " + data);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        keep("trackState " + state + " " + contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        keep("trackAction " + action + " " + contextData);
    }

    public static void setPrivacyStatus(MobilePrivacyStatus privacyStatus) {
        keep("setPrivacyStatus " + privacyStatus);
    }

    public static void dispatchEvent(Event event, ExtensionErrorCallback<ExtensionError> errorCallback) {
        if (event == null) {
            errorCallback.error(new ExtensionError(2, "EVENT_NULL"));
            return;
        }
        keep("dispatchEvent " + event);
        errorCallback.error(null);
    }

    /**
     * Every stubbed call ends here. The stub only records a line of text, whereas the real
     * MobileCore turns these calls into events for its registered extensions.
     */
    static void keep(String call) {
        received.add(call);
    }

    /** Host side: what reached the SDK, e.g. "trackAction tap {screen=home}". */
    public static List<String> getReceived() {
        return received;
    }
}
