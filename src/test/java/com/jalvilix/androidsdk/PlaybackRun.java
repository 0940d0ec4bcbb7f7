package com.jalvilix.androidsdk;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.PlaybackManager;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * The SDK on a Robolectric activity, playing streams that LocalServer serves from a temp folder
 * (tiny fixtures written here: caption-only streams, which ExoPlayer decodes itself). It keeps the
 * app's data and video events and the SDK's internal events in order; await idles the main looper,
 * moving the clock on, while loads and the player's ticks run on their threads.
 */
public class PlaybackRun implements AutoCloseable {
    /**
     * One cue across the first 30 s, the length the MP4 and DASH fixtures declare too.
     */
    public static final String VTT = "WEBVTT\n\n00:00.000 --> 00:30.000\nHello captions\n";

    /** One event the app got: its name and bundle. */
    public static final class Event {
        public final Enum<?> name;
        public final Bundle bundle;

        Event(Enum<?> name, Bundle bundle) {
            this.name = name;
            this.bundle = bundle;
        }

        @Override public String toString() { return name + " " + bundle; }
    }

    /** The device's video surface: Robolectric's SurfaceView holder has none; this one has one. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * One Surface per shadow, returned by every getSurface call, so the player always sees the
         * same one.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override public Surface getSurface() { return surface; }
        };

        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }

    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final File dir;
    public final LocalServer server;
    public final Activity activity;
    public final JalvilixSDK sdk;
    public final JalvilixPlayerUI ui;
    public boolean print = false;

    public PlaybackRun() throws IOException {
        dir = Files.createTempDirectory("jalvilix").toFile();
        server = new LocalServer(dir);
        // Set before the SDK is created, so its log uploads go to the local server.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        String url = server.url();
        write("en.vtt", VTT);
        write("es.vtt", VTT.replace("Hello", "Hola"));
        String captions = "<AdaptationSet mimeType=\"text/vtt\" lang=\"en\"><Representation id=\"en\" bandwidth=\"256\"><BaseURL>"
                + url + "en.vtt</BaseURL></Representation></AdaptationSet><AdaptationSet mimeType=\"text/vtt\" lang=\"es\">"
                + "<Representation id=\"es\" bandwidth=\"256\"><BaseURL>" + url + "es.vtt</BaseURL></Representation></AdaptationSet>";
        // Two periods: the second one's EventStream says an ad plays ("type=ad", Base64).
        write("dash/stream.mpd", "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT30S\" minBufferTime=\"PT1S\" jalvilixCdnProvider=\"dash-cdn\""
                + " profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\"><Period id=\"p0\" start=\"PT0S\" duration=\"PT1S\">"
                + captions + "</Period><Period id=\"p1\" start=\"PT1S\"><EventStream schemeIdUri=\"urn:jalvilix:ms2:20160719\">"
                + "<Event presentationTime=\"0\" id=\"1\">dHlwZT1hZA==</Event></EventStream>" + captions + "</Period></MPD>\n");
        // The variant URL carries anvsid=hls-session, the session id the HLS tests expect.
        write("hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\n" + url + "hls/media.m3u8?anvsid=hls-session\n");
        write("hls/media.m3u8", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:30\n#JALVILIX-CDN-PROVIDER: hls-cdn\n"
                + "#JALVILIX-SESSION-ID: hls-session\n#EXTINF:30.0,\n" + url + "en.vtt\n#EXT-X-ENDLIST\n");
        // Written as raw bytes; write would send them through a UTF-8 string.
        Files.write(new File(dir, "video.mp4").toPath(), mp4("Hello mp4"));
        write("api/video/mcp-1", "{\"mcp_id\": \"mcp-1\", \"def_title\": \"Tiny\", \"program_name\": \"Tests\", \"duration\": \"30\","
                + " \"ts_airdate\": \"0\", \"upload_id\": \"u-1\", \"video_type\": \"1\", \"urls\": [{\"url\": \"" + url
                + "video.mp4\", \"format\": \"mp4\"}, {\"url\": \"" + url + "dash/stream.mpd?anvsid=dash-session\", \"format\": \"dash\"}]}");
        write("api/video/mcp-live", "{\"mcp_id\": \"mcp-live\", \"video_type\": \"2\", \"live_window\": {\"type\": \"dvr\", \"window\": 3600},"
                + " \"urls\": [{\"url\": \"" + url + "hls/master.m3u8?i=live-session\", \"format\": \"m3u8\"}]}");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, "app-key", "sec-key", null, url + "api");
        // Data and video events go into the same ordered list as the internal ones added below.
        sdk = JalvilixSDK.getInstance(activity, (event, message, b) -> add(event, b), (event, b) -> add(event, b));
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
        try {
            ((PlaybackManager) field(sdk, "manager")).eventListeners.add((event, b) -> add(event, b));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-sample MP4 whose only track is a tx3g caption. */
    static byte[] mp4(String caption) {
        byte[] text = caption.getBytes(StandardCharsets.UTF_8);
        // A tx3g sample is a 16-bit length, then the UTF-8 text. "Hello mp4" gives 2 + 9 = 11
        // bytes.
        byte[] sample = ByteBuffer.allocate(2 + text.length).putShort((short) text.length).put(text).array();
        // 20 bytes: an 8-byte header, the major brand, minor version 0, one compatible brand.
        byte[] ftyp = box("ftyp", "isom", 0, "isom");
        byte[] moov = null;
        // stco needs the sample's file offset, which depends on moov's length. Pass one builds
        // moov with offset 0 to learn that length; only the offset's value changes, so pass two's
        // moov is just as long.
        for (int pass = 0; pass < 2; pass++) {
            // The sample starts after ftyp, moov and mdat's 8-byte header.
            int offset = pass == 0 ? 0 : ftyp.length + moov.length + 8;
            // stts gives one sample lasting 30000 ticks; stsz's 0 sample size means per-sample
            // sizes follow, here one.
            byte[] stbl = box("stbl", box("stsd", 0, 1, box("tx3g", new byte[]{0, 0, 0, 0, 0, 0, 0, 1})),
                    box("stts", 0, 1, 1, 30000), box("stsc", 0, 1, 1, 1, 1), box("stsz", 0, 0, 1, sample.length), box("stco", 0, 1, offset));
            // Timescale 1000 with duration 30000 makes 30 s; the hdlr type "sbtl" marks the track
            // as subtitles.
            moov = box("moov", box("mvhd", 0, 0, 0, 1000, 30000), box("trak", box("tkhd", 0, 0, 0, 1, 0, 30000, new byte[60]),
                    box("mdia", box("mdhd", 0, 0, 0, 1000, 30000, 0x55c40000), box("hdlr", 0, 0, "sbtl", 0, 0, 0, new byte[1]), box("minf", stbl))));
        }
        return concat(ftyp, moov, box("mdat", sample));
    }

    /**
     * Size (4 bytes, big-endian, counting itself), then type, then the parts. box("mdat", 11-byte
     * sample) is 4 + 4 + 11 = 19 bytes.
     */
    private static byte[] box(String type, Object... parts) {
        byte[][] bytes = new byte[parts.length + 1][];
        for (int i = 0; i < parts.length; i++) {
            Object p = parts[i];
            // byte[] goes in as it is, a String as Latin-1, an Integer as 4 big-endian bytes; any
            // other type throws ClassCastException.
            bytes[i + 1] = p instanceof byte[] ? (byte[]) p : p instanceof String ? ((String) p).getBytes(StandardCharsets.ISO_8859_1)
                    : ByteBuffer.allocate(4).putInt((Integer) p).array();
        }
        // Slot 0 was left free so the type comes before the parts.
        bytes[0] = type.getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = concat(bytes);
        return concat(ByteBuffer.allocate(4).putInt(4 + body.length).array(), body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private boolean add(Enum<?> name, Bundle b) {
        Event event = new Event(name, b);
        events.add(event);
        if (print) System.out.println(event);
        // Every listener returns false, whatever kind of event it got.
        return false;
    }

    public void write(String path, String text) throws IOException {
        File file = new File(dir, path);
        // Creates subfolders such as dash/, hls/ and api/video/; the parent is never null, as the
        // file lies under dir.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the first event of that name from the from'th on; the clock moves 10 ms a step when it runs. */
    public Event await(Enum<?> name, int from, boolean clockRuns, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (int i = from; i < events.size(); i++) {
                if (events.get(i).name == name) return events.get(i);
            }
            // The deadline is checked after a scan, so the last idle is always followed by one
            // more scan. A timeout of 0 still scans at least once.
            if (System.currentTimeMillis() > end) return null;
            if (clockRuns) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); else ShadowLooper.idleMainLooper();
            // Real time as well, so the load and player threads make progress between steps.
            Thread.sleep(10);
        }
    }

    /** The next event of that name (from now on), with the clock running. */
    public Event next(Enum<?> name) throws InterruptedException {
        // Up to 20 s of real time.
        return await(name, events.size(), true, 20000);
    }

    /** Loads a URL or MCP id as the app does and waits for the event "until" of that load. */
    public Bundle load(String id, VideoType type, Enum<?> until) throws InterruptedException {
        int from = events.size();
        sdk.video.load(id, type);
        Event event = await(until, from, true, 20000);
        // Requires a VIDEO_LOAD_STARTED of this same load too; timeout 0 makes this a look at what
        // has come in, not a wait.
        if (event == null || await(DataEvent.VIDEO_LOAD_STARTED, from, false, 0) == null) {
            throw new AssertionError("no " + until + " after loading " + id + ": " + events.subList(from, events.size()));
        }
        return event.bundle;
    }

    /** Does what the app does (on the main thread: a false result fails) and waits for the event it publishes. */
    public Bundle expect(Enum<?> name, Callable<?> action) throws Exception {
        int from = events.size();
        // Only Boolean.FALSE fails; null or any other result passes.
        if (Boolean.FALSE.equals(action.call())) throw new AssertionError(name + ": the call failed");
        Event event = await(name, from, true, 20000);
        if (event == null) throw new AssertionError("no " + name + " in " + events.subList(from, events.size()));
        return event.bundle;
    }

    /** Calls the SDK off the main thread, as the app's controls do, while the main looper runs. */
    public <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // The call runs on its own thread while this one keeps the main looper turning, so a call
        // that waits on the main thread can't deadlock.
        new Thread(task).start();
        while (!task.isDone()) idle(20, true);
        // Rethrows the call's exception, wrapped in ExecutionException.
        return task.get();
    }

    /** Runs the main looper (and the clock, when it runs) for about ms of real time. */
    public void idle(long ms, boolean clockRuns) throws InterruptedException {
        await(null, Integer.MAX_VALUE, clockRuns, ms);
    }

    /** A private field of the SDK's objects (the player's StreamInfo, the session's player). */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Walks up the superclasses; the first class that declares the name wins.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException next) { }
        }
        throw new NoSuchFieldException(name);
    }

    @Override
    public void close() {
        sdk.close();
        server.close();
    }
}
