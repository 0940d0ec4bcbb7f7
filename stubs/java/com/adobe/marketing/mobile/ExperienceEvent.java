/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

import java.util.Map;

public class ExperienceEvent {
    private Map<String, Object> xdm;
    private Map<String, Object> data;

    @Override public String toString() {
        return "xdm=" + xdm + " data=" + data;
    }

    public static class Builder {
        private final ExperienceEvent event = new ExperienceEvent();

        public Builder setXdmSchema(Map<String, Object> xdm) {
            event.xdm = xdm;
            return this;
        }

        public Builder setData(Map<String, Object> data) {
            event.data = data;
            return this;
        }

        public ExperienceEvent build() {
            return event;
        }
    }
}
