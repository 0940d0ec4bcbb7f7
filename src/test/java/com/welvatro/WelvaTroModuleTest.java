package com.welvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.playback.JalvilixVideoApi;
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
import org.robolectric.shadows.ShadowLooper;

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
    File dir;
    LocalServer server;
    Activity activity;
    ReactApplicationContext context;
    WelvaTroModule module;
    WelvaTro view;

    /** The news app's activity, with its package name. */
    public static class NewsActivity extends Activity {
        @Override public String getPackageName() { return "com.nexstar.newsnation"; }
    }

    @Before
    public void serve() throws Exception {
        dir = Files.createTempDirectory("welvatro").toFile();
        server = new LocalServer(dir);
        String url = server.url();
        System.setProperty("jalvilix.logUploadUrl", url + "logs");
        System.setProperty("welvatro.accessUrl", url + "access");
        System.setProperty("welvatro.dealCodeUrl", url + "dealcodes");
        write("captions.vtt", "WEBVTT\n\n00:00.000 --> 00:30.000\nGood evening\n");
        String media = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#EXTINF:30.0,\n" + url + "captions.vtt\n";
        write("vod.m3u8", media + "#EXT-X-ENDLIST\n");
        write("live.m3u8", media);
        for (String type : new String[]{"live", "vod"}) {
            write("access/video/" + type + "-1", "{\"mcp_id\":\"" + type + "-1\",\"video_type\":\"" + (type.equals("live") ? 2 : 1)
                    + "\",\"def_title\":\"Evening news\",\"ts_airdate\":\"1700000000\",\"program_name\":\"Newscast\",\"duration\":\"30\","
                    + "\"upload_id\":\"u1\",\"recommendations\":[{\"mcpid\":\"vod-2\",\"title\":\"Next story\",\"image\":\"" + url + "next.png\"}],"
                    + "\"published_urls\":[{\"embed_url\":\"" + url + type + ".m3u8\",\"format\":\"m3u8\"}]}");
        }
        write("dealcodes", "{\"codes\":[\"d12\"]}");
        // The news app is installed, as on its users' devices.
        PackageInfo news = new PackageInfo();
        news.packageName = "com.nexstar.newsnation";
        news.versionName = "5.1";
        news.applicationInfo = new ApplicationInfo();
        news.applicationInfo.packageName = news.packageName;
        news.applicationInfo.nonLocalizedLabel = "News";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(news);
    }

    @After
    public void stop() throws Exception {
        if (view != null) view.closePlayer();
        // Each run is a new app process: no player is left over.
        Field instance = WelvaTro.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.close();
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(owner); } catch (NoSuchFieldException next) { }
        }
        throw new NoSuchFieldException(name);
    }

    void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /** The host on an activity of that class: the package's module started, the view mounted with its keys. */
    void host(Class<? extends Activity> activityClass) {
        activity = Robolectric.buildActivity(activityClass).setup().get();
        context = new ReactApplicationContext(activity);
        context.onHostResume(activity);
        module = (WelvaTroModule) new WelvaTroPackage().createNativeModules(context).get(0);
        module.start();
        ShadowLooper.idleMainLooper();
        WelvaTroViewManager manager = (WelvaTroViewManager) new WelvaTroPackage().createViewManagers(context).get(0);
        view = manager.createView(31, new ThemedReactContext(context, activity));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        manager.updateProperties(view, Map.of("appKey", "app-key", "secKey", "sec-key"));
    }

    void load(String id, boolean live) {
        module.loadVideo(id, live, true, false, "post-1", "https://ads.example/vast?impl=s&sz=xml_vast4", "news", "asset-1", "per-1",
                "station.example", "0", "KHON", "ppid-1", "Evening news", "/ads/unit", "article", "https://news.example/post-1", false, "nielsen-1");
    }

    /** The events sent to JS since the from'th, as "TYPE NAME bundle". */
    List<String> sent(int from) {
        List<String> events = new ArrayList<>();
        for (List<Object> call : context.getSentToJS().subList(from, context.getSentToJS().size())) {
            Map<?, ?> map = ((com.facebook.react.bridge.ReadableMap) call.get(2)).toHashMap();
            events.add(call.get(1) + " " + map.get("event") + " " + map.get("bundle"));
        }
        return events;
    }

    /** Runs the main looper until JS got an event of that name since the from'th; its bundle. */
    String await(String name, int from) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (String event : sent(from)) if (event.split(" ")[1].equals(name)) return event.substring(event.indexOf(name) + name.length() + 1);
        }
        throw new AssertionError("no " + name + " in " + sent(from));
    }

    @Test
    public void newsAppLoadsLiveAndVodWithTheViewsKeys() throws Exception {
        host(NewsActivity.class);
        assertTrue(view.getChildAt(0) instanceof JalvilixPlayerUI);
        load("live-1", true);
        JSONObject loaded = new JSONObject(await("LOAD_SUCCESS", 0));
        assertEquals("app-key", JalvilixConfig.getInstance().anvack);
        assertEquals("Evening news", loaded.getString("def_title"));
        assertEquals("Newscast", loaded.getString("program_title"));
        assertEquals("vod-2", loaded.getJSONObject("next_video").getString("mcpid"));
        assertEquals("live-1", new JSONObject(loaded.getString("raw_bundle")).getString("mcp_id"));

        // VOD: both deal-code answers go into the VMAP ad tag before the video loads.
        int from = context.getSentToJS().size();
        load("vod-1", false);
        loaded = new JSONObject(await("LOAD_SUCCESS", from));
        assertEquals("vod-1", new JSONObject(loaded.getString("raw_bundle")).getString("mcp_id"));
        String adTag = JalvilixConfig.getInstance().dfp.toJson().getJSONObject("clientSide").getString("adTagUrl");
        assertTrue(adTag, adTag.startsWith("https://ads.example/vast?ad_rule=1&impl=s&sz=vmap%26ged%3D"));
        assertTrue(adTag, adTag.contains("d_code%3D12%2C12%26per_cid%3Dper-1%26page_type%3Darticle%26"));
        assertSame(view.getChildAt(0), view.getAnvSDK$security_native().ui);
    }

    @Test
    public void controlsReachTheSdkAndDoNothingWithoutAVideo() throws Exception {
        host(NewsActivity.class);
        String[] controls = {"pauseVideo", "resumeVideo", "stopVideo", "muteVideo", "unmuteVideo", "closePlayer"};
        for (String control : controls) WelvaTroModule.class.getMethod(control).invoke(module);
        module.seekVideo(10);
        module.setVolume(0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), sent(0));

        load("vod-1", false);
        await("LOAD_SUCCESS", 0);
        JalvilixVideoApi video = view.getAnvSDK$security_native().video;
        // The session makes its player on its own thread (a rate of -1 means none yet).
        for (long end = System.currentTimeMillis() + 20000; video.getStatus().optDouble("playbackRate") < 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        module.setVolume(0.5f);
        module.seekVideo(10);
        ShadowLooper.idleMainLooper();
        assertEquals(0.5, video.getStatus().getDouble("volume"), 0);
        // Seconds: the player seeks to 10 s, or keeps it until it is ready.
        long position = video.getStatus().getLong("position");
        assertEquals(10000L, position > 0 ? position : field(field(video.getVideoSession(), "player"), "pendingSeekMs"));
        int from = context.getSentToJS().size();
        module.muteVideo();
        assertEquals("", await("VIDEO_MUTED", from));
        module.unmuteVideo();
        assertEquals("", await("VIDEO_UNMUTED", from));
        // Closed, the SDK hands on no more events, and the controls do nothing again.
        module.closePlayer();
        module.muteVideo();
        ShadowLooper.idleMainLooper();
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
        assertEquals(List.of("VIDEO_EVENT VIDEO_MUTED ", "VIDEO_EVENT VIDEO_UNMUTED "), sent(from));
    }

    @Test
    public void scrubbingHoldsBackThePlayhead() throws Exception {
        host(NewsActivity.class);
        load("live-1", true);
        await("LOAD_SUCCESS", 0);
        Bundle playhead = new Bundle();
        playhead.putLong("duration", 30000);
        playhead.putLong("ts", 1000);
        int from = context.getSentToJS().size();
        module.scrubberSlidingStart();
        ShadowLooper.idleMainLooper();
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, playhead);
        assertTrue(sent(from).toString(), sent(from).stream().noneMatch(e -> e.contains("VIDEO_PLAYHEAD")));
        module.scrubberSlidingComplete();
        ShadowLooper.idleMainLooper();
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, playhead);
        assertEquals("{\"total\":30000,\"elapsed\":1000,\"captionText\":\"\"}", await("VIDEO_PLAYHEAD", from));
    }

    @Test
    public void fullscreenMovesThePlayerIntoTheTaggedViewAndBack() throws Exception {
        host(NewsActivity.class);
        load("vod-1", false);
        await("LOAD_SUCCESS", 0);
        FrameLayout fullscreen = new FrameLayout(activity);
        fullscreen.setId(77);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(fullscreen);
        ShadowLooper.idleMainLooper();
        View playerUI = view.getChildAt(0);
        int from = context.getSentToJS().size();

        module.enterFullScreen(77);
        ShadowLooper.idleMainLooper();
        assertSame(fullscreen, playerUI.getParent());
        JalvilixPlayerUI.PlayerView player = ((JalvilixPlayerUI) playerUI).player;
        ViewGroup.LayoutParams surface = player.getChildAt(0).getLayoutParams();
        assertEquals(fullscreen.getMeasuredWidth(), surface.width);
        assertEquals(Math.round(fullscreen.getMeasuredWidth() * 0.5625), surface.height);

        module.exitFullscreen();
        ShadowLooper.idleMainLooper();
        assertSame(view, playerUI.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of("VIDEO_EVENT VIDEO_ROTATED {\"orientation\":\"portrait\"}"), sent(from));
    }
}
