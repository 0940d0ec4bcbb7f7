package com.jalvilix.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

/**
 * What the ad tests and the ads example share: their ad documents, served by the local server, and
 * the SDK started as an app starts it, keeping the events it publishes (its internal ones too).
 */
public class AdsFixture implements AutoCloseable {
    // A pod of two ads (the first with a SIMID creative) and one buffet ad.
    public static final String VAST = "<VAST version=\"4.1\">"
            + "<Ad id=\"a1\" sequence=\"1\"><InLine><AdSystem>Local</AdSystem><AdTitle>First</AdTitle>"
            + "<Impression>%1$sping/imp1</Impression><Creatives><Creative id=\"c1\"><Linear skipoffset=\"00:00:05\">"
            + "<Duration>00:00:15</Duration><TrackingEvents><Tracking event=\"start\">%1$sping/start1</Tracking></TrackingEvents>"
            + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%1$sad1.mp4</MediaFile>"
            + "<InteractiveCreativeFile type=\"text/html\" apiFramework=\"SIMID\">%1$ssimid.html</InteractiveCreativeFile>"
            + "</MediaFiles><VideoClicks><ClickThrough>%1$sclick</ClickThrough></VideoClicks></Linear></Creative></Creatives></InLine></Ad>"
            + "<Ad id=\"a2\" sequence=\"2\"><InLine><AdTitle>Second</AdTitle><Impression>%1$sping/imp2</Impression>"
            + "<Creatives><Creative><Linear><Duration>00:00:10</Duration><MediaFiles>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%1$sad2.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"
            + "<Ad id=\"b1\"><InLine><AdTitle>Buffet</AdTitle><Creatives><Creative><Linear><Duration>00:00:06</Duration><MediaFiles>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%1$sbuffet.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>"
            + "</VAST>";
    // A preroll break whose ads come from vast.xml.
    public static final String VMAP = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
            + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource id=\"s1\">"
            + "<vmap:AdTagURI templateType=\"vast3\">%1$svast.xml</vmap:AdTagURI></vmap:AdSource>"
            + "<vmap:TrackingEvents><vmap:Tracking event=\"breakStart\">%1$sping/breakStart</vmap:Tracking>"
            + "<vmap:Tracking event=\"breakEnd\">%1$sping/breakEnd</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"
            + "</vmap:VMAP>";
    // A VOD master JSON: 100 s of stream, a 10 s preroll and a two-ad midroll at 40 s.
    public static final String MASTER = "{'duration': 100, 'stream_id': 's1', 'tracking': [{'type': 'videoView', 'url': '%1$sping/view'}],"
            + " 'breaks': [{'start': 0, 'tracking': [{'type': 'breakStart', 'url': '%1$sping/pre-start'}, {'type': 'breakEnd', 'url': '%1$sping/pre-end'}],"
            + "   'ads': [{'duration': 10, 'adJson': '{\"ad_id\": \"p1\", \"ad_title\": \"Pre\", \"tracking\": []}', 'tracking': []}]},"
            + "  {'start': 40, 'ads': [{'duration': 10, 'adJson': '{\"ad_id\": \"m1\", \"tracking\": []}', 'isSkippable': true, 'skipOffset': 5, 'tracking': []},"
            + "   {'duration': 5, 'adJson': '{\"ad_id\": \"m2\", \"tracking\": []}', 'tracking': [{'type': 'ClickTracking', 'url': '%1$sping/click'}]}]}]}";
    // An HLS master whose first variant is missing, and the variant it falls back to: ads at 0 s and 30 s.
    public static final String HLS_MASTER = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmissing.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nmedia.m3u8\n";
    /**
     * Each JALVILIX-STREAM-INFO line marks the segments after it. s0 and s3 (10 s each) are ad, so
     * the ads are at 0 s and 30 s of 50 s.
     */
    public static final String HLS_MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#JALVILIX-STREAM-INFO: type=ad\n#EXTINF:10,\ns0.ts\n"
            + "#JALVILIX-STREAM-INFO: type=master\n#EXTINF:10,\ns1.ts\n#EXTINF:10,\ns2.ts\n#JALVILIX-STREAM-INFO: type=ad\n#EXTINF:10,\ns3.ts\n"
            + "#JALVILIX-STREAM-INFO: type=master\n#EXTINF:10,\ns4.ts\n#EXT-X-ENDLIST\n";

    /** One event that the SDK published: "data X", "video X" or "internal X", and its bundle. */
    public static class Event {
        public final String name;
        public final Bundle bundle;

        Event(String name, Bundle bundle) {
            this.name = name;
            this.bundle = bundle;
        }

        @Override
        public String toString() {
            List<String> values = new ArrayList<>();
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                // A double[] is printed element by element; its own toString gives only the type
                // and a hash.
                values.add(key + "=" + (v instanceof double[] ? Arrays.toString((double[]) v) : v));
            }
            return name + " " + values;
        }
    }

    public final File dir;
    public final LocalServer server;
    public final Activity activity;
    /**
     * CopyOnWriteArrayList, because the SDK may publish from other threads while a test iterates
     * the list.
     */
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public JalvilixSDK sdk;

    public AdsFixture() throws Exception {
        dir = Files.createTempDirectory("ads").toFile();
        server = new LocalServer(dir);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Serves the text (with %1$s as the server's URL) under the name; gives its URL. */
    public String serve(String name, String text) throws Exception {
        // String.format reads every % in the text as a format, so a literal percent sign must be
        // written %%.
        Files.write(new File(dir, name).toPath(), String.format(text, server.url()).getBytes(StandardCharsets.UTF_8));
        return server.url() + name;
    }

    public AdsFixture startSdk(String config) throws Exception {
        // Set before the SDK is created, pointing its log uploads at the local server.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        JalvilixConfig.createNew(activity, "appkey", "seckey", new JSONObject(config), server.url());
        // The add runs first, then && false: each listener stores the event and always returns
        // false.
        sdk = JalvilixSDK.getInstance(activity, (e, m, b) -> events.add(new Event("data " + e, b)) && false,
                (e, b) -> events.add(new Event("video " + e, b)) && false);
        ((PlaybackManager) field(sdk, "manager")).eventListeners.add((e, b) -> events.add(new Event("internal " + e, b)) && false);
        return this;
    }

    /** The events whose names match the pattern, in order. */
    public List<Event> events(String pattern) {
        List<Event> matching = new ArrayList<>();
        for (Event e : events) if (e.name.matches(pattern)) matching.add(e);
        return matching;
    }

    /** The /ping requests the server got, once there are count of them (pings go out on their own thread). */
    public List<String> pings(int count) throws InterruptedException {
        List<String> pings = new ArrayList<>();
        // At most 50 passes, 100 ms apart: about 5 s. After that it returns what it has, which may
        // be fewer than count.
        for (int i = 0; i < 50 && pings.size() < count; i++) {
            if (i > 0) Thread.sleep(100);
            // Each pass recounts the server's requests from the start, so nothing is counted
            // twice.
            pings.clear();
            for (String path : server.requested()) if (path.startsWith("/ping")) pings.add(path);
        }
        return pings;
    }

    /** An IMA interface (Ad, AdPodInfo, AdEvent) answering from name/value pairs, 0 or null otherwise, as IMA would. */
    public static <T> T ima(Class<T> type, Object... values) {
        Map<String, Object> map = new HashMap<>();
        // Values come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException; a
        // non-String name throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]);
        // An unlisted method returns null for an object type and the primitive default (0, false)
        // otherwise, read from a new one-element array. A listed name wins, so a null given for a
        // primitive method fails on unboxing.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) ->
                map.containsKey(m.getName()) || !m.getReturnType().isPrimitive() ? map.get(m.getName())
                        : Array.get(Array.newInstance(m.getReturnType(), 1), 0)));
    }

    /** The creative's page calls window.parent.postMessage(message) on the view's bridge "parent". */
    public static void postFromCreative(WebView view, String message) throws Exception {
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface("parent");
        // getMethod finds only public methods; setAccessible is still needed when the bridge's
        // class is not public.
        Method post = bridge.getClass().getMethod("postMessage", String.class, String.class);
        post.setAccessible(true);
        // The message goes as the first argument; the second is left empty.
        post.invoke(bridge, message, "");
        // Lets whatever the message posted to the main looper run before the test checks.
        ShadowLooper.idleMainLooper();
    }

    /** The message of a script that posts one to the creative: window.postMessage(JSON.stringify(message), '*'). */
    public static JSONObject toCreative(String script) throws Exception {
        // Cuts the fixed prefix and the "), '*')" suffix by length. A script of any other shape
        // yields a wrong slice or throws.
        return new JSONObject(script.substring("window.postMessage(JSON.stringify(".length(), script.length() - "), '*')".length()));
    }

    public static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, unlike
        // PlaybackRun.field.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Override
    public void close() {
        // sdk stays null when startSdk never ran.
        if (sdk != null) sdk.close();
        server.close();
    }
}
