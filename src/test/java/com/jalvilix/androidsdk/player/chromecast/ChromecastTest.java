/*
 * Runs the SDK's Chromecast support under Robolectric against a scripted cast device installed
 * into the activity, which records what the sender sends and lets a test push receiver messages
 * in. setUp points log uploads and the config at a LocalServer, builds the SDK with callbacks that
 * record every event name and bundle in two parallel lists, and initialises the player inside a
 * JalvilixPlayerUI. The tests then start a session and check the outgoing custom messages, the
 * events made from receiver messages, the MediaInfo and custom data the cast player loads, resume
 * positions, VAST ads and caption tracks. Cast work that completes later is waited for with await,
 * which keeps running the main looper.
 */
package com.jalvilix.androidsdk.player.chromecast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import castdevice.CastDeviceStandIn;
import localserver.LocalServer;

/**
 * The SDK's Chromecast part on the Cast device stand-in (stubs/java/castdevice): the session starts,
 * the app's messages go out on the SDK's namespace, the receiver's messages come back as events,
 * and the cast player loads the playable on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    /**
     * Copy-on-write lists let the test iterate while events keep arriving; add appends to both
     * lists together, so one index pairs a name with its bundle.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<Bundle> bundles = new CopyOnWriteArrayList<>();
    LocalServer server;
    Activity activity;
    CastDeviceStandIn.Sessions sessions;
    JalvilixSDK sdk;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(Files.createTempDirectory("cast").toFile());
        // Log uploads go to the local server's logs path.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // sessions.start() and sessions.end() then drive connection and disconnection in the
        // tests.
        sessions = CastDeviceStandIn.install(activity);
        JalvilixConfig.createNew(activity, "app-key", "sec-key", null, server.url());
        // Both callbacks record into the same lists; the three-argument one drops its middle
        // argument.
        sdk = JalvilixSDK.getInstance(activity, (e, m, b) -> add(e, b), this::add);
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk.video.initPlayer(activity, ui);
        // Lets the work that initPlayer posted to the main looper finish before a test begins.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        sdk.close();
        CastDeviceStandIn.uninstall();
        server.close();
    }

    /**
     * Always returns true and keeps only the enum's name, so same-named constants of different
     * enums look alike.
     */
    boolean add(Enum<?> event, Bundle b) {
        events.add(event.name());
        bundles.add(b);
        return true;
    }

    void clear() {
        events.clear();
        bundles.clear();
    }

    Bundle last(String event) {
        // Searches from the end, so the bundle of the most recent matching event is returned.
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).equals(event)) return bundles.get(i);
        throw new AssertionError("no " + event + " in " + events);
    }

    /**
     * Polls for up to 10 seconds, running main-looper tasks every 10 ms; the final assertion
     * evaluates the condition again, so a timeout fails the test.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void customMessagesReachTheReceiverNamespace() throws Exception {
        // With no session yet, sending returns false.
        assertFalse("no session yet", sdk.chromecast.sendCustomMessage("early"));
        CastDeviceStandIn.Session device = sessions.start();
        assertTrue(events.contains("CHROMECAST_CONNECTED"));
        assertTrue(sdk.chromecast.sendCustomMessage("{\"hello\":1}"));
        // setCustomData sends the object as a string inside a CUSTOM_DATA message, with its quotes
        // escaped, as the second sent entry shows.
        assertTrue(sdk.chromecast.setCustomData(new JSONObject("{\"team\":\"red\"}")));
        // Runs the main looper so both sends have happened before device.sent is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(CastDeviceStandIn.NAMESPACE + " {\"hello\":1}",
                CastDeviceStandIn.NAMESPACE + " {\"type\":\"CUSTOM_DATA\",\"content\":\"{\\\"team\\\":\\\"red\\\"}\"}"), device.sent);

        // Ending the session produces CHROMECAST_DISCONNECTED.
        sessions.end();
        assertTrue(events.contains("CHROMECAST_DISCONNECTED"));
    }

    @Test
    public void receiverMessagesBecomeSdkEvents() throws Exception {
        CastDeviceStandIn.Session device = sessions.start();
        clear();
        // VERIFICATION_STATUS with true and a token establishes the device session and passes the
        // token in the bundle.
        device.receive("{\"name\":\"VERIFICATION_STATUS\",\"args\":[true,\"tok-1\"]}");
        assertEquals(Arrays.asList("CHROMECAST_DEVICE_SESSION_ESTABLISHED"), events);
        assertEquals("tok-1", last("CHROMECAST_DEVICE_SESSION_ESTABLISHED").getString("token"));

        // The fourth argument of PROGRAM_CHANGED is the event object; its event_id and source are
        // copied to top-level eventid and source, and the whole object stays under event.
        device.receive("{\"name\":\"PROGRAM_CHANGED\",\"args\":[0,1,2,{\"event_id\":\"ev-9\",\"source\":\"wx\"}]}");
        JSONObject meta = new JSONObject(last("NEW_PROGRAM_METADATA").getString("metaDataString"));
        assertEquals("ev-9", meta.getString("eventid"));
        assertEquals("wx", meta.getString("source"));
        assertEquals("ev-9", meta.getJSONObject("event").getString("event_id"));

        // Every other message is the app's custom data too; an unverified device disconnects.
        clear();
        device.receive("{\"score\":3}");
        device.receive("not json");
        device.receive("{\"name\":\"VERIFICATION_STATUS\",\"args\":[false]}");
        // The plain object and the unparsable text each arrive as custom data; the false status
        // first disconnects and is then reported as custom data too.
        assertEquals(Arrays.asList("CHROMECAST_CUSTOM_DATA_RECEIVED", "CHROMECAST_CUSTOM_DATA_RECEIVED",
                "CHROMECAST_DISCONNECTED", "CHROMECAST_CUSTOM_DATA_RECEIVED"), events);
        // Text that is not JSON is passed on unchanged as castdata.
        assertEquals("not json", bundles.get(1).getString("castdata"));

        // Internal CHROMECAST_* events reach the cast player: the video finished on the device.
        clear();
        device.receive("{\"name\":\"MEDIA_FINISHED\"}");
        // MEDIA_FINISHED ends the video without a stop; the true default to getBoolean shows that
        // isStopped is present and false.
        assertEquals(Arrays.asList("VIDEO_ENDED", "CHROMECAST_CUSTOM_DATA_RECEIVED"), events);
        assertFalse(bundles.get(0).getBoolean("isStopped", true));
    }

    @Test
    public void castPlayerLoadsThePlayableAndFollowsTheReceiver() throws Exception {
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        // customData reaches the device as a JSON string, and chromecastUserData's keys are merged
        // into the top level of the load's custom data.
        options.customData = new JSONObject("{\"user\":\"u1\"}");
        options.chromecastUserData = new JSONObject("{\"team\":\"red\"}");
        assertTrue(sdk.video.load(server.url() + "news.m3u8", JalvilixGlobals.VideoType.VIDEO_TYPE_URL, options));
        assertFalse(sdk.video.getStatus().getBoolean("isCasting"));
        // A session starts while the video plays here: the video moves to the device.
        CastDeviceStandIn.Session device = sessions.start();
        // The move to the device completes later, so the test waits until the device has received
        // a load.
        await(() -> !device.media.loads.isEmpty());
        assertTrue(sdk.video.getStatus().getBoolean("isCasting"));

        MediaInfo info = device.media.loads.get(0);
        // The .m3u8 URL loads with the HLS content type as a buffered stream.
        assertEquals("application/x-mpegURL", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
        JSONObject data = info.getCustomData();
        assertEquals(JalvilixConfig.getInstance().anvack, data.getString("anvack"));
        assertEquals("red", data.getString("team"));
        assertEquals("{\"user\":\"u1\"}", data.getString("customData"));
        // seekTo carries the local playback position, which is 0 here.
        assertEquals(0, data.getInt("seekTo"));
        // With no caption language chosen, an empty string is sent.
        assertEquals("", data.getString("senderCaptionLanguageCode"));
        // The receiver gets the same Conviva session id as the sender's ComscoreMapper.
        assertEquals(ComscoreMapper.getInstance().sessionId, data.getJSONObject("convivaInfo").getString("X-AKTA-CONVIVA-SESSION-ID"));
        assertTrue(device.media.loadOptions.get(0).getAutoplay());

        // The receiver's ad messages.
        device.receive("{\"name\":\"AD_MARKS\",\"args\":[[0,600.5,-1]]}");
        // The array in AD_MARKS's first argument is passed on unchanged as adlist.
        assertArrayEquals(new double[]{0, 600.5, -1}, last("STREAMINFO_ADPOD_LIST").getDoubleArray("adlist"), 0);
        device.receive("{\"name\":\"AD_BREAK_STARTED\",\"args\":[{\"id\":\"b1\",\"position\":0,\"duration\":30,\"breakClipIds\":[\"c1\",\"c2\"]}]}");
        Bundle pod = last("STREAMINFO_ADPOD_STARTED");
        // Position 0 names the break a preroll, and its two breakClipIds make numOfAds 2.
        assertEquals("preroll", pod.getString("type"));
        assertEquals(2, pod.getInt("numOfAds"));
        device.receive("{\"name\":\"AD_STARTED\",\"args\":[{\"id\":\"c1\",\"title\":\"Spot\",\"duration\":15,\"whenSkippable\":5}]}");
        assertEquals("Spot", last("STREAMINFO_AD_STARTED").getString("adTitle"));
        // whenSkippable 5 becomes skipOffset.
        assertEquals(5, last("STREAMINFO_AD_STARTED").getInt("skipOffset"));
        // An AD_STARTED whose argument is not an object still starts an ad, with adId "NA".
        device.receive("{\"name\":\"AD_STARTED\",\"args\":[7]}");
        assertEquals("NA", last("STREAMINFO_AD_STARTED").getString("adId"));
        device.receive("{\"name\":\"AD_BREAK_COMPLETED\",\"args\":[{\"id\":\"b1\",\"position\":0}]}");
        // Completing the break reports content starting again.
        assertTrue(events.contains("STREAMINFO_CONTENT_STARTED"));

        // Captions: listed and chosen from the media status.
        device.media.info = new MediaInfo.Builder("x").setMediaTracks(Arrays.asList(
                new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
                new MediaTrack.Builder(2, MediaTrack.TYPE_AUDIO).setLanguage("fr").build(),
                new MediaTrack.Builder(3, MediaTrack.TYPE_TEXT).setLanguage("es").build())).build();
        device.media.status = new MediaStatus(new JSONObject("{\"mediaSessionId\":1,\"playerState\":\"PLAYING\",\"activeTrackIds\":[1]}"));
        device.receive("{\"name\":\"METADATA_LOADED\"}");
        ShadowLooper.idleMainLooper();
        // Only text tracks are listed, keyed by track id; the French audio track 2 is left out.
        assertEquals("{1=en, 3=es}", last("VIDEO_WVTT_CC_AVAILABLE").getSerializable("ccListMap").toString());
        assertArrayEquals(new String[]{"en", "es"}, sdk.video.getCaptionsLanguageList());
        // Active track 1 makes en the current caption language.
        assertEquals("en", sdk.video.getStatus().getString("captionLanguage"));
        // ES matches es regardless of case and selects track 3, the unknown de selects track 1,
        // and null sends a tracks command with no ids, in that order.
        sdk.video.setCaptionsLanguage("ES");
        sdk.video.setCaptionsLanguage("de");
        sdk.video.setCaptionsLanguage(null);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("tracks 3", "tracks 1", "tracks"), device.media.commands);
    }

    @Test
    public void castPlayerResumesVodAndCarriesVast() throws Exception {
        CastDeviceStandIn.Session device = sessions.start();
        // A second ChromecastPlayer on the same session, driven directly instead of through
        // sdk.video.
        ChromecastPlayer player = new ChromecastPlayer(activity);
        Playable vod = Playable.createNew(server.url() + "show.m3u8", "m3u8", true, JalvilixPlaybackOptions.getInstance());
        player.prepare(vod);
        ShadowLooper.idleMainLooper();
        device.media.status = new MediaStatus(new JSONObject("{\"mediaSessionId\":1,\"playerState\":\"PLAYING\"}"));
        // The device reports 42 s of 90 s, and the player passes the position on as
        // VIDEO_PLAYHEAD.
        device.media.progress(42000, 90000);
        assertEquals(42000, last("VIDEO_PLAYHEAD").getLong("position"));
        player.stop(true);
        player.prepare(vod);
        ShadowLooper.idleMainLooper();
        // After stop(true) and a second prepare of the same playable, the load resumes at 42000
        // ms, both in custom data and as the load option's play position.
        assertEquals(42000, device.media.loads.get(1).getCustomData().getInt("seekTo"));
        assertEquals(42000, device.media.loadOptions.get(1).getPlayPosition());
        // The stop was sent to the device as its first command.
        assertEquals("stop", device.media.commands.get(0));

        Playable ad = Playable.createNewUsingVast(new JSONObject("{\"ad_id\":\"a1\",\"duration\":15,\"tracking\":[],"
                + "\"skip\":{\"skipOffsetSec\":5000},\"media\":[{\"type\":\"video/mp4\",\"url\":\"http://127.0.0.1/ad.mp4\",\"width\":640,\"height\":360}]}"), true);
        player.prepare(ad);
        ShadowLooper.idleMainLooper();
        JSONObject data = device.media.loads.get(2).getCustomData();
        // The ad's media URL begins the load's url; anything after it is left unchecked.
        assertTrue(data.getString("url").startsWith("http://127.0.0.1/ad.mp4"));
        // skipOffsetSec 5000 in the VAST JSON reaches the device as 5, a division by 1000.
        assertEquals(5, data.getJSONObject("vastJson").getInt("skipOffsetSec"));
        assertEquals("a1", data.getJSONObject("vastJson").getString("ad_id"));
    }

    @Test
    public void castPlayerAnswersOnTheMainThreadWithTheChosenCaptionsAndMp4Type() throws Exception {
        CastDeviceStandIn.Session device = sessions.start();
        // A .mp4 URL loads as video/mp4.
        assertTrue(sdk.video.load(server.url() + "clip.mp4", JalvilixGlobals.VideoType.VIDEO_TYPE_URL));
        await(() -> !device.media.loads.isEmpty());
        assertEquals("video/mp4", device.media.loads.get(0).getContentType());

        // The app's UI asks for the status on the main thread: the receiver's position and duration.
        device.media.progress(42000, 90000);
        // getStatus on the main thread returns the position and duration that the receiver
        // reported.
        JSONObject status = sdk.video.getStatus();
        assertEquals(status.toString(), 42000, status.getLong("position"));
        assertEquals(status.toString(), 90000, status.getLong("duration"));

        // The viewer picked the second text track.
        device.media.info = new MediaInfo.Builder("x").setMediaTracks(Arrays.asList(
                new MediaTrack.Builder(1, MediaTrack.TYPE_TEXT).setLanguage("en").build(),
                new MediaTrack.Builder(3, MediaTrack.TYPE_TEXT).setLanguage("es").build())).build();
        device.media.status = new MediaStatus(new JSONObject("{\"mediaSessionId\":1,\"playerState\":\"PLAYING\",\"activeTrackIds\":[3]}"));
        // The status follows the active track id 3 at the time of the call, without any
        // METADATA_LOADED message.
        assertEquals("es", sdk.video.getStatus().getString("captionLanguage"));
    }
}
