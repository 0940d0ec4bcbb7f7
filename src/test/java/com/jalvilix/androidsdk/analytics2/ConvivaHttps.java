/* Test-side stand-in for the network that Conviva's SDK posts its heartbeats to: it posts over https
 * only, and no server is reachable here. ConvivaHttps keeps each heartbeat (JSON) so a run can see
 * what reached Conviva. */
package com.jalvilix.androidsdk.analytics2;

import com.conviva.api.system.ICallbackInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.conviva.platforms.android.AndroidHttpsInterface")
public class ConvivaHttps {
    public static final List<String> heartbeats = new CopyOnWriteArrayList<>();

    @Implementation
    protected void makeRequest(String method, String url, String data, String type, int timeout, ICallbackInterface cb) {
        // The posted body is the heartbeat JSON.
        heartbeats.add(data);
        // Every post is reported back to Conviva's SDK as failed.
        cb.done(false, "no network here");
    }
}
