/*
 * Exercises the Lorvemex ad-scanning SDK under Robolectric against LorvemexServer, which serves
 * per-property config and records what the SDK posts to /werror. run calls the steps in an order
 * they depend on: initialise must succeed before refresh reads the instance, the activity must
 * exist before the web view steps, and webViewScan stores the session id that the later messages
 * carry. Each asynchronous result is awaited by idling the main looper in idleUntil, and each
 * outcome is printed through describe. The property is served with scanning on before the first
 * initialise.
 */
package app;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.nativead.NativeAd;
import com.lorvemex.android.sdk.DetectionObserving;
import com.lorvemex.android.sdk.Device;
import com.lorvemex.android.sdk.Error;
import com.lorvemex.android.sdk.Lorvemex;
import com.lorvemex.android.sdk.LorvemexServer;
import com.lorvemex.android.sdk.Result;
import com.lorvemex.android.sdk.Settings;
import com.lorvemex.android.sdk.WebView_Interface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ad-scanning SDK against the local server: initialise (a config server answering 404, then a
 * served property id), the refresh timer, then a web view scan, the JS bridge, a native-ad scan and
 * detection observing, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvemexExample {
    static final String PROPERTY_ID = "Lorvemex-example-property01";
    /**
     * A minimal page with an empty head; what the web view finally loads is printed, showing what
     * the SDK added to it.
     */
    static final String AD_PAGE = "<html><head></head><body>ad</body></html>";
    LorvemexServer server;
    Lorvemex lorvemex;
    Activity activity;
    /**
     * Parsed from the loaded page in webViewScan; until then it is 0, so bridge, nativeAd and
     * detectionObserving must run after that step.
     */
    long sessionId;

    /** A native ad of the app's ad SDK, with the getters that the scan reads. */
    public static class ExampleAd extends NativeAd {
        @Override public String getHeadline() { return "Storm warning"; }
        @Override public String getBody() { return "Get the radar app"; }
        @Override public String getCallToAction() { return "Install"; }
        @Override public String getAdvertiser() { return "Weather Co"; }
        /**
         * A single image, so the scan gets one image URI along with the headline, body, call to
         * action and advertiser.
         */
        @Override public List<Image> getImages() { return Collections.singletonList(new ExampleImage()); }
    }

    /**
     * The image that ExampleAd.getImages returns; only getUri is overridden.
     */
    public static class ExampleImage extends NativeAd.Image {
        @Override public Uri getUri() { return Uri.parse("https://ads.example/radar.png"); }
    }

    /**
     * Runs the test as a plain program and exits with 0 only on success.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LorvemexExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time; each pass runs the pending main-looper tasks, then
        // sleeps 10 ms so that background threads can post their results.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Treats every result that is not a Success as a Result.Failure holding an Error. For example,
     * a rejected id prints as "Failure <label>: <message>".
     */
    static String describe(Result<?, ?> result) {
        if (result instanceof Result.Success) return "Success " + ((Result.Success<?>) result).getValue();
        Error error = (Error) ((Result.Failure<?>) result).getError();
        return "Failure " + error.getLabel() + ": " + error.getMessage();
    }

    Result<?, ?> initialise(String propertyId) throws InterruptedException {
        // Expects Settings.with to succeed for each id passed here; a Failure would end the test
        // at this cast instead of being printed.
        Settings settings = (Settings) ((Result.Success<?>) (Object) Settings.with(propertyId)).getValue();
        AtomicReference<Result<?, ?>> outcome = new AtomicReference<>();
        // The completion records whether it ran on the main thread, and the AtomicReference
        // carries the result back to the test thread, which polls it below.
        Lorvemex.initialize(settings, result -> {
            System.out.println("  completion on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            outcome.set(result);
        });
        idleUntil("initialize", () -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void run() throws Exception {
        // Runs androidx.startup's InitializationProvider, as app start would, before any SDK call.
        Robolectric.setupContentProvider(InitializationProvider.class);
        server = LorvemexServer.get();
        // Going by the refresh step's prints, the arguments are the property id, scanning on or
        // off, and a time to live in seconds; here scanning is on with a 1 s time to live.
        server.serve(PROPERTY_ID, true, 1);
        settings();
        failingConfigServer();
        initialise();
        refresh();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView view = webViewScan();
        bridge(Device.bridge(view));
        nativeAd();
        detectionObserving();
    }

    /** The metrics server's reports from the given one on: label, and body for the page's own. */
    void printReports(int from, int count) throws InterruptedException {
        // Waits for at least count new reports after index from, then prints every report from
        // there on, including any past count.
        idleUntil("reports", () -> server.werrors().size() >= from + count);
        for (String report : server.werrors().subList(from, server.werrors().size())) {
            // For example, a report with a "code" key and "label":"pageError" prints as error
            // pageError; reports without "code" print whole.
            System.out.println("  POSTed to /werror: " + (report.contains("\"code\"")
                    ? report.replaceAll(".*\"label\":\"([^\"]*)\".*", "error $1") : report));
        }
    }

    void settings() {
        // Three ids: a short one, one a character longer than PROPERTY_ID, and one with spaces;
        // describe prints the error label of each one that is rejected.
        for (String id : new String[] {"short-id", PROPERTY_ID + "9", "Lorvemex example property 1"}) {
            System.out.println("Settings.with(\"" + id + "\"): " + describe(Settings.with(id)));
        }
    }

    void failingConfigServer() throws InterruptedException {
        // The server does not serve this id, so the config fetch gets a 404; the printed result
        // and the first /werror report show how that failure is handled.
        System.out.println("initialize, config server answers 404: " + describe(initialise("Unserved-property-id-404404")));
        idleUntil("werror", () -> !server.werrors().isEmpty());
        System.out.println("  POSTed to " + server.server.url() + "werror: " + server.werrors().get(0));
    }

    void initialise() throws InterruptedException {
        Result<?, ?> result = initialise(PROPERTY_ID);
        System.out.println("initialize " + PROPERTY_ID + ": " + describe(result));
        // The Success value is the Lorvemex instance that refresh polls through
        // activeRuntimeValue.
        lorvemex = (Lorvemex) ((Result.Success<?>) result).getValue();
        System.out.println("  hook id from the libnhook stand-in: " + lorvemex.activeRuntimeValue());
        // Calls initialize again with the same id to print how a second initialisation is
        // answered.
        System.out.println("initialize again: " + describe(initialise(PROPERTY_ID)));
    }

    void refresh() throws Exception {
        // Switches scanning off with a 1 s time to live, then waits until the SDK's refresh clears
        // the hook id (activeRuntimeValue becomes null).
        server.serve(PROPERTY_ID, false, 1);
        idleUntil("refresh", () -> lorvemex.activeRuntimeValue() == null);
        System.out.println("config changed to scanning off; after its time to live (1 s) the hook id is "
                + lorvemex.activeRuntimeValue());
        // While scanning is off, a web view on the application context is loaded the same way, so
        // its page can be compared with the one in webViewScan.
        WebView view = new WebView(RuntimeEnvironment.getApplication());
        Device.loadDataWithBaseURL(view, "https://ads.example/", AD_PAGE);
        System.out.println("  loadDataWithBaseURL(https://ads.example/, ...) loaded: " + shadowOf(view).getLastLoadDataWithBaseURL().data);
        // Scanning goes back on with a 3600 s time to live, far longer than any 10 s wait in the
        // rest of the run.
        server.serve(PROPERTY_ID, true, 3600);
        idleUntil("refresh", () -> lorvemex.activeRuntimeValue() != null);
        System.out.println("config changed back to scanning on; the hook id is " + lorvemex.activeRuntimeValue());
    }

    WebView webViewScan() {
        // Built on the activity, unlike the application-context view in refresh; its page,
        // JavaScript setting and interface class are printed.
        WebView view = new WebView(activity);
        Device.loadDataWithBaseURL(view, "https://ads.example/", AD_PAGE);
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        System.out.println("loadDataWithBaseURL(https://ads.example/, " + AD_PAGE + ") loaded:\n" + page);
        System.out.println("  JavaScript on: " + view.getSettings().getJavaScriptEnabled()
                + ", interface: " + Device.bridge(view).getClass().getSimpleName());
        // The page reads its session id from the config in the script.
        sessionId = Long.parseLong(page.replaceAll("(?s).*\"debug_id_inapp\":(\\d+).*", "$1"));
        // A URL the name marks as excluded; the print shows the page as loaded and whether
        // JavaScript was turned on for it.
        WebView excluded = new WebView(activity);
        Device.loadDataWithBaseURL(excluded, "https://excluded.example/ad", AD_PAGE);
        System.out.println("loadDataWithBaseURL(https://excluded.example/ad, ...) loaded: "
                + shadowOf(excluded).getLastLoadDataWithBaseURL().data + ", JavaScript on: " + excluded.getSettings().getJavaScriptEnabled());
        return view;
    }

    void bridge(WebView_Interface page) throws InterruptedException {
        // Counts the reports before the bridge calls, so printReports waits for the two werror
        // posts made below.
        int reports = server.werrors().size();
        page.postDebugMessage("script ready");
        // Device.message fills $ID with the session id; the first post uses this session's id and
        // the second uses sessionId + 1, so the printed reports show how each one is treated.
        page.postWerrorMessage(Device.message("{\"debug_id_inapp\": $ID, \"body\": {\"label\": \"pageError\"}}", sessionId));
        page.postWerrorMessage(Device.message("{\"debug_id_inapp\": $ID, \"body\": {\"label\": \"otherPage\"}}", sessionId + 1));
        // The debug message is read from the last log entry under the tag LorvemexSDK.
        System.out.println("page's postDebugMessage logged: " + ShadowLog.getLogsForTag("LorvemexSDK").get(ShadowLog.getLogsForTag("LorvemexSDK").size() - 1).msg);
        System.out.println("page's postWerrorMessage, this session's id and another:");
        printReports(reports, 2);
    }

    void nativeAd() throws InterruptedException {
        AtomicReference<Result<?, ?>> outcome = new AtomicReference<>();
        // The first of Device.nativeScanningViews is taken as the hidden view that this submission
        // loaded.
        Lorvemex.submitNativeAd(new com.lorvemex.android.sdk.NativeAd.GMA(new ExampleAd()), outcome::set);
        WebView view = Device.nativeScanningViews().iterator().next();
        String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
        System.out.println("submitNativeAd: the hidden web view (tag " + view.getTag() + ") loaded the ad's data: "
                + page.substring(page.lastIndexOf("<script>var a")));
        // Answers as the page would, with isPassed true and this session's id; the completion is
        // then awaited.
        Device.bridge(view).postOneOffScanResultMessage(Device.message("{\"isPassed\": true, \"debug_id_inapp\": $ID, \"debug_id_inwebview\": 3}", sessionId));
        idleUntil("scan result", () -> outcome.get() != null);
        System.out.println("  page's postOneOffScanResultMessage(isPassed true); completion: " + describe(outcome.get()));
        // Cleared so that the second submission's completion is not mistaken for the first.
        outcome.set(null);
        Lorvemex.submitNativeAd(new com.lorvemex.android.sdk.NativeAd.GMA(new ExampleAd()), outcome::set);
        WebView crashed = Device.nativeScanningViews().iterator().next();
        // Calls the view client's onRenderProcessGone directly with didCrash true, and the
        // completion is awaited with no scan result posted.
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idleUntil("crash", () -> outcome.get() != null);
        System.out.println("submitNativeAd, then the renderer crashes; completion: " + describe(outcome.get()));
    }

    void detectionObserving() throws Exception {
        // Both detections below send this same report with this session's id; they differ only in
        // which web view posts them.
        String detection = "{\"blockingType\": 1, \"blockingId\": \"creative-7\", \"isBlocked\": true, "
                + "\"impressionData\": {\"provider\": \"gam\"}, \"debug_id_inapp\": $ID, \"debug_id_inwebview\": 5}";
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // The first mode records and prints each callback; the second observeDetection call is
        // made while the first is active, and its printed result shows how that is answered.
        System.out.println("observeDetection(WithSlotMatching): " + describe(Lorvemex.observeDetection(
                new DetectionObserving.Mode.WithSlotMatching(pair -> {
                    DetectionObserving.Event event = pair.getSecond();
                    events.add("placement " + event.getPlacementId() + ", blocked " + event.getDetectionReport().getBlockingId());
                    System.out.println("  detection callback: " + events.get(events.size() - 1));
                }))));
        System.out.println("observeDetection(WithoutSlotMatching) then: " + describe(Lorvemex.observeDetection(
                new DetectionObserving.Mode.WithoutSlotMatching(pair -> { }))));
        // The slot is attached to the content and marked top-banner before its web view posts, so
        // that post comes from inside a marked view.
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout slot = new FrameLayout(activity);
        content.addView(slot);
        System.out.println("mark(slot, \"top-banner\"): " + describe(Lorvemex.mark(new DetectionObserving.Marked.SlotView(slot), "top-banner", false)));
        WebView inSlot = new WebView(activity);
        slot.addView(inSlot);
        Device.loadDataWithBaseURL(inSlot, "https://ads.example/", AD_PAGE);
        System.out.println("page in the slot posts a detection:");
        Device.bridge(inSlot).postDetectionMessage(Device.message(detection, sessionId));
        idleUntil("detection", () -> events.size() == 1);
        System.out.println("page outside any marked view (not yet attached) posts a detection:");
        // laterSlot is neither marked nor attached when its page posts; after 500 ms the callback
        // count is printed, and the second callback is awaited only after marking and attaching.
        FrameLayout laterSlot = new FrameLayout(activity);
        WebView later = new WebView(activity);
        laterSlot.addView(later);
        Device.loadDataWithBaseURL(later, "https://ads.example/", AD_PAGE);
        Device.bridge(later).postDetectionMessage(Device.message(detection, sessionId));
        Thread.sleep(500);
        System.out.println("  callbacks so far: " + events.size() + "; mark(its slot, \"feed-3\") and attach it:");
        Lorvemex.mark(new DetectionObserving.Marked.SlotView(laterSlot), "feed-3", false);
        content.addView(laterSlot);
        idleUntil("detection", () -> events.size() == 2);
        // Sleeps past the 3 s recheck that the print names, then runs the looper, to show whether
        // the recheck adds any callback beyond the two.
        Thread.sleep(3500);
        ShadowLooper.idleMainLooper();
        System.out.println("after the 3 s recheck, callbacks: " + events.size());
    }
}
