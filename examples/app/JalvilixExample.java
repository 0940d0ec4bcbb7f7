/*
 * One Robolectric JUnit test, whose run() sets up a temporary directory with one MCP feed file,
 * serves it with LocalServer and points log uploads at that server. It then calls config, sdk,
 * feeds, load, wget, logs and close in that order. Both listeners append to events, and
 * printEvents prints and empties that list, so each step shows only its own events. Steps whose
 * results come on other threads or through the main looper wait with await until a condition
 * holds. logs() replaces sdk with a fresh instance, and close() works on that one.
 */
package app;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixErrorData;
import com.jalvilix.androidsdk.util.JalvilixErrorLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * What an app does with the video SDK's core, against the local server: makes the config, gets the
 * SDK with its listeners, asks for MCP feeds, loads a video, fetches text, and lets the player log
 * go to the log endpoint; prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvilixExample {
    /**
     * A copy-on-write list, so the listeners can add while the test thread iterates or clears it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;
    LocalServer server;
    JalvilixSDK sdk;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(JalvilixExample.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * Each listener records one line per event and returns true.
     */
    final JalvilixGlobals.JalvilixDataEventListener dataListener = (event, message, bundle) -> {
        events.add("data " + event + " \"" + message + "\" " + bundle);
        return true;
    };
    final JalvilixGlobals.JalvilixVideoEventListener videoListener = (event, bundle) -> {
        events.add("video " + event + " " + bundle);
        return true;
    };

    /** Runs the main looper until done() or a 10 s timeout. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // A timeout is not an error: await just returns, and the output shows what had come so
        // far.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each pass, so await returns at once if it already holds;
        // otherwise each pass idles the looper and then sleeps 20 ms.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    void printEvents() {
        for (String event : events) System.out.println("  " + event);
        events.clear();
    }

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("jalvilix").toFile();
        new File(root, "feeds").mkdirs();
        // The feed file holds one doc, with mcp_id 8001 and title "Morning news".
        Files.writeString(new File(root, "feeds/top.json").toPath(), "{\"docs\":[{\"mcp_id\":\"8001\",\"def_title\":\"Morning news\"}]}");
        server = new LocalServer(root);
        // Set before the SDK is made, so the player log goes to the local server's /logs.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        config();
        sdk();
        feeds();
        load();
        wget();
        logs();
        close();
        server.close();
    }

    void config() throws Exception {
        JSONObject json = new JSONObject("{\"ownerId\":\"owner-5\","
                + "\"plugins\":{\"dfp\":{\"enabled\":true,\"rdid\":\"ad-id-1\",\"clientSide\":{\"vastLoadTimeout\":5,\"bitrate\":900}},"
                + "\"comscore\":{\"enabled\":false,\"c2\":\"100\"},"
                + "\"gam\":{\"enabled\":true,\"type\":\"pod-serve\",\"networkCode\":\"1234\"},"
                + "\"freewheel\":{\"enabled\":true},"
                + "\"akamaiqos\":{\"enabled\":true,\"mapping\":{\"title\":\"def_title\"}},"
                + "\"conviva\":{\"enabled\":false,\"customerKey\":\"ck-1\",\"gatewayUrl\":\"" + server.url() + "conviva\",\"mapping\":{\"contentBrand\":\"KHON\"}},"
                + "\"anvatotracker\":{\"enabled\":true}},"
                + "\"restrictions\":{\"authorizations\":{}},"
                + "\"api\":{\"key\":\"api-1\"}}");
        JalvilixConfig config = JalvilixConfig.createNew(activity, "app-key", "sec-key", json, server.url());
        // The JSON passes the dfp, gam, freewheel, akamaiqos and anvatotracker plugins as enabled,
        // and comscore and conviva as disabled.
        System.out.println("config: anvack " + config.anvack + ", owner " + config.ownerId + ", access " + config.accessUrl);
        System.out.println("dfp: active " + config.dfp.isActive() + ", key values " + config.dfp.getDFPKeyValues()
                + ", vastLoadTimeout " + config.dfp.clientSide.vastLoadTimeout + ", bitrate " + config.dfp.clientSide.bitrate);
        // adTagUrl points at vast.xml on the local server.
        config.dfp.setDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl, server.url() + "vast.xml");
        config.dfp.setDFPClientCustomParam("section", "news");
        System.out.println("dfp client: adTagUrl " + config.dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl)
                + ", custom section " + config.dfp.getDFPClientCustomParam("section"));
        // c2 is changed from 100 to 200 while the comscore plugin stays disabled; the print shows
        // both.
        config.comscore.setParam(JalvilixConfig.ComscoreParam.c2.toString(), "200");
        System.out.println("comscore: c2 " + config.comscore.getComscoreParam(JalvilixConfig.ComscoreParam.c2)
                + ", active " + config.plugin.isActive(JalvilixConfig.Plugin.comscore));
        System.out.println("gam: valid " + config.gam.hasRequiredParamsAndActivate());
        config.freewheel.setFWCustomParam("site", "khon");
        System.out.println("freewheel settings: " + config.freewheel.getFWSettings());
        System.out.println("akamai mapping " + config.akamaiQos.mapping + ", conviva " + config.conviva.customerKey + " "
                + config.conviva.mapping + " active " + config.plugin.isActive(JalvilixConfig.Plugin.conviva));
        config.access.setParam("geo", "yes");
        config.ads.setParam("preroll", "on");
        config.api.setParam("key", "api-2");
        config.jalvilixTracker.setParam("account", "acct-9");
        System.out.println("access geo " + config.access.getParam("geo") + ", ads preroll " + config.ads.getParam("preroll")
                + " active " + config.ads.isActive() + ", api key " + config.api.getParam("key") + ", tracker account "
                + config.jalvilixTracker.getParam("account"));
        // Map.of is immutable, so it is copied into a HashMap before it is passed to
        // setAdTagParameters.
        config.gam.setAdTagParameters(new HashMap<>(Map.of("cust", "1")));
        System.out.println("gam: " + config.gam.toJson());
        // Turns gam off after its JSON is printed, and then checks it again through config.plugin.
        config.gam.setPluginEnabled(false);
        System.out.println("gam switched off: active " + config.plugin.isActive(JalvilixConfig.Plugin.gam));
        // toJSON is static, so it reads the config that createNew just made.
        System.out.println("toJSON: " + JalvilixConfig.toJSON());
    }

    void sdk() throws Exception {
        sdk = JalvilixSDK.getInstance(activity, dataListener, videoListener);
        System.out.println("SDK " + JalvilixSDK.getPlayerName() + " " + JalvilixSDK.getSDKVersion());
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        // Prints what initPlayer returns and whether sdk.ui is the same object as the UI passed
        // in.
        System.out.println("initPlayer: " + sdk.video.initPlayer(activity, ui) + ", ui given out " + (sdk.ui == ui));
        // Clicks the player view, and printEvents shows any events the click causes.
        ui.player.performClick();
        printEvents();
    }

    void feeds() throws Exception {
        // "feeds top" has a space and no scheme, so it cannot be fetched as a URL.
        System.out.println("getMCPFeed(bad url): " + sdk.api.getMCPFeed(new ArrayList<>(Arrays.asList("feeds top"))));
        // One feed that exists and one that does not; the two events awaited below come from this
        // call.
        System.out.println("getMCPFeed(top, missing): " + sdk.api.getMCPFeed(new ArrayList<>(Arrays.asList(
                server.url() + "feeds/top.json", server.url() + "feeds/missing.json"))));
        await(() -> events.size() >= 2);
        printEvents();
    }

    void load() throws Exception {
        // clip.mp4 was never written to the server root, though its load still gives events.
        System.out.println("load(url): " + sdk.video.load(server.url() + "clip.mp4", JalvilixGlobals.VideoType.VIDEO_TYPE_URL));
        await(() -> events.size() >= 2);
        printEvents();
        System.out.println("load(mcp 8001): " + sdk.video.load("8001", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        // Waits for a VIDEO_LOAD_FAILURE event rather than a count, since the MCP load can publish
        // a different number of events before it fails.
        await(() -> events.stream().anyMatch(e -> e.contains("VIDEO_LOAD_FAILURE")));
        printEvents();
    }

    void wget() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        // Each answer arrives through the callback on its own thread, which is why answers is a
        // copy-on-write list.
        JalvilixAsyncUtil.asyncWget(server.url() + "feeds/top.json", 2000, answers::add);
        JalvilixAsyncUtil.asyncWget(server.url() + "feeds/missing.json", 2000, answers::add);
        await(() -> answers.size() >= 2);
        System.out.println("asyncWget answers: " + answers);
        // The overload with no callback returns its answer straight to the caller.
        System.out.println("asyncWget (blocking): " + JalvilixAsyncUtil.asyncWget(server.url() + "feeds/top.json", 2000));
        // A server that takes the connection and never answers: each of the tries ends at its timeout.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            answers.clear();
            long start = System.currentTimeMillis();
            JalvilixAsyncUtil.asyncWget("http://127.0.0.1:" + silent.getLocalPort() + "/feed.json", 300, answers::add);
            await(() -> !answers.isEmpty());
            System.out.println("asyncWget of a silent server, 300 ms timeout: " + answers + " after "
                    + (System.currentTimeMillis() - start) / 300 * 300 + "+ ms");
        }
    }

    void logs() throws Exception {
        // The logger's files live under the activity's cache directory, in logs.
        File dir = new File(activity.getCacheDir(), "logs");
        JalvilixErrorData record = new JalvilixErrorData(404, server.url() + "clip.mp4", "Not found");
        System.out.println("error record: " + record);
        // The total size of the log files before the error, so the wait below notices the new
        // bytes.
        long before = logged(dir);
        AnvtLog.e("JalvilixExample", "a player error");
        await(() -> logged(dir) > before);
        // A record of 102400 'x' characters (100 KiB) is logged next.
        char[] big = new char[102400];
        Arrays.fill(big, 'x');
        JalvilixErrorData bigRecord = new JalvilixErrorData();
        bigRecord.setLog(new String(big));
        long written = logged(dir);
        JalvilixErrorLogger.log(bigRecord);
        // Waits until the files have grown by at least the length of the big record's text.
        await(() -> logged(dir) >= written + bigRecord.toString().length());
        JalvilixErrorLogger.log(record);
        // Waits until the directory holds more than one file, then sleeps to let writes finish.
        await(() -> dir.list().length > 1);
        Thread.sleep(100);
        File[] files = dir.listFiles();
        // Sorted by path name, so the files print in the same order each run.
        Arrays.sort(files);
        for (File f : files) System.out.println("log file " + f.getName() + " " + f.length() + " bytes");
        // The app closes and opens the SDK again: the logger starts again and uploads at once.
        sdk.close();
        // A fresh instance replaces the closed one; the wait below needs two uploads on the
        // server.
        sdk = JalvilixSDK.getInstance(activity, dataListener, videoListener);
        await(() -> server.posted().size() >= 2);
        Thread.sleep(300);
        for (LocalServer.Posted p : server.posted()) System.out.println("uploaded " + p.path + " " + p.body.length() + " bytes");
        // Shows which log files stay in the directory after the uploads.
        System.out.println("log files left: " + Arrays.toString(dir.list()));
    }

    static long logged(File dir) {
        // dir must exist, since listFiles returns null for a missing directory and the stream
        // would then throw.
        return Arrays.stream(dir.listFiles()).mapToLong(File::length).sum();
    }

    void close() {
        // close() is called twice, and both results are printed.
        System.out.println("api.close(): " + sdk.api.close() + ", again: " + sdk.api.close());
        // A data event published after close; printing events shows whether any listener still got
        // it.
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_STARTED, "after close", new Bundle());
        System.out.println("events after close: " + events);
    }
}
