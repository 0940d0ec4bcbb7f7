/* Stand-in for React Native (com.facebook.react), the host of the modules and views: react-android's
 * bridge is native code for Android devices and a JS engine, which no JVM here loads. Only the
 * members that the code calls, plus the host's side that a run plays. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    /** Called when the host unmounts the view. */
    public void onDropViewInstance(T view) {
    }

    /** Host side: makes the view for a component and gives it its react tag as id. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        return view;
    }

    /** Host side: sets each prop through the setter that carries its @ReactProp name. */
    public void updateProperties(T view, Map<String, Object> props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            for (Method method : getClass().getMethods()) {
                ReactProp reactProp = method.getAnnotation(ReactProp.class);
                if (reactProp == null || !reactProp.name().equals(prop.getKey())) continue;
                try {
                    // Values go in as given, without React Native's conversion to the setter's
                    // type.
                    method.invoke(this, view, prop.getValue());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("prop " + prop.getKey(), e);
                }
            }
        }
    }
}
