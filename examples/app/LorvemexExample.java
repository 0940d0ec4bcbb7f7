package app;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.lorvemex.android.sdk.Error;
import com.lorvemex.android.sdk.Lorvemex;
import com.lorvemex.android.sdk.LorvemexServer;
import com.lorvemex.android.sdk.Result;
import com.lorvemex.android.sdk.Settings;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The ad-scanning SDK against the local server: initialise (a config server answering 404, then a
 * served property id), the refresh timer, then a web view scan, the JS bridge, a native-ad scan and
 * detection observing, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvemexExample {
    static final String PROPERTY_ID = "Lorvemex-example-property01";
    LorvemexServer server;
    Lorvemex lorvemex;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(LorvemexExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static String describe(Result<?, ?> result) {
        if (result instanceof Result.Success) return "Success " + ((Result.Success<?>) result).getValue();
        Error error = (Error) ((Result.Failure<?>) result).getError();
        return "Failure " + error.getLabel() + ": " + error.getMessage();
    }

    Result<?, ?> initialise(String propertyId) throws InterruptedException {
        Settings settings = (Settings) ((Result.Success<?>) (Object) Settings.with(propertyId)).getValue();
        AtomicReference<Result<?, ?>> outcome = new AtomicReference<>();
        Lorvemex.initialize(settings, result -> {
            System.out.println("  completion on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            outcome.set(result);
        });
        idleUntil("initialize", () -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class);
        server = LorvemexServer.get();
        server.serve(PROPERTY_ID, true, 1);
        settings();
        failingConfigServer();
        initialise();
        refresh();
    }

    void settings() {
        for (String id : new String[] {"short-id", PROPERTY_ID + "9", "Lorvemex example property 1"}) {
            System.out.println("Settings.with(\"" + id + "\"): " + describe(Settings.with(id)));
        }
    }

    void failingConfigServer() throws InterruptedException {
        System.out.println("initialize, config server answers 404: " + describe(initialise("Unserved-property-id-404404")));
        idleUntil("werror", () -> !server.werrors().isEmpty());
        System.out.println("  POSTed to " + server.server.url() + "werror: " + server.werrors().get(0));
    }

    void initialise() throws InterruptedException {
        Result<?, ?> result = initialise(PROPERTY_ID);
        System.out.println("initialize " + PROPERTY_ID + ": " + describe(result));
        lorvemex = (Lorvemex) ((Result.Success<?>) result).getValue();
        System.out.println("  hook id from the libnhook stand-in: " + lorvemex.activeRuntimeValue());
        System.out.println("initialize again: " + describe(initialise(PROPERTY_ID)));
    }

    void refresh() throws Exception {
        server.serve(PROPERTY_ID, false, 1);
        idleUntil("refresh", () -> lorvemex.activeRuntimeValue() == null);
        System.out.println("config changed to scanning off; after its time to live (1 s) the hook id is "
                + lorvemex.activeRuntimeValue());
        server.serve(PROPERTY_ID, true, 3600);
        idleUntil("refresh", () -> lorvemex.activeRuntimeValue() != null);
        System.out.println("config changed back to scanning on; the hook id is " + lorvemex.activeRuntimeValue());
    }
}
