/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

public class AdobeError {
    private final String errorName;

    AdobeError(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorName() {
        return errorName;
    }
}
