package app;

import android.app.Activity;
import android.content.Context;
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
import com.melsadex.MelsadexPackage;
import com.lorvemex.android.sdk.LorvemexServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.invertase.firebase.app.ReactNativeFirebaseApp;
import tv.melsadex.sdk.AdRatio;
import tv.melsadex.sdk.InReadAdPlacement;
import tv.melsadex.sdk.MelsadexSDK;

/**
 * Plays the React Native host on a Robolectric activity: builds the context, asks every package for
 * its modules and views, calls them as JavaScript would and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    final Map<String, NativeModule> modules = new LinkedHashMap<>();
    final Map<String, ViewManager> views = new LinkedHashMap<>();
    Activity activity;
    ReactApplicationContext context;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ReactNativeExample.class).wasSuccessful() ? 0 : 1);
    }

    /** What the host does at start. */
    void start() {
        // The app's start runs the manifest's provider (androidx.startup's InitializationProvider).
        Robolectric.setupContentProvider(InitializationProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        ReactNativeFirebaseApp.setApplicationContext(activity.getApplicationContext());
        context.onHostResume(activity);
        List<ReactPackage> packages = Arrays.asList(
                new NativeStoragePackage(),
                new AnalyticsPackage(),
                new MelsadexPackage(),
                new LorvemexPackage()
        );
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
            for (ViewManager view : reactPackage.createViewManagers(context)) views.put(view.getName(), view);
        }
        System.out.println("modules " + modules.keySet() + ", views " + views.keySet());
    }

    /** A JavaScript call: NativeModules[module][method](...args), then the UI thread runs what it posted. */
    Object call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules.get(module);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                Object result = m.invoke(target, args);
                ShadowLooper.idleMainLooper();
                return result;
            }
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** A JavaScript component mounted in the activity: its view, with the react tag as id. */
    @SuppressWarnings("unchecked")
    View mount(String viewName, int reactTag, Map<String, Object> props) {
        ViewManager manager = views.get(viewName);
        View view = manager.createView(reactTag, new ThemedReactContext(context, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        manager.updateProperties(view, props);
        ShadowLooper.idleMainLooper();
        return view;
    }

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
        start();
        nativeStorage();
        analytics();
        melsadex();
        lorvemex();
    }

    void nativeStorage() throws Exception {
        // A weather-alert notification stored its link before the app's JavaScript asks for it.
        activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("weatherAlertNotificationKey", "app://weather/alert/42").commit();
        call("NativeStorage", "fetchStoredDeeplink", printing("fetchStoredDeeplink"));
        call("NativeStorage", "clearStoredDeeplink");
        call("NativeStorage", "fetchStoredDeeplink", printing("fetchStoredDeeplink after clear"));
    }

    void analytics() throws Exception {
        call("RNCAnalytics", "initialize", "launch-khon-app", "KHON");
        context.onHostPause();
        context.onHostResume(activity);
        Callback ecid = args -> System.out.println("getECID called back: " + Arrays.toString(args));
        call("RNCAnalytics", "getECID", ecid);
        call("RNCAnalytics", "getECID", ecid);
        call("RNCAnalytics", "identify", Arguments.makeNativeMap(Map.of("userId", "reader-7")));
        call("RNCAnalytics", "trackScreen", "home", Arguments.makeNativeMap(Map.of("section", "news")));
        call("RNCAnalytics", "trackAction", "storyTap", Arguments.makeNativeMap(Map.of("position", 3.0)));
        call("RNCAnalytics", "setPrivacyStatus", "OPT_IN");
        call("RNCAnalytics", "setLogLevel", "DEBUG");
        call("RNCAnalytics", "trackEvent", Arguments.makeNativeMap(Map.of("eventName", "Story Read",
                "eventType", "com.adobe.eventType.generic.track", "eventSource", "com.adobe.eventSource.requestContent",
                "eventData", Map.of("storyId", "42"))), printing("trackEvent"));
        call("RNCAnalytics", "trackEvent", Arguments.makeNativeMap(Map.of("eventName", "Story Read")), printing("trackEvent without type and source"));
        call("RNCAnalytics", "setLocationHint", "or2");
        call("RNCAnalytics", "getLocationHint", printing("getLocationHint"));
        call("RNCAnalytics", "sendEvent", Arguments.makeNativeMap(Map.of("xdmData", Map.of("eventType", "web.webpagedetails.pageViews"))), printing("sendEvent"));
        call("RNCAnalytics", "sendEvent", Arguments.makeNativeMap(Map.of("data", Map.of("storyId", "42"))), printing("sendEvent without xdmData"));
        call("RNCAnalytics", "startAssuranceSession", "khon://assurance?adb_validation_sessionid=1");
        for (String received : MobileCore.getReceived()) System.out.println("Adobe SDK got: " + received);
    }

    void melsadex() {
        int sent = context.getSentToJS().size();
        System.out.println("MelsadexView events: " + views.get("MelsadexView").getExportedCustomDirectEventTypeConstants());
        // Load comes before pid, so the request waits for the placement.
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("enableDebug", true);
        props.put("enableValidation", true);
        props.put("load", true);
        props.put("pid", 7);
        ViewGroup view = (ViewGroup) mount("MelsadexView", 21, props);
        List<InReadAdPlacement> placements = MelsadexSDK.INSTANCE.getPlacements();
        InReadAdPlacement placement = placements.get(placements.size() - 1);
        System.out.println("MelsadexView 21: placement " + placement.getPlacementId() + " debug "
                + placement.getSettings().isDebugEnabled() + ", requests " + placement.getRequests().size()
                + " validation " + placement.getRequests().get(0).isValidationModeEnabled() + ", children "
                + view.getChildAt(0).getClass().getSimpleName() + ", " + view.getChildAt(1).getClass().getSimpleName()
                + ", height " + view.getLayoutParams().height);
        // The ad's creative turns out to be 4:3 after it was shown.
        placement.updateAdRatio(new AdRatio(4, 3));
        ShadowLooper.idleMainLooper();
        System.out.println("MelsadexView 21 after a ratio update: height " + view.getLayoutParams().height);
        // The stand-in has no ad for placement 0.
        props = new LinkedHashMap<>();
        props.put("pid", 0);
        props.put("load", true);
        mount("MelsadexView", 22, props);
        for (Object event : context.getSentToJS().subList(sent, context.getSentToJS().size())) {
            System.out.println("sent to JS: " + event);
        }
    }

    void lorvemex() throws Exception {
        // The SDK's servers are the local server.
        LorvemexServer server = LorvemexServer.get();
        server.serve("Lorvemex-react-native-app01", true, 3600);
        call("Lorvemex", "initialize", "Lorvemex-react-native-app01");
        for (int i = 0; i < 1000 && server.werrors().stream().noneMatch(r -> r.contains("\"InAppInit\"")); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("Lorvemex: the metrics server got " + (server.werrors().isEmpty() ? "no report" : "the InAppInit report"));
    }
}
