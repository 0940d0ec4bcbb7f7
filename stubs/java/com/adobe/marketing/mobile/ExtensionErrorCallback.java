/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

/** Called once a call is done: with null when it went through, else with what went wrong. */
public interface ExtensionErrorCallback<T extends ExtensionError> {
    void error(T error);
}
