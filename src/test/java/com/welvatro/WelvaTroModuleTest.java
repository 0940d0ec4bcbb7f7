/*
 * Runs WelvaTroModule and the WelvaTro view end to end in Robolectric. A LocalServer on a temp
 * directory serves the endpoints the system properties point to: video metadata, HLS playlists,
 * captions and deal codes. host builds an activity, starts the module and mounts the view with its
 * keys, and load passes loadVideo its long positional argument list. The player then sends events
 * to JS, which sent, names and await read back from the context's sent-to-JS list while pumping
 * the main looper. The activity class picks between the station app and the news app, which differ
 * in muting and in how the ad tag is rewritten.
 */
package com.welvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/** WelvaTroModule and WelvaTroView through WelvaTroPackage, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class WelvaTroModuleTest {
    /**
     * The folder the server serves; tests may add or delete files in it before calling host.
     */
    File dir;
    LocalServer server;
    Activity activity;
    ReactApplicationContext context;
    WelvaTroModule module;
    /**
     * The mounted view; stop closes its player when it is set.
     */
    WelvaTro view;

    /** The news app's activity, with its package name. */
    public static class NewsActivity extends Activity {
        /**
         * Going by the tests below, this package name is what sends the module down the news app's
         * path.
         */
        @Override public String getPackageName() { return "com.nexstar.newsnation"; }
    }

    @Before
    public void serve() throws Exception {
        dir = Files.createTempDirectory("welvatro").toFile();
        server = new LocalServer(dir);
        String url = server.url();
        // Each endpoint property is set before host, so it is in place when the module and view
        // start.
        System.setProperty("jalvilix.logUploadUrl", url + "logs");
        System.setProperty("welvatro.accessUrl", url + "access");
        System.setProperty("welvatro.dealCodeUrl", url + "dealcodes");
        // A single 30-second cue.
        write("captions.vtt", "WEBVTT\n\n00:00.000 --> 00:30.000\nGood evening\n");
        // A media playlist with one 30 s segment, which is where the 30000 ms total playhead comes
        // from.
        String media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#EXTINF:30.0,\n" + url + "captions.vtt\n";
        // ENDLIST marks the playlist as complete, so it plays as VOD; live.m3u8 lacks it and stays
        // a live playlist.
        write("vod.m3u8", media + "#EXT-X-ENDLIST\n");
        write("live.m3u8", media);
        for (String type : new String[]{"live", "vod"}) {
            // Metadata for live-1 (video_type 2) and vod-1 (video_type 1). Each points at its own
            // playlist and recommends vod-2.
            write("access/video/" + type + "-1", "{\"mcp_id\":\"" + type + "-1\",\"video_type\":\"" + (type.equals("live") ? 2 : 1)
                    + "\",\"def_title\":\"Evening news\",\"ts_airdate\":\"1700000000\",\"program_name\":\"Newscast\",\"duration\":\"30\","
                    + "\"upload_id\":\"u1\",\"recommendations\":[{\"mcpid\":\"vod-2\",\"title\":\"Next story\",\"image\":\"" + url + "next.png\"}],"
                    + "\"urls\":[{\"url\":\"" + url + type + ".m3u8\",\"format\":\"m3u8\"}]}");
        }
        // One deal code, which the news app's VOD test expects to find in the VMAP tag.
        write("dealcodes", "{\"codes\":[\"d12\"]}");
        // The news app is installed, as on its users' devices.
        PackageInfo news = new PackageInfo();
        // Given a version and a label so package manager lookups of this name find a full entry.
        news.packageName = "com.nexstar.newsnation";
        news.versionName = "5.1";
        news.applicationInfo = new ApplicationInfo();
        news.applicationInfo.packageName = news.packageName;
        news.applicationInfo.nonLocalizedLabel = "News";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(news);
    }

    @After
    public void stop() throws Exception {
        // Closes the player of the last mounted view, if any.
        if (view != null) view.closePlayer();
        // Each run is a new app process: no player is left over.
        Field instance = WelvaTro.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A static field, so the value is set with no owning object.
        instance.set(null, null);
        server.close();
    }

    void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        // Creates nested folders such as access/video.
        file.getParentFile().mkdirs();
        // Uses the platform default charset; every text written here is ASCII.
        Files.write(file.toPath(), text.getBytes());
    }

    /** The host on an activity of that class: the package's module started, the view mounted with its keys. */
    void host(Class<? extends Activity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        context = new ReactApplicationContext(activity);
        // The context must be resumed on the activity before the module is built from it.
        context.onHostResume(activity);
        module = (WelvaTroModule) new WelvaTroPackage().createNativeModules(context).get(0);
        // start runs before the view exists; the looper idle lets its posted main-thread work
        // finish before mounting.
        module.start();
        ShadowLooper.idleMainLooper();
        WelvaTroViewManager manager = (WelvaTroViewManager) new WelvaTroPackage().createViewManagers(context).get(0);
        // 31 is the view's React tag.
        view = manager.createView(31, new ThemedReactContext(context, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // These keys reach the SDK config, as the station test checks for appKey.
        manager.updateProperties(view, Map.of("appKey", "app-key", "secKey", "sec-key"));
    }

    /**
     * Ordered to pair with the events in the controls test: the first five in turn, then
     * closePlayer.
     */
    static final String[] CONTROLS = {"pauseVideo", "resumeVideo", "muteVideo", "unmuteVideo", "stopVideo", "closePlayer"};

    void load(String id, boolean live, String vastTag) {
        // Autoplay defaults to true.
        load(id, live, true, vastTag);
    }

    void load(String id, boolean live, boolean autoplay, String vastTag) {
        // The fifth argument is the post id that fills the ad tag's article placeholder; the
        // sparse-metadata test passes an empty string where "0" stands here.
        module.loadVideo(id, live, autoplay, false, "post-1", vastTag, "news", "asset-1", "per-1",
                "station.example", "0", "KHON", "ppid-1", "Evening news", "/ads/unit", "article", "https://news.example/post-1", false, "nielsen-1");
    }

    JalvilixSDK sdk() {
        // Null once the player is closed, as the controls test checks.
        return view.getAnvSDK$security_native();
    }

    String adTag() throws Exception {
        // The client-side ad tag as the SDK's config singleton holds it after loadVideo.
        return JalvilixConfig.getInstance().dfp.toJson().getJSONObject("clientSide").getString("adTagUrl");
    }

    /** The names of the events sent to JS since the from'th, playheads left out. */
    List<String> names(int from) {
        List<String> names = new ArrayList<>();
        // The event name is the second space-separated token.
        for (String event : sent(from)) if (!event.contains(" VIDEO_PLAYHEAD ")) names.add(event.split(" ")[1]);
        return names;
    }

    /** The events sent to JS since the from'th, as "TYPE NAME bundle". */
    List<String> sent(int from) {
        List<String> events = new ArrayList<>();
        List<List<Object>> all = new ArrayList<>(context.getSentToJS()); // a snapshot: the player's threads keep sending
        // from must not exceed the number of calls so far, or subList throws.
        for (List<Object> call : all.subList(from, all.size())) {
            Map<?, ?> map = ((com.facebook.react.bridge.ReadableMap) call.get(2)).toHashMap();
            // Index 1 holds the event type, and index 2 a map with the event name and its bundle.
            events.add(call.get(1) + " " + map.get("event") + " " + map.get("bundle"));
        }
        return events;
    }

    /** Runs the main looper until JS got an event of that name since the from'th; its bundle. */
    String await(String name, int from) throws InterruptedException {
        // Gives up after 20 s of wall time. Each pass advances the main looper 10 ms and sleeps 10
        // ms so the player's threads can progress.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // Returns the earliest matching event since from; the bundle text follows the name and
            // one space.
            for (String event : sent(from)) if (event.split(" ")[1].equals(name)) return event.substring(event.indexOf(name) + name.length() + 1);
        }
        // The failure message lists everything sent since from.
        throw new AssertionError("no " + name + " in " + sent(from));
    }

    @Test
    public void stationAppLoadsLiveAndVodWithTheViewsKeys() throws Exception {
        host(Activity.class);
        load("live-1", true, "https://ads.example/live?impl=s");
        // A first playhead shows playback got going.
        String playhead = await("VIDEO_PLAYHEAD", 0);
        // The view's appKey reached the SDK config.
        assertEquals("app-key", JalvilixConfig.getInstance().anvack);
        // The SDK's UI is the view's first child.
        assertSame(view.getChildAt(0), sdk().ui);
        // The 30 s segment gives a total of 30000 ms.
        assertEquals("30000", new JSONObject(playhead).getString("total"));
        assertTrue(playhead, new JSONObject(playhead).getLong("elapsed") >= 0);
        // names drops playheads, so these are the first three other events.
        assertEquals(List.of("LOAD_SUCCESS", "VIDEO_PREPARED", "VIDEO_START"), names(0).subList(0, 3));
        JSONObject loaded = new JSONObject(await("LOAD_SUCCESS", 0));
        assertEquals("Evening news", loaded.getString("def_title"));
        // program_name from the metadata arrives as program_title.
        assertEquals("Newscast", loaded.getString("program_title"));
        // The first recommendation becomes next_video.
        assertEquals("vod-2", loaded.getJSONObject("next_video").getString("mcpid"));

        // An ad starts as the player publishes it: JS gets its id, title and click-through.
        Bundle ad = new Bundle();
        // clickThroughURL is renamed adClickThrough on its way to JS, as the assertion below
        // shows.
        ad.putString("adId", "ad-7");
        ad.putString("adTitle", "Spot");
        ad.putString("clickThroughURL", "https://ads.example/click");
        // Published through the SDK's static publisher; the module relays it to JS as
        // VIDEO_AD_STARTED.
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, ad);
        JSONObject adStarted = new JSONObject(await("VIDEO_AD_STARTED", 0));
        assertEquals("ad-7 Spot https://ads.example/click", adStarted.getString("adId") + " "
                + adStarted.getString("adTitle") + " " + adStarted.getString("adClickThrough"));

        // VOD: the ad tag gets this app's values before the video loads.
        int from = context.getSentToJS().size();
        // from is counted before this load, so the awaits below skip the live video's events.
        load("vod-1", false, "https://ads.example/vod?impl=s&c=[RANDOMNUMER]&msid=[APP_BUNDLE]&vid=[ARTICLEID]");
        await("VIDEO_PLAYHEAD", from);
        // raw_bundle holds the metadata as a JSON string; its mcp_id shows that the VOD record was
        // loaded.
        assertEquals("vod-1", new JSONObject(new JSONObject(await("LOAD_SUCCESS", from)).getString("raw_bundle")).getString("mcp_id"));
        String adTag = adTag();
        // The random number may be negative; msid gets a fixed bundle id, and vid the post id
        // post-1 from load.
        assertTrue(adTag, adTag.matches("https://ads.example/vod\\?impl=s&c=-?\\d+&msid=com.linmedia.newstouch.khon&vid=post-1"));
    }

    @Test
    public void newsAppLoadsLiveAndVod() throws Exception {
        host(NewsActivity.class);
        load("live-1", true, "https://ads.example/vast?impl=s&sz=xml_vast4");
        await("VIDEO_PLAYHEAD", 0);
        // The news app starts an autoplaying video muted (JS's startMuted is not read there).
        assertEquals(List.of("LOAD_SUCCESS", "VIDEO_MUTED", "VIDEO_PREPARED"), names(0).subList(0, 3));
        // The live ad tag passes through unchanged.
        assertEquals("https://ads.example/vast?impl=s&sz=xml_vast4", adTag());

        // VOD: both deal-code answers go into the VMAP ad tag before the video loads; no autoplay, not muted.
        int from = context.getSentToJS().size();
        // Autoplay is off this time.
        load("vod-1", false, false, "https://ads.example/vast?impl=s&sz=xml_vast4");
        await("VIDEO_PREPARED", from);
        // Without autoplay no mute event is sent.
        assertFalse(names(from).toString(), names(from).contains("VIDEO_MUTED"));
        assertEquals("vod-1", new JSONObject(new JSONObject(await("LOAD_SUCCESS", from)).getString("raw_bundle")).getString("mcp_id"));
        String adTag = adTag();
        // ad_rule=1 goes before the original parameters, and the sz value becomes a URL-encoded
        // VMAP string.
        assertTrue(adTag, adTag.startsWith("https://ads.example/vast?ad_rule=1&impl=s&sz=vmap%26ged%3D"));
        // The encoded string carries the deal codes along with the per-1 id and the article page
        // type from loadVideo.
        assertTrue(adTag, adTag.contains("d_code%3D12%2C12%26per_cid%3Dper-1%26page_type%3Darticle%26"));
    }

    @Test
    public void newsAppVodLoadsWithoutDealCodesWithAnEmptyPrivacyFlagAndSparseMetadata() throws Exception {
        // The deal-code server has no answer; the video has no air date and no recommendations.
        new File(dir, "dealcodes").delete();
        // No ts_airdate and an empty recommendations list.
        write("access/video/vod-3", "{\"mcp_id\":\"vod-3\",\"video_type\":\"1\",\"def_title\":\"Weather\",\"program_name\":\"Newscast\","
                + "\"duration\":\"30\",\"upload_id\":\"u3\",\"recommendations\":[],\"urls\":[{\"url\":\"" + server.url() + "vod.m3u8\",\"format\":\"m3u8\"}]}");
        host(NewsActivity.class);
        // The eleventh argument is empty here, where load passes "0".
        module.loadVideo("vod-3", false, false, false, "post-1", "https://ads.example/vast?impl=s&sz=xml_vast4", "news", "asset-1", "per-1",
                "station.example", "", "KHON", "ppid-1", "Weather", "/ads/unit", "article", "https://news.example/post-1", false, "nielsen-1");
        JSONObject loaded = new JSONObject(await("LOAD_SUCCESS", 0));
        assertEquals("Weather", loaded.getString("def_title"));
        // A missing air date comes back as an empty string.
        assertEquals("", loaded.getString("ts_airdate"));
        // With no recommendations the next_video key is absent.
        assertFalse(loaded.toString(), loaded.has("next_video"));
        await("VIDEO_PREPARED", 0);
        // The VMAP rewrite still happens when no deal codes come back.
        assertTrue(adTag(), adTag().startsWith("https://ads.example/vast?ad_rule=1&impl=s&sz=vmap%26ged%3D"));
    }

    @Test
    public void stationAdParamsCarryTheAdvertisingIdAndTheUsersTrackingChoice() throws Exception {
        host(Activity.class);
        // The id as Play services read it on a device whose user allows ad tracking (Robolectric has
        // no Play services: init's lookup reads none, so the test puts it in place).
        Field advertisingId = WelvaTro.class.getDeclaredField("advertisingId");
        advertisingId.setAccessible(true);
        // Set on this view, so it must be in place before loadVideo.
        advertisingId.set(view, "ad-1");
        load("live-1", true, "https://ads.example/live?impl=s");
        await("LOAD_SUCCESS", 0);
        // rdid carries the id, and is_lat is 0 when tracking is allowed.
        assertEquals("ad-1", JalvilixConfig.getInstance().dfp.getParam("rdid"));
        assertEquals("0", JalvilixConfig.getInstance().dfp.getParam("is_lat"));
        String params = JalvilixConfig.getInstance().dfp.getParam("params");
        // The same pair is also appended to the params string.
        assertTrue(params, params.endsWith("&rdid=ad-1&is_lat=0"));
    }

    @Test
    public void rotationMovesThePlayerOnlyInFullscreenWithAnOpenPlayer() throws Exception {
        host(Activity.class);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(accelerometer);
        // Gravity along negative x reads as landscape-left and along positive y as portrait, going
        // by the expected events.
        SensorEvent landscape = SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build();
        SensorEvent portrait = SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build();
        load("vod-1", false, "https://ads.example/vod?impl=s");
        await("VIDEO_START", 0);
        FrameLayout fullscreen = new FrameLayout(activity);
        fullscreen.setId(77);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fullscreen);
        // Rotation only counts in fullscreen, so the player moves into view 77 first.
        module.enterFullScreen(77);
        ShadowLooper.idleMainLooper();
        int from = context.getSentToJS().size();
        Shadows.shadowOf(sensors).sendSensorEventToListeners(landscape);
        assertEquals("{\"orientation\":\"landscape-left\"}", await("VIDEO_ROTATED", from));
        from = context.getSentToJS().size();
        Shadows.shadowOf(sensors).sendSensorEventToListeners(portrait);
        assertEquals("{\"orientation\":\"portrait\"}", await("VIDEO_ROTATED", from));

        // The fullscreen-loaded hook, then out of fullscreen: a turn to landscape no longer rotates.
        module.onFullscreenVideoLoaded(77, true);
        module.exitFullscreen();
        ShadowLooper.idleMainLooper();
        from = context.getSentToJS().size();
        Shadows.shadowOf(sensors).sendSensorEventToListeners(landscape);
        ShadowLooper.idleMainLooper();
        // Out of fullscreen, the requested orientation stays portrait and no VIDEO_ROTATED is
        // sent.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(names(from).toString(), names(from).contains("VIDEO_ROTATED"));

        // Fullscreen again, then the view leaves the window and the player closes: a turn does nothing.
        module.enterFullScreen(77);
        ShadowLooper.idleMainLooper();
        ((ViewGroup) view.getParent()).removeView(view);
        Shadows.shadowOf(sensors).sendSensorEventToListeners(landscape);
        ShadowLooper.idleMainLooper();
        // The turn left the requested orientation as it was.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void controlsReachTheSdkAndDoNothingWithoutAVideo() throws Exception {
        host(Activity.class);
        // Each control is looked up by name and called with no arguments; with no video loaded,
        // none of them sends anything.
        for (String control : CONTROLS) WelvaTroModule.class.getMethod(control).invoke(module);
        module.seekVideo(10);
        module.setVolume(0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), sent(0));

        load("vod-1", false, "https://ads.example/vod?impl=s");
        await("VIDEO_START", 0);
        int from = context.getSentToJS().size();
        module.setVolume(0.5f);
        module.seekVideo(10);
        ShadowLooper.idleMainLooper();
        // The volume reads back as 0.5 from the player's status.
        assertEquals(0.5, sdk().video.getStatus().getDouble("volume"), 0);
        // Seconds: the playheads go on from 10 s (the seek is applied on the player's thread).
        long elapsed = 0;
        // Waits up to 5 s for a playhead at or past 10000 ms; each await starts after the events
        // already seen.
        for (long end = System.currentTimeMillis() + 5000; elapsed < 10000 && System.currentTimeMillis() < end; ) {
            int next = context.getSentToJS().size();
            elapsed = new JSONObject(await("VIDEO_PLAYHEAD", next)).getLong("elapsed");
        }
        // The playhead must land within one second past the 10 s seek target.
        assertTrue("elapsed " + elapsed, elapsed >= 10000 && elapsed < 11000);
        String[] events = {"VIDEO_PAUSED", "VIDEO_RESUMED", "VIDEO_MUTED", "VIDEO_UNMUTED", "VIDEO_ENDED"};
        // Pause, resume, mute, unmute and stop, each awaited from the same from; each await looks
        // for its own event name, so earlier events do not satisfy it.
        for (int i = 0; i < 5; i++) {
            WelvaTroModule.class.getMethod(CONTROLS[i]).invoke(module);
            await(events[i], from);
        }
        // Closed, the SDK is gone: the controls do nothing again.
        module.closePlayer();
        // Lets the close finish on the main thread before the next count is taken.
        ShadowLooper.idleMainLooper();
        from = context.getSentToJS().size();
        module.muteVideo();
        module.pauseVideo();
        // One second of looper time, so any delayed work would surface.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(), sent(from));
        // closePlayer dropped the SDK.
        assertEquals(null, sdk());
    }

    @Test
    public void captionsShowAndHideAndScrubbingHoldsBackThePlayhead() throws Exception {
        host(Activity.class);
        load("vod-1", false, "https://ads.example/vod?impl=s");
        await("VIDEO_PLAYHEAD", 0);
        module.turnOnCaptions();
        ShadowLooper.idleMainLooper();
        // The caption view is shown and hidden through visibility, with INVISIBLE rather than GONE
        // for off.
        assertEquals(View.VISIBLE, sdk().ui.cc.getVisibility());
        module.turnOffCaptions();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, sdk().ui.cc.getVisibility());

        module.scrubberSlidingStart();
        ShadowLooper.idleMainLooper();
        int from = context.getSentToJS().size();
        // About one second of looper time and wall time pass while the scrubber is held.
        for (int i = 0; i < 100; i++, Thread.sleep(10)) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertTrue(sent(from).toString(), sent(from).stream().noneMatch(event -> event.contains(" VIDEO_PLAYHEAD ")));
        module.scrubberSlidingComplete();
        // Playheads resume once the slide ends.
        await("VIDEO_PLAYHEAD", from);
    }

    @Test
    public void fullscreenMovesThePlayerIntoTheTaggedViewAndBack() throws Exception {
        host(Activity.class);
        load("vod-1", false, "https://ads.example/vod?impl=s");
        await("VIDEO_START", 0);
        FrameLayout fullscreen = new FrameLayout(activity);
        fullscreen.setId(77);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fullscreen);
        ShadowLooper.idleMainLooper();
        // The player UI is the view's first child.
        View playerUI = view.getChildAt(0);

        module.enterFullScreen(77);
        ShadowLooper.idleMainLooper();
        // The same UI object is moved to the new parent, not rebuilt.
        assertSame(fullscreen, playerUI.getParent());
        ViewGroup.LayoutParams surface = ((JalvilixPlayerUI) playerUI).player.getChildAt(0).getLayoutParams();
        assertEquals(fullscreen.getMeasuredWidth(), surface.width);
        // The height is the width times 0.5625 (9/16): a 320 px width gives 180.
        assertEquals(Math.round(fullscreen.getMeasuredWidth() * 0.5625), surface.height);

        int from = context.getSentToJS().size();
        module.exitFullscreen();
        ShadowLooper.idleMainLooper();
        assertSame(view, playerUI.getParent());
        // Leaving fullscreen requests portrait and reports it to JS as a rotation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("{\"orientation\":\"portrait\"}", await("VIDEO_ROTATED", from));
    }
}
