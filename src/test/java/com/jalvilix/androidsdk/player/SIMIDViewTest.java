/*
 * Plays the creative's side of a SIMID session against SIMIDView. Messages that the page would
 * post are fed in through AdsFixture.postFromCreative, and every script the view evaluates is
 * caught by an overridden evaluateJavascript and parsed into JSON in toCreative. A recording
 * SIMIDListener puts each playback request into asked, so the tests can check both what the
 * creative was answered and what the player was asked to do. setUp lays the view out at 640x360
 * inside a parent frame and starts the fixture's first VAST ad, and startCreative then walks the
 * createSession, Player:init and startCreative handshake.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.AdsFixture;
import com.jalvilix.androidsdk.player.playlist.VastAdsParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A SIMID creative on the bridge "parent": the test plays the creative's page. */
@RunWith(RobolectricTestRunner.class)
public class SIMIDViewTest {
    /**
     * Messages the view sent to the creative, in order; creative() clears it before each post.
     */
    private final List<JSONObject> toCreative = new ArrayList<>();
    /**
     * Requests the listener received, in the order they arrived.
     */
    private final List<String> asked = new ArrayList<>();
    private AdsFixture fixture;
    private SIMIDView view;
    private FrameLayout playerView;

    @Before
    public void setUp() throws Exception {
        fixture = new AdsFixture().startSdk("{}");
        view = new SIMIDView(fixture.activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                // Instead of running script, each call is decoded into the message it would hand
                // the page; a script that cannot be decoded fails the test at once, with the
                // script in the error.
                try {
                    toCreative.add(AdsFixture.toCreative(script));
                } catch (Exception e) {
                    throw new AssertionError(script, e);
                }
            }
        };
        view.listener = new SIMIDListener() {
            // Each method records its request and returns List.add's true, so the view sees every
            // request as accepted.
            public boolean pausePlayback() { return asked.add("pause"); }
            public boolean resumePlayback() { return asked.add("resume"); }
            public boolean stopAd() { return asked.add("stop"); }
            public boolean skipAd() { return asked.add("skip"); }
            public boolean changeVolume(float volume, boolean muted) { return asked.add("volume " + volume + " " + muted); }
            public void onFatalError(long errorCode, String message) { asked.add("fatal " + errorCode + " " + message); }
        };
        playerView = new FrameLayout(fixture.activity);
        playerView.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The fixed 640x360 bounds are the video dimensions that the init message reports and that
        // the resize checks compare against.
        playerView.layout(0, 0, 640, 360);
        // The first ad parsed from the fixture's VAST supplies the creative page, the skip offset
        // and the click-through URL.
        view.startAd(VastAdsParser.parseAds(fixture.serve("vast.xml", AdsFixture.VAST), true, null).get(0).getVast());
        // Runs the work that startAd posted to the main looper, so the page load has happened
        // before any test looks.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** The page calls window.parent.postMessage(message); gives what the player answered. */
    private List<JSONObject> creative(long id, String type, String args) throws Exception {
        toCreative.clear();
        // The session id is always s1; the message id and type are placed into the message as
        // given.
        AdsFixture.postFromCreative(view, "{'sessionId': 's1', 'messageId': " + id + ", 'type': '" + type + "', 'args': " + args + "}");
        // Returns a copy, so a later clear of toCreative does not empty the caller's list.
        return new ArrayList<>(toCreative);
    }

    private static String types(List<JSONObject> messages) {
        List<String> types = new ArrayList<>();
        // resolve and reject carry the id of the message they answer, so "resolve 4" means message
        // 4 was accepted; other messages show by type only.
        for (JSONObject m : messages) types.add(m.optString("type") + (m.optString("type").matches("resolve|reject") ? " " + m.optJSONObject("args").optLong("messageId") : ""));
        return String.join(", ", types);
    }

    private void startCreative() throws Exception {
        List<JSONObject> init = creative(1, "createSession", "{}");
        // The view answers createSession and then sends Player:init of its own.
        assertEquals("resolve 1, SIMID:Player:init", types(init));
        JSONObject environment = init.get(1).getJSONObject("args").getJSONObject("environmentData");
        assertEquals(640, environment.getJSONObject("videoDimensions").getInt("width"));
        // The ad's 5-second skip offset, in HH:MM:SS form.
        assertEquals("00:00:05", environment.getString("skipoffset"));
        assertEquals(fixture.server.url() + "click", init.get(1).getJSONObject("args").getJSONObject("creativeData").getString("clickThruUrl"));
        // Resolving the init by its own message id is what makes the player send startCreative.
        List<JSONObject> start = creative(2, "resolve", "{'messageId': " + init.get(1).getLong("messageId") + "}");
        assertEquals("SIMID:Player:startCreative", types(start));
        // Resolving startCreative is followed by the media's durationchange, and by then the view
        // is visible.
        assertEquals("SIMID:Media:durationchange", types(creative(3, "resolve", "{'messageId': " + start.get(0).getLong("messageId") + "}")));
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void theCreativesRequestsReachTheListenerThePingsAndTheViewsSize() throws Exception {
        // The creative page is loaded from the fixture's server.
        assertEquals(fixture.server.url() + "simid.html", shadowOf(view).getLastLoadedUrl());
        startCreative();
        assertEquals("resolve 4", types(creative(4, "SIMID:Creative:requestPause", "{}")));
        assertEquals("resolve 5", types(creative(5, "SIMID:Creative:requestPlay", "{}")));
        assertEquals("resolve 6", types(creative(6, "SIMID:Creative:requestChangeVolume", "{'volume': 0.5, 'muted': false}")));
        assertEquals("resolve 7", types(creative(7, "SIMID:Creative:requestResize", "{'videoDimensions': {'x': 0, 'y': 0, 'width': 640, 'height': 360},"
                + " 'creativeDimensions': {'x': 320, 'y': 0, 'width': 320, 'height': 180}}")));
        // The creative's 320x180 box at x 320 fits inside the 640-wide video, so the view takes
        // that size and position.
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(180, view.getLayoutParams().height);
        assertEquals(320f, view.getX(), 0);
        // Width 640 starting at x 320 would reach 960, past the 640-wide video, so the request is
        // rejected.
        assertEquals("reject 8", types(creative(8, "SIMID:Creative:requestResize", "{'videoDimensions': {'x': 0, 'y': 0, 'width': 640, 'height': 360},"
                + " 'creativeDimensions': {'x': 320, 'y': 0, 'width': 640, 'height': 180}}")));
        assertEquals("resolve 9", types(creative(9, "SIMID:Creative:clickThru", "{'url': '" + fixture.server.url() + "landing'}")));
        // clickThru opens the landing URL as an activity intent.
        Intent opened = shadowOf(fixture.activity).getNextStartedActivity();
        assertEquals(fixture.server.url() + "landing", opened.getDataString());
        assertEquals("resolve 10", types(creative(10, "SIMID:Creative:reportTracking", "{'trackingUrls': ['" + fixture.server.url() + "ping/simid']}")));
        // reportTracking becomes an internal ping request with reason SIMID_REQUEST, and the
        // server then receives the ping.
        assertEquals("SIMID_REQUEST", fixture.events("internal EVENT_PING_REQUEST").get(0).bundle.getString("reason"));
        assertEquals(Arrays.asList("/ping/simid"), fixture.pings(1));
        // Skip and stop are resolved and then announced to the creative; after the stop the view
        // is hidden.
        assertEquals("resolve 11, SIMID:Player:adSkipped", types(creative(11, "SIMID:Creative:requestSkip", "{}")));
        assertEquals("resolve 12, SIMID:Player:adStopped", types(creative(12, "SIMID:Creative:requestStop", "{}")));
        assertEquals(View.INVISIBLE, view.getVisibility());
        // Only the listener call is checked here, with the code and message taken from the args'
        // value object.
        creative(13, "SIMID:Creative:fatalError", "{'value': {'errorCode': 1201, 'message': 'broken'}}");
        // The first "resume" comes from starting the creative, before any of the creative's own
        // requests.
        assertEquals(Arrays.asList("resume", "pause", "resume", "volume 0.5 false", "skip", "stop", "fatal 1201 broken"), asked);
    }

    @Test
    public void aResizedPlayerIsToldAndAFatalPlaybackErrorEndsTheAd() throws Exception {
        startCreative();
        toCreative.clear();
        // Doubling the parent to 1280x720 makes the view follow it and send a resize to the
        // creative.
        playerView.layout(0, 0, 1280, 720);
        ShadowLooper.idleMainLooper();
        assertEquals("SIMID:Player:resize", types(toCreative));
        assertEquals(1280, view.getLayoutParams().width);

        toCreative.clear();
        // A playback error is reported both as a player fatalError and as a media error, carrying
        // the given code 405.
        view.setPlaybackError("decoder failed", 405);
        ShadowLooper.idleMainLooper();
        assertEquals("SIMID:Player:fatalError, SIMID:Media:error", types(toCreative));
        assertEquals(405, toCreative.get(0).getJSONObject("args").getInt("errorCode"));
        // Resolving the fatalError brings no reply; the view hides and loads about:blank.
        assertTrue(creative(4, "resolve", "{'messageId': " + toCreative.get(0).getLong("messageId") + "}").isEmpty());
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        // the ad has ended: the view no longer speaks to the creative
        view.pauseMedia();
        ShadowLooper.idleMainLooper();
        assertTrue(toCreative.isEmpty());
    }

    @Test
    public void aResolveOfAnotherMessageLeavesTheInitPendingAndTheBridgesThreadWaitsForTheMainThread() throws Exception {
        List<JSONObject> init = creative(1, "createSession", "{}");
        // A resolve for the unknown id 99 triggers nothing, and the init keeps waiting for its own
        // resolve.
        assertTrue(creative(2, "resolve", "{'messageId': 99}").isEmpty());
        List<JSONObject> start = creative(3, "resolve", "{'messageId': " + init.get(1).getLong("messageId") + "}");
        assertEquals("SIMID:Player:startCreative", types(start));
        assertEquals("SIMID:Media:durationchange", types(creative(4, "resolve", "{'messageId': " + start.get(0).getLong("messageId") + "}")));

        // the WebView calls the bridge on a thread of its own
        toCreative.clear();
        asked.clear();
        // The interface the view registered under the name "parent", which the page reaches as
        // window.parent.
        Object bridge = shadowOf(view).getJavascriptInterface("parent");
        Method post = bridge.getClass().getMethod("postMessage", String.class, String.class);
        post.setAccessible(true);
        // Calls postMessage from a thread other than the main one, as the WebView would.
        Thread webView = new Thread(() -> {
            try {
                post.invoke(bridge, "{'sessionId': 's1', 'messageId': 5, 'type': 'SIMID:Creative:requestPause', 'args': {}}", "");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        webView.start();
        webView.join();
        // asked is still empty after the thread finishes: the request reaches the listener only
        // once the main looper runs.
        assertTrue(asked.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("pause"), asked);
        assertEquals("resolve 5", types(toCreative));
    }

    @Test
    public void fullscreenRequestsAreAnsweredAndANonlinearWithNoSizeAskedCollapsesToTheVideo() throws Exception {
        startCreative();
        // Before any fullscreen state is set, a fullscreen request is rejected.
        assertEquals("reject 4", types(creative(4, "SIMID:Creative:requestFullscreen", "{}")));
        view.setFullscreenState(JalvilixPlayerUI.FullscreenState.FULLSCREEN_OFF);
        fixture.events.clear();
        // With fullscreen off, the request is held unanswered and the SDK is asked to turn
        // fullscreen on.
        assertTrue(creative(5, "SIMID:Creative:requestFullscreen", "{}").isEmpty());
        assertEquals(1, fixture.events("video VIDEOVIEW_FULLSCREEN_ON_REQUESTED").size());
        toCreative.clear();
        // Message 5 is resolved only once fullscreen is reported on.
        view.setFullscreenState(JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON);
        ShadowLooper.idleMainLooper();
        assertEquals("resolve 5", types(toCreative));

        // collapseNonlinear with no size resizes the view to the whole 640x360 video and tells the
        // creative.
        assertEquals("resolve 6, SIMID:Player:resize", types(creative(6, "SIMID:Creative:collapseNonlinear", "{}")));
        assertEquals(640, view.getLayoutParams().width);
        assertEquals(360, view.getLayoutParams().height);
    }
}
