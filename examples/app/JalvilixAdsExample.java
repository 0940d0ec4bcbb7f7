/*
 * Runs the SDK's ad code in one Robolectric JUnit test, and main maps that test's outcome to the
 * exit status. run() makes the AdsFixture that every step reads. It parses ad documents before the
 * SDK is started, then starts the SDK and plays a stitched stream, a SIMID creative and IMA
 * events, in that order. The fixture serves each document from its local server, gathers the
 * events the SDK publishes and records the paths requested of the server. printEvents empties both
 * after printing, so each printout covers only the step just run.
 */
package app;

import static com.jalvilix.androidsdk.AdsFixture.ima;

import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.jalvilix.androidsdk.AdsFixture;
import com.jalvilix.androidsdk.player.AdEventListenerImpl;
import com.jalvilix.androidsdk.player.JalvilixPlayer;
import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.player.SIMIDListener;
import com.jalvilix.androidsdk.player.SIMIDView;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.VastAdsParser;
import com.jalvilix.androidsdk.player.playlist.VmapAdsParser;
import com.jalvilix.androidsdk.player.stream.StreamController;
import com.jalvilix.androidsdk.util.VastAd;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The video SDK's ads, with the ad documents of AdsFixture served by the local server: VAST and
 * VMAP parsed into ad Playables; a stitched stream followed as its playhead moves; a SIMID creative
 * played on its bridge; IMA's ad events turned into the SDK's events. Prints what the SDK published
 * and the pings that reached the server.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvilixAdsExample {
    /**
     * Set only by run(), before any step; every helper below dereferences it, so none can run on
     * its own.
     */
    AdsFixture fixture;

    public static void main(String[] args) {
        // Exits with 0 only when JUnit reports the run() test as passed, and with 1 otherwise.
        System.exit(JUnitCore.runClasses(JalvilixAdsExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Prints the events so far whose names match, and the pings the server got; forgets both. */
    void printEvents(String pattern) throws Exception {
        Thread.sleep(300); // pings go out on their own thread
        // Only events whose names match the regex are printed, but the clear below drops the
        // unmatched ones too.
        for (AdsFixture.Event e : fixture.events(pattern)) System.out.println("  " + e);
        // Of the recorded requests, only tracking pings under /ping and paths containing m3u8 are
        // printed; ad documents fetched from the server are skipped but still cleared.
        for (String path : fixture.server.requested()) if (path.matches("/ping.*|.*m3u8.*")) System.out.println("  server got " + path);
        // Clearing the events and the requests means the next call shows only what happened after
        // this one.
        fixture.events.clear();
        fixture.server.requested().clear();
    }

    /**
     * A null list prints "null" and iterates an empty list, so parsers that return null can be
     * printed without a check.
     */
    static void print(String label, List<Playable> ads) {
        System.out.println(label + ": " + (ads == null ? "null" : ads.size() + " ads"));
        for (Playable ad : ads == null ? new ArrayList<Playable>() : ads) {
            // Each Playable must carry a VastAd, since its ad ID is read with no null check.
            VastAd vast = ad.getVast();
            System.out.println("  " + vast.getAdID() + " " + ad.getCurrentPlayURL() + " " + ad.getAdDuration() + " ms, trackers "
                    + vast.getTrackers() + ", fallback ads " + ad.fallbackAds.size());
        }
    }

    /**
     * Runs before fixture.startSdk, so the parsers work here without a started SDK.
     */
    void vastAndVmap() throws Exception {
        // The string that serve returns for each document is what the parsers below take as their
        // first argument.
        String vast = fixture.serve("vast.xml", AdsFixture.VAST);
        String vmap = fixture.serve("vmap.xml", AdsFixture.VMAP);
        String html = fixture.serve("page.xml", "<html/>");
        print("VastAdsParser.parseAds(VAST)", VastAdsParser.parseAds(vast, true, "http://127.0.0.1/video/123/x"));
        // The VAST parser is handed the VMAP document as well, to compare with VmapAdsParser's
        // result on the next line.
        print("VastAdsParser.parseAds(VMAP)", VastAdsParser.parseAds(vmap, true, "http://127.0.0.1/video/123/x"));
        print("VmapAdsParser.parseAds(VMAP)", VmapAdsParser.parseAds(vmap, true));
        // An HTML page is neither VAST nor VMAP; print copes if either parser answers null.
        print("VastAdsParser.parseAds(html)", VastAdsParser.parseAds(html, true, null));
        print("VmapAdsParser.parseAds(html)", VmapAdsParser.parseAds(html, true));
    }

    /** JalvilixPlayer loads the stream; its health tick moves the stream controller with the playhead, as here. */
    void stitchedStream() throws Exception {
        JalvilixPlayer player = new JalvilixPlayer(fixture.activity, new JalvilixSurfaceView(fixture.activity));
        System.out.println("stitched stream (VOD master JSON): load " + player.load(Playable.createNew(fixture.serve("master.mpd", AdsFixture.MASTER), "dash", true, null)));
        // The controller is taken out of the player by field name, so the playhead can be moved
        // here by hand.
        StreamController controller = (StreamController) AdsFixture.field(player, "streamController");
        // Four playheads, in stream seconds, stand for playback going from 0 to 20 s.
        for (double playhead : new double[]{0, 5, 10, 20}) controller.updatePlayhead(playhead);
        printEvents("video STREAMINFO.*|internal.*");
        System.out.println("seek to content 45 s, past the unwatched midroll; the playhead follows the player's seeks");
        // Seeking to content second 45 jumps over the midroll; the playheads that follow start at
        // 40 and move on from there.
        controller.seekSeconds(45);
        for (double playhead : new double[]{40, 50, 55, 70}) controller.updatePlayhead(playhead);
        printEvents("video STREAMINFO.*|internal.*");
        System.out.println("  content 45 s = stream " + player.convertToStreamTime(45) + " s; content duration " + controller.getContentDuration() + " s");

        // The media playlist is served before the master is loaded, so it is already there when
        // the player follows the master.
        fixture.serve("media.m3u8", AdsFixture.HLS_MEDIA);
        System.out.println("stitched stream (HLS, first variant missing): load " + player.load(Playable.createNew(fixture.serve("master.m3u8", AdsFixture.HLS_MASTER), "m3u8", true, null)));
        // Read again after the second load, so the code drives the controller that load left in
        // the player.
        controller = (StreamController) AdsFixture.field(player, "streamController");
        controller.updatePlayhead(12);
        printEvents("video STREAMINFO.*|video VIDEO_PLAYHEAD");
        System.out.println("  content 15 s = stream " + player.convertToStreamTime(15) + " s");
        // Closes the player once both streams are done.
        player.close(true);
    }

    /** The creative's page calls window.parent.postMessage(message). */
    void creative(SIMIDView view, long id, String type, String args) throws Exception {
        // Builds the creative's message with single-quoted keys and strings, carrying session s1,
        // this step's messageId, the message type and args.
        String message = "{'sessionId': 's1', 'messageId': " + id + ", 'type': '" + type + "', 'args': " + args + "}";
        System.out.println("  creative: " + message);
        AdsFixture.postFromCreative(view, message);
    }

    void simid() throws Exception {
        List<JSONObject> toCreative = new ArrayList<>();
        // evaluateJavascript is overridden so each script the player sends to the creative is
        // printed and parsed into toCreative rather than run. A script that AdsFixture.toCreative
        // cannot parse is dropped, so toCreative's indexes count only the messages it parsed.
        SIMIDView view = new SIMIDView(fixture.activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                System.out.println("    player: " + script);
                try {
                    toCreative.add(AdsFixture.toCreative(script));
                } catch (Exception ignored) {
                }
            }
        };
        // Dynamic proxy: every listener call is printed with its arguments; boolean methods get
        // true, all others null.
        view.listener = (SIMIDListener) Proxy.newProxyInstance(SIMIDListener.class.getClassLoader(), new Class<?>[]{SIMIDListener.class},
                (proxy, m, a) -> {
                    System.out.println("    listener: " + m.getName() + (a == null ? "()" : Arrays.toString(a)));
                    return m.getReturnType() == boolean.class ? true : null;
                });
        FrameLayout playerView = new FrameLayout(fixture.activity);
        playerView.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The parent is laid out at 640x360, the same size as the video rectangle that
        // requestResize gives later.
        playerView.layout(0, 0, 640, 360);
        // The SIMID view starts on the VastAd of the first ad that the VAST document yields.
        view.startAd(VastAdsParser.parseAds(fixture.serve("vast.xml", AdsFixture.VAST), true, null).get(0).getVast());
        // Runs the work posted to the main looper, so the creative's page load is recorded before
        // its URL is read.
        ShadowLooper.idleMainLooper();
        System.out.println("SIMID: creative loaded from " + Shadows.shadowOf(view).getLastLoadedUrl());
        creative(view, 1, "createSession", "{}");
        // Resolves the player's second message, toCreative index 1, and then the third, index 2,
        // in the order the player sent them.
        creative(view, 2, "resolve", "{'messageId': " + toCreative.get(1).getLong("messageId") + "}");
        creative(view, 3, "resolve", "{'messageId': " + toCreative.get(2).getLong("messageId") + "}");
        System.out.println("  view visible: " + (view.getVisibility() == View.VISIBLE));
        creative(view, 4, "SIMID:Creative:requestPause", "{}");
        creative(view, 5, "SIMID:Creative:requestPlay", "{}");
        creative(view, 6, "SIMID:Creative:requestChangeVolume", "{'volume': 0.5, 'muted': false}");
        // Asks for a 320x180 creative at x 320 inside the 640x360 video, which is the right half
        // of the top half; the next line prints the layout and position that follow.
        creative(view, 7, "SIMID:Creative:requestResize", "{'videoDimensions': {'x': 0, 'y': 0, 'width': 640, 'height': 360},"
                + " 'creativeDimensions': {'x': 320, 'y': 0, 'width': 320, 'height': 180}}");
        System.out.println("  view now " + view.getLayoutParams().width + "x" + view.getLayoutParams().height + " at " + view.getX() + "," + view.getY());
        creative(view, 8, "SIMID:Creative:clickThru", "{'url': '" + fixture.server.url() + "landing'}");
        // The click-through shows as the next activity started on the fixture's activity.
        System.out.println("  opened " + Shadows.shadowOf(fixture.activity).getNextStartedActivity());
        // The tracking URL lies under /ping, so printEvents below lists its request among the
        // server's pings.
        creative(view, 9, "SIMID:Creative:reportTracking", "{'trackingUrls': ['" + fixture.server.url() + "ping/simid']}");
        printEvents("internal.*");
        creative(view, 10, "SIMID:Creative:requestSkip", "{}");
        creative(view, 11, "SIMID:Creative:requestStop", "{}");
        creative(view, 12, "SIMID:Creative:fatalError", "{'value': {'errorCode': 1201, 'message': 'broken'}}");
        System.out.println("  the player's playback fails:");
        // Reports a playback failure with message "decoder failed" and code 405, then idles the
        // looper to run what it posted.
        view.setPlaybackError("decoder failed", 405);
        ShadowLooper.idleMainLooper();
        // Resolves the next-to-last message the player sent (size - 2), not the last one.
        creative(view, 13, "resolve", "{'messageId': " + toCreative.get(toCreative.size() - 2).getLong("messageId") + "}");
        System.out.println("  ad ended: view visible " + (view.getVisibility() == View.VISIBLE) + ", loaded " + Shadows.shadowOf(view).getLastLoadedUrl());
    }

    void imaEvents() throws Exception {
        // ima builds an IMA object from pairs of getter name and value. This midroll pod holds ad
        // 1 of 2 at pod index 1, 600 s in, with at most 30 s.
        AdPodInfo midroll = ima(AdPodInfo.class, "getAdPosition", 1, "getPodIndex", 1, "getTotalAds", 2, "getMaxDuration", 30.0, "getTimeOffset", 600.0);
        Ad ad = ima(Ad.class, "getAdId", "ima1", "getTitle", "Stream ad", "getDuration", 15.0, "getAdPodInfo", midroll,
                "getCreativeId", "cr1", "getAdSystem", "GDFP", "getAdWrapperSystems", new String[]{"wrapper"});
        // The false argument sets up the server-side, DAI, listener; the client-side one below
        // takes true.
        AdEvent.AdEventListener serverSide = new AdEventListenerImpl(false); // as ImaStreamManager makes it
        // The events follow one ad break's order, from LOADED to ALL_ADS_COMPLETED, each with the
        // same ad.
        for (AdEventType type : new AdEventType[]{AdEventType.LOADED, AdEventType.AD_BREAK_STARTED, AdEventType.STARTED, AdEventType.AD_PROGRESS,
                AdEventType.TAPPED, AdEventType.COMPLETED, AdEventType.AD_BREAK_ENDED, AdEventType.ALL_ADS_COMPLETED}) {
            serverSide.onAdEvent(ima(AdEvent.class, "getType", type, "getAd", ad));
        }
        // CONTENT_RESUME_REQUESTED is sent with no ad attached.
        serverSide.onAdEvent(ima(AdEvent.class, "getType", AdEventType.CONTENT_RESUME_REQUESTED));
        System.out.println("IMA stream (DAI) events:");
        printEvents(".*");
        // The preroll is pod 0 at offset 0 with one ad, and the client-side listener sees only its
        // STARTED event.
        AdPodInfo preroll = ima(AdPodInfo.class, "getAdPosition", 1, "getPodIndex", 0, "getTotalAds", 1, "getTimeOffset", 0.0);
        new AdEventListenerImpl(true).onAdEvent(ima(AdEvent.class, "getType", AdEventType.STARTED, "getAd", ima(Ad.class, "getAdId", "pre1", "getAdPodInfo", preroll)));
        System.out.println("IMA client-side events:");
        printEvents(".*");
    }

    @Test
    public void run() throws Exception {
        fixture = new AdsFixture();
        vastAndVmap();
        // The SDK starts only after the parsing step, with advanced VOD turned on before
        // stitchedStream runs.
        fixture.startSdk("{'video': {'isAdvancedVodExperienceEnabled': true}}");
        stitchedStream();
        simid();
        imaEvents();
        fixture.close();
    }
}
