/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.UIManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wraps a real Context; keeps the current activity, the lifecycle listeners and what JS was sent. */
public class ReactContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<List<Object>> sentToJS = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private UIManagerModule uiManager;

    public ReactContext(Context base) {
        super(base);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    /** Host side: the activity came to the front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
    }

    /** Host side: the activity went to the back. */
    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
    }

    /** A recorder for the JS module: each call is kept as [method, args...] (see getSentToJS). */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) call.addAll(Arrays.asList(args));
                    sentToJS.add(call);
                    return null;
                }));
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        // Any module other than UIManagerModule gives null in this stub, unlike React Native,
        // which returns each registered native module.
        if (moduleInterface != UIManagerModule.class) return null;
        if (uiManager == null) uiManager = new UIManagerModule(this);
        return moduleInterface.cast(uiManager);
    }

    /** Host side: what the native side sent to JavaScript, in order. */
    public List<List<Object>> getSentToJS() {
        return sentToJS;
    }
}
