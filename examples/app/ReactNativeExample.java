/*
 * Plays a React Native host under Robolectric. start builds a ReactApplicationContext on an
 * activity and gathers the native modules and view managers of five packages into name-keyed maps.
 * call and mount then act as JavaScript would: call invokes @ReactMethod methods by reflection,
 * and mount puts views into the activity's content. Each is followed by a main-looper idle so that
 * posted UI work runs. run calls the package steps in order; the welvatro step swaps in a second
 * activity, context and player to act as another app, then restores the first. Results come back
 * through printed Promises and Callbacks and through context.getSentToJS.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.InitializationProvider;

import com.adobe.marketing.mobile.MobileCore;
import com.almera.NativeStoragePackage;
import com.evriria.LorvemexPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.talmetec.AnalyticsPackage;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.melsadex.MelsadexPackage;
import com.lorvemex.android.sdk.LorvemexServer;
import com.welvatro.WelvaTro;
import com.welvatro.WelvaTroPackage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.invertase.firebase.app.ReactNativeFirebaseApp;
import localserver.LocalServer;
import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.InReadAdPlacement;
import tv.melsadex.sdk.MelsadexSDK;

/**
 * Plays the React Native host on a Robolectric activity: builds the context, asks every package for
 * its modules and views, calls them as JavaScript would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    /**
     * Keyed by getName in registration order; a later module or view manager with the same name
     * replaces an earlier one.
     */
    final Map<String, NativeModule> modules = new LinkedHashMap<>();
    final Map<String, ViewManager> views = new LinkedHashMap<>();
    /**
     * Replaced during welvatro's second-app phase and restored at its end; call and mount always
     * use the current values.
     */
    Activity activity;
    ReactApplicationContext context;

    /**
     * Runs the test as a plain program and exits with 0 only on success.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ReactNativeExample.class).wasSuccessful() ? 0 : 1);
    }

    /** What the host does at start. */
    void start() {
        // The app's start runs the manifest's provider (androidx.startup's InitializationProvider).
        Robolectric.setupContentProvider(InitializationProvider.class);
        // setup() takes the activity through create, start and resume, so its android.R.id.content
        // view exists for mount.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        ReactNativeFirebaseApp.setApplicationContext(activity.getApplicationContext());
        // Resuming the host with the activity makes it the context's current activity for modules
        // that look one up.
        context.onHostResume(activity);
        List<ReactPackage> packages = Arrays.asList(
                new NativeStoragePackage(),
                new AnalyticsPackage(),
                new MelsadexPackage(),
                new LorvemexPackage(),
                new WelvaTroPackage()
        );
        for (ReactPackage reactPackage : packages) {
            // Each package is asked for its modules and its view managers with the same context.
            for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
            for (ViewManager view : reactPackage.createViewManagers(context)) views.put(view.getName(), view);
        }
        System.out.println("modules " + modules.keySet() + ", views " + views.keySet());
    }

    /** A JavaScript call: NativeModules[module][method](...args), then the UI thread runs what it posted. */
    Object call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules.get(module);
        // Searches public methods only and invokes the first @ReactMethod with that name.
        // Overloads are not told apart, and the args must fit its parameters, or invoke throws.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                Object result = m.invoke(target, args);
                // Runs what the method posted to the main looper before returning, so the caller
                // sees its effects.
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        // An unknown method name, or one without @ReactMethod, ends up here; an unknown module
        // name makes target null and fails earlier.
        throw new NoSuchMethodException(module + "." + method);
    }

    /** A JavaScript component mounted in the activity: its view, with the react tag as id. */
    @SuppressWarnings("unchecked")
    View mount(String viewName, int reactTag, Map<String, Object> props) {
        ViewManager manager = views.get(viewName);
        // The react tag is passed to createView, which is how welvatro later finds view 31 with
        // findViewById.
        View view = manager.createView(reactTag, new ThemedReactContext(context, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        manager.updateProperties(view, props);
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * A Promise that only prints; resolve(Object) and the three-argument reject are the overrides
     * that print.
     */
    static Promise printing(String label) {
        return new Promise() {
            @Override public void resolve(Object value) { System.out.println(label + " resolved: " + value); }

            @Override public void reject(String code, String message, Throwable throwable) {
                System.out.println(label + " rejected: " + code + " " + message);
            }
        };
    }

    @Test
    public void run() throws Exception {
        // start must run first: every later step calls through the modules and views that it
        // fills.
        start();
        nativeStorage();
        analytics();
        melsadex();
        lorvemex();
        welvatro();
    }

    void nativeStorage() throws Exception {
        // A weather-alert notification stored its link before the app's JavaScript asks for it.
        activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("weatherAlertNotificationKey", "app://weather/alert/42").commit();
        // Reads the link stored in MyPrefs just above, clears it, then reads again, so the two
        // printed results can be compared.
        call("NativeStorage", "fetchStoredDeeplink", printing("fetchStoredDeeplink"));
        call("NativeStorage", "clearStoredDeeplink");
        call("NativeStorage", "fetchStoredDeeplink", printing("fetchStoredDeeplink after clear"));
    }

    void analytics() throws Exception {
        // initialize is called with a launch id and an app name before the other calls; the pause
        // and resume that follow run the host lifecycle with the module set up.
        call("RNCAnalytics", "initialize", "launch-khon-app", "KHON");
        context.onHostPause();
        context.onHostResume(activity);
        // One Callback is passed to both getECID calls, so both answers print through it.
        Callback ecid = args -> System.out.println("getECID called back: " + Arrays.toString(args));
        call("RNCAnalytics", "getECID", ecid);
        call("RNCAnalytics", "getECID", ecid);
        // Arguments.makeNativeMap turns each Java map into the map type the method takes;
        // eventData below is nested inside it.
        call("RNCAnalytics", "identify", Arguments.makeNativeMap(Map.of("userId", "reader-7")));
        call("RNCAnalytics", "trackScreen", "home", Arguments.makeNativeMap(Map.of("section", "news")));
        call("RNCAnalytics", "trackAction", "storyTap", Arguments.makeNativeMap(Map.of("position", 3.0)));
        call("RNCAnalytics", "setPrivacyStatus", "OPT_IN");
        call("RNCAnalytics", "setLogLevel", "DEBUG");
        call("RNCAnalytics", "trackEvent", Arguments.makeNativeMap(Map.of("eventName", "Story Read",
                "eventType", "com.adobe.eventType.generic.track", "eventSource", "com.adobe.eventSource.requestContent",
                "eventData", Map.of("storyId", "42"))), printing("trackEvent"));
        // trackEvent again with only eventName, to print how its promise is answered without type
        // and source.
        call("RNCAnalytics", "trackEvent", Arguments.makeNativeMap(Map.of("eventName", "Story Read")), printing("trackEvent without type and source"));
        call("RNCAnalytics", "setLocationHint", "or2");
        call("RNCAnalytics", "getLocationHint", printing("getLocationHint"));
        call("RNCAnalytics", "sendEvent", Arguments.makeNativeMap(Map.of("xdmData", Map.of("eventType", "web.webpagedetails.pageViews"))), printing("sendEvent"));
        // sendEvent with data but no xdmData, to print how its promise is answered.
        call("RNCAnalytics", "sendEvent", Arguments.makeNativeMap(Map.of("data", Map.of("storyId", "42"))), printing("sendEvent without xdmData"));
        call("RNCAnalytics", "startAssuranceSession", "khon://assurance?adb_validation_sessionid=1");
        // Prints what MobileCore recorded as received after all the calls above.
        for (String received : MobileCore.getReceived()) System.out.println("Adobe SDK got: " + received);
    }

    void melsadex() {
        // Counts the events sent to JS before mounting, so that only this step's events print at
        // the end.
        int sent = context.getSentToJS().size();
        System.out.println("MelsadexView events: " + views.get("MelsadexView").getExportedCustomDirectEventTypeConstants());
        // Load comes before pid, so the request waits for the placement.
        Map<String, Object> props = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so load is set ahead of pid, the order that the
        // comment above relies on.
        props.put("enableDebug", true);
        props.put("enableValidation", true);
        props.put("load", true);
        props.put("pid", 7);
        ViewGroup view = (ViewGroup) mount("MelsadexView", 21, props);
        // The last placement in MelsadexSDK's list is taken as the one that mount 21 created.
        List<InReadAdPlacement> placements = MelsadexSDK.INSTANCE.getPlacements();
        InReadAdPlacement placement = placements.get(placements.size() - 1);
        // Prints the placement's id, debug flag, request count and validation flag, along with the
        // view's two child classes and its height.
        System.out.println("MelsadexView 21: placement " + placement.getPlacementId() + " debug "
                + placement.getSettings().isDebugEnabled() + ", requests " + placement.getRequests().size()
                + " validation " + placement.getRequests().get(0).isValidationModeEnabled() + ", children "
                + view.getChildAt(0).getClass().getSimpleName() + ", " + view.getChildAt(1).getClass().getSimpleName()
                + ", height " + view.getLayoutParams().height);
        // The ad's creative turns out to be 4:3 after it was shown.
        placement.updateAdRatio(new AdRatio(4, 3));
        // The ratio update is applied when the looper runs, after which the height is printed
        // again.
        ShadowLooper.idleMainLooper();
        System.out.println("MelsadexView 21 after a ratio update: height " + view.getLayoutParams().height);
        // The stand-in has no ad for placement 0.
        props = new LinkedHashMap<>();
        // Here pid is put before load, the reverse of view 21.
        props.put("pid", 0);
        props.put("load", true);
        mount("MelsadexView", 22, props);
        // Prints every event sent to JS since the count taken at the start of this step.
        for (Object event : context.getSentToJS().subList(sent, context.getSentToJS().size())) {
            System.out.println("sent to JS: " + event);
        }
    }

    void lorvemex() throws Exception {
        // The SDK's servers are the local server.
        LorvemexServer server = LorvemexServer.get();
        server.serve("Lorvemex-react-native-app01", true, 3600);
        call("Lorvemex", "initialize", "Lorvemex-react-native-app01");
        // Polls up to 1000 times with 10 ms sleeps (about 10 s) for a report containing InAppInit
        // and stops early once one arrives; the print then tells apart that report, no report, or
        // other reports.
        for (int i = 0; i < 1000 && server.werrors().stream().noneMatch(r -> r.contains("\"InAppInit\"")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        List<String> reports = server.werrors();
        System.out.println("Lorvemex: the metrics server got " + (reports.stream().anyMatch(r -> r.contains("\"InAppInit\""))
                ? "the InAppInit report" : reports.isEmpty() ? "no report" : "reports, none of them InAppInit: " + reports));
    }

    /** The news app's activity: WelvaTro tells the news app from a station app by this package name. */
    public static class NewsActivity extends Activity {
        @Override public String getPackageName() { return "com.nexstar.newsnation"; }
    }

    /** Runs the main looper (the clock moving) until JS got an event of that name since the from'th (or 10 s pass); prints what JS got. */
    int printUntil(String name, int from) throws InterruptedException {
        // The event list is read live; each pass moves the looper clock 10 ms and sleeps 10 ms,
        // and a match is the text "event=NAME," in the toString of the events since from.
        List<List<Object>> sent = context.getSentToJS();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // A null name breaks after the first pass, so the method lets 10 ms of looper time
            // pass and then prints.
            if (name == null || sent.subList(from, sent.size()).toString().contains("event=" + name + ",")) break;
        }
        for (Object event : sent.subList(from, sent.size())) System.out.println("sent to JS: " + event);
        // The returned size is the start index for the next call.
        return sent.size();
    }

    void welvatro() throws Exception {
        // The video API, the deal-code service and the streams, served here from a temp folder.
        File dir = Files.createTempDirectory("welvatro").toFile();
        LocalServer server = new LocalServer(dir);
        String url = server.url();
        // These system properties point the log-upload, access and deal-code endpoints at this
        // server, and they are set before any WelvaTro call.
        System.setProperty("jalvilix.logUploadUrl", url + "logs");
        System.setProperty("welvatro.accessUrl", url + "access");
        System.setProperty("welvatro.dealCodeUrl", url + "dealcodes");
        // The folder is the server's root, so a file written at access/video/live-1 is served at
        // that path.
        new File(dir, "access/video").mkdirs();
        Files.write(new File(dir, "captions.vtt").toPath(), "WEBVTT\n\n00:00.000 --> 00:30.000\nGood evening\n".getBytes());
        // One 30 s segment, which is the caption file itself; the VOD playlist adds EXT-X-ENDLIST
        // and the live one leaves it out, which in HLS marks a playlist that is still growing.
        String media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#EXTINF:30.0,\n" + url + "captions.vtt\n";
        Files.write(new File(dir, "vod.m3u8").toPath(), (media + "#EXT-X-ENDLIST\n").getBytes());
        Files.write(new File(dir, "live.m3u8").toPath(), media.getBytes());
        for (String type : new String[]{"live", "vod"}) {
            // Video data for live-1 and vod-1, with video_type "2" for live and "1" for vod, a
            // recommendation, and a urls entry pointing at the matching playlist.
            Files.write(new File(dir, "access/video/" + type + "-1").toPath(), ("{\"mcp_id\":\"" + type + "-1\",\"video_type\":\""
                    + (type.equals("live") ? 2 : 1) + "\",\"def_title\":\"Evening news\",\"ts_airdate\":\"1700000000\",\"program_name\":\"Newscast\","
                    + "\"duration\":\"30\",\"upload_id\":\"u1\",\"recommendations\":[{\"mcpid\":\"vod-2\",\"title\":\"Next story\",\"image\":\"" + url
                    + "next.png\"}],\"urls\":[{\"url\":\"" + url + type + ".m3u8\",\"format\":\"m3u8\"}]}").getBytes());
        }
        // The deal-code endpoint answers with one code.
        Files.write(new File(dir, "dealcodes").toPath(), "{\"codes\":[\"d12\"]}".getBytes());
        // In loads, vastTags[0] goes with live-1 and vastTags[1] with vod-1; the bracketed macros
        // are kept in the second tag as written.
        String[] vastTags = {"https://ads.example/live?impl=s", "https://ads.example/vod?impl=s&c=[RANDOMNUMER]&msid=[APP_BUNDLE]&vid=[ARTICLEID]"};

        // This app (a station app): the view with its keys; with no video the controls do nothing.
        call("WelvaTroModule", "start");
        // The station app's keys; tag 31 becomes the view id that is looked up below.
        mount("WelvaTroView", 31, Map.of("appKey", "station-app-key", "secKey", "station-sec-key"));
        int from = context.getSentToJS().size();
        // Controls sent before any loadVideo; what JS received for them is printed from the count
        // taken just above.
        for (String control : new String[]{"pauseVideo", "resumeVideo", "stopVideo", "muteVideo", "unmuteVideo", "closePlayer"}) call("WelvaTroModule", control);
        call("WelvaTroModule", "seekVideo", 10);
        call("WelvaTroModule", "setVolume", 0.5f);
        WelvaTro player = (WelvaTro) activity.findViewById(31);
        System.out.println("WelvaTroView 31 holds " + player.getChildAt(0).getClass().getSimpleName()
                + "; controls with no video sent JS " + context.getSentToJS().subList(from, context.getSentToJS().size()));
        // loads returns the JS event count after both loads, which is where the following prints
        // start.
        from = loads(vastTags);
        for (String control : new String[]{"pauseVideo", "resumeVideo", "muteVideo", "unmuteVideo"}) call("WelvaTroModule", control);
        call("WelvaTroModule", "setVolume", 0.5f);
        call("WelvaTroModule", "seekVideo", 10);
        // The volume is read back from the player's SDK video object after setVolume(0.5).
        System.out.println("pause, resume, mute, unmute, setVolume(0.5), seekVideo(10): volume now "
                + player.getAnvSDK$security_native().video.getVolume());
        // Moves the clock until unmute's event reaches JS, then from there until the next
        // playhead.
        from = printUntil("VIDEO_UNMUTED", from);
        from = printUntil("VIDEO_PLAYHEAD", from);
        call("WelvaTroModule", "turnOnCaptions");
        // print rather than println, so the visibility after turnOnCaptions and after
        // turnOffCaptions share one line.
        System.out.print("turnOnCaptions: caption view visible " + (player.getAnvSDK$security_native().ui.cc.getVisibility() == View.VISIBLE));
        call("WelvaTroModule", "turnOffCaptions");
        System.out.println(", after turnOffCaptions " + (player.getAnvSDK$security_native().ui.cc.getVisibility() == View.VISIBLE));
        call("WelvaTroModule", "scrubberSlidingStart");
        // One second of looper time while scrubbing; the events that JS got meanwhile are printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("a second of scrubbing sent JS " + context.getSentToJS().subList(from, context.getSentToJS().size()));
        call("WelvaTroModule", "scrubberSlidingComplete");
        System.out.println("scrubbing complete:");
        from = printUntil("VIDEO_PLAYHEAD", from);
        // Fullscreen: JS mounts a fullscreen view (tag 32) and moves the player there, then back.
        View fullscreen = new android.widget.FrameLayout(activity);
        // The id matches the tag passed to enterFullScreen below.
        fullscreen.setId(32);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fullscreen);
        // The idle lets the new view be laid out before its width and height are printed.
        ShadowLooper.idleMainLooper();
        JalvilixPlayerUI playerUI = (JalvilixPlayerUI) player.getChildAt(0);
        call("WelvaTroModule", "enterFullScreen", 32);
        // The player's first child is the video view; its layout size is printed next to the
        // fullscreen view's size.
        ViewGroup.LayoutParams video = playerUI.player.getChildAt(0).getLayoutParams();
        System.out.println("enterFullScreen(32): player in view " + ((View) playerUI.getParent()).getId() + " (" + fullscreen.getWidth() + "x"
                + fullscreen.getHeight() + "), its video sized " + video.width + "x" + video.height);
        call("WelvaTroModule", "exitFullscreen");
        // Prints the id of the player's parent after exitFullscreen, for comparison with 32 above.
        System.out.println("exitFullscreen: player in view " + ((View) playerUI.getParent()).getId());
        call("WelvaTroModule", "stopVideo");
        call("WelvaTroModule", "closePlayer");
        System.out.println("after fullscreen, stopVideo and closePlayer:");
        // A null name gives one 10 ms step, then prints everything since from.
        printUntil(null, from);

        // The news app runs in its own process: its own host, activity (with its package name) and player.
        PackageInfo news = new PackageInfo();
        // The package that NewsActivity reports is installed, so the package manager can resolve
        // it with a label.
        news.packageName = "com.nexstar.newsnation";
        news.applicationInfo = new ApplicationInfo();
        news.applicationInfo.packageName = news.packageName;
        news.applicationInfo.nonLocalizedLabel = "News";
        Shadows.shadowOf(activity.getPackageManager()).installPackage(news);
        // WelvaTro's static instance is cleared so that the second host creates its own player;
        // the station player, kept in player, is put back at the end.
        Field instance = WelvaTro.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The station host's activity, context, module and view manager are saved here for the
        // restore below.
        Activity stationActivity = activity;
        ReactApplicationContext stationContext = context;
        NativeModule stationModule = modules.get("WelvaTroModule");
        ViewManager stationViews = views.get("WelvaTroView");
        activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        // Only WelvaTroModule and WelvaTroView are rebuilt on the news context; the other map
        // entries still hold the station context.
        modules.put("WelvaTroModule", new WelvaTroPackage().createNativeModules(context).get(0));
        views.put("WelvaTroView", new WelvaTroPackage().createViewManagers(context).get(0));
        call("WelvaTroModule", "start");
        mount("WelvaTroView", 31, Map.of("appKey", "news-app-key", "secKey", "news-sec-key"));
        System.out.println("the news app (" + activity.getPackageName() + "):");
        // The news app gets the same VAST tag for both its live and VOD loads.
        from = loads(new String[]{"https://ads.example/vast?impl=s&sz=xml_vast4", "https://ads.example/vast?impl=s&sz=xml_vast4"});
        call("WelvaTroModule", "closePlayer");
        printUntil(null, from);

        // Restores the static instance and the station host's module, view manager, activity and
        // context, then closes this step's server.
        instance.set(null, player);
        modules.put("WelvaTroModule", stationModule);
        views.put("WelvaTroView", stationViews);
        activity = stationActivity;
        context = stationContext;
        server.close();
    }

    /** loadVideo of a live and a VOD video, as JS calls it, each until its first VIDEO_PLAYHEAD; prints what JS got. */
    int loads(String[] vastTags) throws Exception {
        // The count taken before the first loadVideo is the start index for printing.
        int from = context.getSentToJS().size();
        for (int i = 0; i < 2; i++) {
            String id = i == 0 ? "live-1" : "vod-1";
            // The arguments must match loadVideo's parameters in number and type, since call
            // invokes it by reflection; the second is true only for the live video.
            call("WelvaTroModule", "loadVideo", id, i == 0, true, false, "post-1", vastTags[i], "news", "asset-1", "per-1",
                    "station.example", "0", "KHON", "ppid-1", "Evening news", "/ads/unit", "article", "https://station.example/post-1", false, "nielsen-1");
            System.out.println("loadVideo " + id + ":");
            // Waits for LOAD_SUCCESS first, then from that point for the first VIDEO_PLAYHEAD, and
            // carries the index forward to the next load.
            from = printUntil("VIDEO_PLAYHEAD", printUntil("LOAD_SUCCESS", from));
            // Prints the anvack value and the client-side adTagUrl that the load left in the
            // JalvilixConfig singleton.
            System.out.println("SDK set up with " + JalvilixConfig.getInstance().anvack + ", ad tag "
                    + JalvilixConfig.getInstance().dfp.toJson().getJSONObject("clientSide").optString("adTagUrl"));
        }
        return from;
    }
}
