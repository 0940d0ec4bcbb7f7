/* Stand-in for the React Native Firebase app module's holder of the application context
 * (io.invertase.firebase.app): that module is a React Native library that the host sets up at start. */
package io.invertase.firebase.app;

import android.content.Context;

public class ReactNativeFirebaseApp {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
