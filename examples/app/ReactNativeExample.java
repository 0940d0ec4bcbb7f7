package app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.startup.InitializationProvider;

import com.almera.NativeStoragePackage;
import com.evriria.LorvemexPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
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
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ReactApplicationContext(activity);
        ReactNativeFirebaseApp.setApplicationContext(activity.getApplicationContext());
        context.onHostResume(activity);
        List<ReactPackage> packages = Arrays.asList(
                new NativeStoragePackage(),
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

    void lorvemex() throws Exception {
        // The app's start runs the manifest's InitializationProvider; the SDK's servers are the local server.
        Robolectric.setupContentProvider(InitializationProvider.class);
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
