/*
 * One Robolectric JUnit test runs the SDK's cast code twice on the same activity and LocalServer.
 * The first run has no cast device installed, and CastContext's failure is printed. The second
 * installs CastDeviceStandIn before sdk() builds the SDK. It then starts a session, sends a
 * message, custom data and a load, and feeds receiver messages in. The SDK's data and video
 * listeners print events as they fire, and every step that posts work idles the main looper before
 * its result is read.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import castdevice.CastDeviceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.Arrays;

import localserver.LocalServer;

/**
 * Casting with the video SDK. Without Play services the SDK has no cast session (printed: where
 * it stops). On the Cast device stand-in: the session starts, the app's message and custom data
 * go out on the SDK's namespace, a load goes to the device with its custom data, and each message
 * of the receiver is printed with the events that the SDK turns it into.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvilixCastExample {
    /**
     * Built once in run() and shared by both SDK runs.
     */
    Activity activity;
    /**
     * Replaced by each call to sdk() and closed at the end of each run.
     */
    JalvilixSDK sdk;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(JalvilixCastExample.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Both listeners print each event with its bundle and return true.
     */
    void sdk() {
        sdk = JalvilixSDK.getInstance(activity,
                (event, message, b) -> { System.out.println("    data " + event + " " + b); return true; },
                (event, b) -> { System.out.println("    video " + event + " " + b); return true; });
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        // The UI is set as the activity's content before initPlayer, and the looper is idled so
        // the player's posted setup runs.
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
        ShadowLooper.idleMainLooper();
    }

    void receive(CastDeviceStandIn.Session device, String message) {
        System.out.println("  receiver: " + message);
        // The receiver message goes to the device session, and idling the looper delivers it to
        // the SDK before the next step.
        device.receive(message);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        LocalServer server = new LocalServer(Files.createTempDirectory("cast").toFile());
        // The log upload URL points at the local server before any SDK exists.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The config gets no JSON (null) and uses the local server's URL.
        JalvilixConfig.createNew(activity, "app-key", "sec-key", null, server.url());

        System.out.println("Without Play services:");
        try {
            CastContext.getSharedInstance(activity);
        } catch (Throwable t) {
            System.out.println("  CastContext.getSharedInstance: " + t + (t.getCause() != null ? " / " + t.getCause() : ""));
        }
        sdk();
        System.out.println("  sendCustomMessage: " + sdk.chromecast.sendCustomMessage("hello"));
        sdk.close();

        System.out.println("On the Cast device stand-in:");
        // Installed before sdk(), so the SDK built next finds the device.
        CastDeviceStandIn.Sessions sessions = CastDeviceStandIn.install(activity);
        sdk();
        System.out.println("  the user picks the device");
        CastDeviceStandIn.Session device = sessions.start();
        System.out.println("  sendCustomMessage: " + sdk.chromecast.sendCustomMessage("{\"hello\":1}")
                + ", setCustomData: " + sdk.chromecast.setCustomData(new JSONObject("{\"team\":\"red\"}")));
        // Idles the looper so the message and custom data reach device.sent before it is read.
        ShadowLooper.idleMainLooper();
        for (String sent : device.sent) System.out.println("  device got: " + sent);

        // getInstance returns the options object; customData and chromecastUserData are set on it
        // before load.
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        options.customData = new JSONObject("{\"user\":\"u1\"}");
        options.chromecastUserData = new JSONObject("{\"team\":\"red\"}");
        System.out.println("  load: " + sdk.video.load(server.url() + "news.m3u8", JalvilixGlobals.VideoType.VIDEO_TYPE_URL, options));
        // Polls until the device records a load, idling the looper each time; the loop has no time
        // limit.
        while (device.media.loads.isEmpty()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        MediaInfo info = device.media.loads.get(0);
        System.out.println("  device loads " + info.getContentType() + ", custom data " + info.getCustomData());

        receive(device, "{\"name\":\"VERIFICATION_STATUS\",\"args\":[true,\"tok-1\"]}");
        receive(device, "{\"name\":\"PROGRAM_CHANGED\",\"args\":[0,1,2,{\"event_id\":\"ev-9\",\"source\":\"wx\"}]}");
        receive(device, "{\"name\":\"AD_MARKS\",\"args\":[[0,600.5]]}");
        receive(device, "{\"name\":\"AD_BREAK_STARTED\",\"args\":[{\"id\":\"b1\",\"position\":0,\"duration\":30,\"breakClipIds\":[\"c1\"]}]}");
        receive(device, "{\"name\":\"AD_STARTED\",\"args\":[{\"id\":\"c1\",\"title\":\"Spot\",\"duration\":30,\"whenSkippable\":5}]}");
        receive(device, "{\"name\":\"AD_BREAK_COMPLETED\",\"args\":[{\"id\":\"b1\",\"position\":0}]}");
        // Two text tracks, en and es, and a PLAYING status with track 1 active are set before
        // METADATA_LOADED, so the SDK reads them when it handles that message.
        device.media.info = new MediaInfo.Builder("x").setMediaTracks(Arrays.asList(
                new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
                new MediaTrack.Builder(2, MediaTrack.TYPE_TEXT).setLanguage("es").build())).build();
        device.media.status = new MediaStatus(new JSONObject("{\"mediaSessionId\":1,\"playerState\":\"PLAYING\",\"activeTrackIds\":[1]}"));
        receive(device, "{\"name\":\"METADATA_LOADED\"}");
        System.out.println("  captions " + Arrays.toString(sdk.video.getCaptionsLanguageList())
                + ", status " + sdk.video.getStatus());
        // Choosing es should turn into a command to the device, which the next print shows.
        sdk.video.setCaptionsLanguage("es");
        ShadowLooper.idleMainLooper();
        System.out.println("  device commands " + device.media.commands);
        receive(device, "{\"name\":\"MEDIA_FINISHED\"}");
        System.out.println("  the user stops casting");
        // Ends the session, then idles the looper so the SDK handles the end before it is closed.
        sessions.end();
        ShadowLooper.idleMainLooper();
        sdk.close();
        // Removes the installed device after the SDK is closed.
        CastDeviceStandIn.uninstall();
        server.close();
    }
}
