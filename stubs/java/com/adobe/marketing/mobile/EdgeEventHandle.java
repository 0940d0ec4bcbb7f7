/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

import java.util.List;
import java.util.Map;

/** One answer of the Edge network to a sent event: its type and payload. */
public class EdgeEventHandle {
    private final String type;
    private final List<Map<String, Object>> payload;

    EdgeEventHandle(String type, List<Map<String, Object>> payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getPayload() {
        return payload;
    }
}
