/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

import java.util.Map;

public class Event {
    private final String name;
    private final String type;
    private final String source;
    private Map<String, Object> data;

    private Event(String name, String type, String source) {
        this.name = name;
        this.type = type;
        this.source = source;
    }

    @Override public String toString() {
        return name + " (" + type + ", " + source + ") " + data;
    }

    public static class Builder {
        private final Event event;

        public Builder(String name, String type, String source) {
            event = new Event(name, type, source);
        }

        public Builder setEventData(Map<String, Object> data) {
            event.data = data;
            return this;
        }

        public Event build() {
            return event;
        }
    }
}
