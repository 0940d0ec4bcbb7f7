/*
 * Exposes to JavaScript, under the bridge name "NativeStorage", reading and clearing one string
 * kept in the "MyPrefs" shared preferences under "weatherAlertNotificationKey". Both bridge
 * methods open those preferences through the Firebase app context on each call.
 */
package com.almera;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

public class NativeStorageModule extends ReactContextBaseJavaModule {

    private static final String PREFERENCES_NAME = "NativeStorage";
    private final SharedPreferences sharedPreferences;

   public NativeStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sharedPreferences = reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

   @ReactMethod
    public void fetchStoredDeeplink(Promise promise) {
        // Resolves with null when nothing has been stored under the key.
        String storedDeeplink = ReactNativeFirebaseApp.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("weatherAlertNotificationKey", null);
        promise.resolve(storedDeeplink);

    }

    @ReactMethod
    public void clearStoredDeeplink() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a fetch right after this sees the key removed.
        SharedPreferences.Editor editor = ReactNativeFirebaseApp.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        editor.remove("weatherAlertNotificationKey");
        editor.apply();
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string.
        return "NativeStorage";
    }
}
