package com.talmetec;

import com.adobe.marketing.mobile.EdgeEventHandle;
import com.adobe.marketing.mobile.Event;
import com.adobe.marketing.mobile.ExperienceEvent;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.Map;

/**
 * Converts between the values JavaScript passes and the Adobe SDK's types.
 */
class AnalyticsDataBridge {
    private static final String EVENT_NAME_KEY = "eventName";
    private static final String EVENT_TYPE_KEY = "eventType";
    private static final String EVENT_SOURCE_KEY = "eventSource";
    private static final String EVENT_DATA_KEY = "eventData";
    private static final String XDM_DATA_KEY = "xdmData";
    private static final String DATA_KEY = "data";

    /** An Event from {eventName, eventType, eventSource, eventData}; null when the first three aren't all there. */
    static Event eventFromReadableMap(final ReadableMap map) {
        if (map == null || !map.hasKey(EVENT_NAME_KEY) || !map.hasKey(EVENT_TYPE_KEY) || !map.hasKey(EVENT_SOURCE_KEY)) {
            return null;
        }
        return new Event.Builder(map.getString(EVENT_NAME_KEY), map.getString(EVENT_TYPE_KEY), map.getString(EVENT_SOURCE_KEY))
                .setEventData(mapAt(map, EVENT_DATA_KEY))
                .build();
    }

    /** An ExperienceEvent from {xdmData, data}; null when there is no xdmData map. */
    static ExperienceEvent experienceEventFromReadableMap(final ReadableMap map) {
        Map<String, Object> xdm = map == null ? null : mapAt(map, XDM_DATA_KEY);
        if (xdm == null) {
            return null;
        }
        // data is optional and is null when absent or not a map.
        return new ExperienceEvent.Builder().setXdmSchema(xdm).setData(mapAt(map, DATA_KEY)).build();
    }

    /** "OPT_IN", "OPT_OUT" or "UNKNOWN" in any case; anything else is UNKNOWN. */
    static MobilePrivacyStatus privacyStatusFromString(final String privacyStatus) {
        // A null string matches no name and so gives UNKNOWN.
        return fromName(MobilePrivacyStatus.values(), privacyStatus, MobilePrivacyStatus.UNKNOWN);
    }

    /** "ERROR", "WARNING", "DEBUG" or "VERBOSE" in any case; anything else is null. */
    static LoggingMode loggingModeFromString(final String loggingMode) {
        // A null or unknown name gives null, not a default mode.
        return fromName(LoggingMode.values(), loggingMode, null);
    }

    /** {type, payload: [map, ...]} */
    static WritableMap mapFromEdgeEventHandle(final EdgeEventHandle handle) {
        WritableArray payload = new WritableNativeArray();
        for (Map<String, Object> entry : handle.getPayload()) {
            payload.pushMap(Arguments.makeNativeMap(entry));
        }
        WritableMap map = Arguments.createMap();
        map.putString("type", handle.getType());
        map.putArray("payload", payload);
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapAt(final ReadableMap map, final String key) {
        // toHashMap converts the whole map on every call, nested maps and arrays included.
        Object value = map.toHashMap().get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static <T extends Enum<T>> T fromName(final T[] values, final String name, final T fallback) {
        for (T value : values) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return fallback;
    }
}
