/* Stand-in for the Adobe Experience Platform mobile SDK, which no registry here serves: it keeps what the app hands it and answers from that. */
package com.adobe.marketing.mobile;

/** What MobileCore.registerExtensions takes: each extension's class. */
public abstract class Extension {
}
