package com.lorvemex.android.sdk;

import android.system.StructUtsname;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric leaves libcore's uname() unimplemented (it answers null), which the SDK's Environment
 * reads on a device: this answers it with the host's system, keeping ShadowLinux's other methods.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxUname extends ShadowLinux {
    @Implementation
    protected StructUtsname uname() {
        // The node name and version field are fixed; the other three fields come from the JVM's
        // own system properties.
        return new StructUtsname(System.getProperty("os.name"), "localhost", System.getProperty("os.version"),
                "#1", System.getProperty("os.arch"));
    }
}
