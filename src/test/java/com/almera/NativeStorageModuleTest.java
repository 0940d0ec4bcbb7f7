/*
 * Checks under Robolectric that the module built by NativeStoragePackage reads a deeplink stored
 * in the "MyPrefs" shared preferences under "weatherAlertNotificationKey". It resolves null before
 * a value is stored and again after clearStoredDeeplink, and it reports its name. A recording
 * promise keeps each resolved value in call order, so the three fetches can be checked by
 * position.
 */
package com.almera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

@RunWith(RobolectricTestRunner.class)
public class NativeStorageModuleTest {
    private final List<Object> resolved = new ArrayList<>();
    /**
     * Each fetchStoredDeeplink call is expected to resolve exactly once, appending to resolved in
     * call order.
     */
    private final Promise promise = new Promise() {
        @Override public void resolve(Object value) { resolved.add(value); }

        // A rejection throws at once, so a failed fetch fails the test instead of leaving a gap in
        // resolved.
        @Override public void reject(String code, String message, Throwable throwable) { throw new AssertionError(message); }
    };

    @Test
    public void fetchesTheStoredDeeplinkUntilItIsCleared() {
        Application app = RuntimeEnvironment.getApplication();
        ReactNativeFirebaseApp.setApplicationContext(app);
        NativeStorageModule module = (NativeStorageModule) new NativeStoragePackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);

        module.fetchStoredDeeplink(promise);
        // commit writes synchronously, so the second fetch already sees the stored value.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("weatherAlertNotificationKey", "app://alert/7").commit();
        module.fetchStoredDeeplink(promise);
        module.clearStoredDeeplink();
        // Drains the main looper before the last fetch, so any work that clearStoredDeeplink
        // posted there has run.
        ShadowLooper.idleMainLooper();
        module.fetchStoredDeeplink(promise);

        assertEquals("NativeStorage", module.getName());
        assertEquals(3, resolved.size());
        assertNull(resolved.get(0));
        assertEquals("app://alert/7", resolved.get(1));
        assertNull(resolved.get(2));
    }
}
