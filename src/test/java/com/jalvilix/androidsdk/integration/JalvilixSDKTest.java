/*
 * Checks JalvilixSDK end to end under Robolectric, against a LocalServer that serves a temporary
 * folder. Before each test a config pointing at that server is created and the singleton is
 * fetched with two listeners. The data listener keeps only load and feed events, with their
 * bundles kept alongside. The video listener keeps every event name. await polls a condition while
 * running the main looper, so events posted there reach the listeners. The tests cover swapping
 * listeners and closing, fetching MCP feeds, loading videos and re-initialising the player.
 */
package com.jalvilix.androidsdk.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoType;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlayerSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class JalvilixSDKTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * data and bundles are always appended together, so index i of one belongs to index i of the
     * other. They are copy-on-write lists so the listeners can append while await and the
     * assertions read them.
     */
    private final List<String> data = new CopyOnWriteArrayList<>();
    private final List<Bundle> bundles = new CopyOnWriteArrayList<>();
    private final List<String> video = new CopyOnWriteArrayList<>();
    // The load and feed answers; what the player publishes of its own is left out.
    private final JalvilixGlobals.JalvilixDataEventListener dataListener = (event, message, bundle) -> {
        // The VIDEO_LOAD prefix takes in STARTED, SUCCESS and FAILURE alike.
        if (event.toString().startsWith("VIDEO_LOAD") || event == DataEvent.MCP_FEED_RECEIVED) {
            data.add(event.toString());
            bundles.add(bundle);
        }
        return true;
    };
    private final JalvilixGlobals.JalvilixVideoEventListener videoListener = (event, bundle) -> video.add(event.toString());
    private LocalServer server;
    private JalvilixSDK sdk;

    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 10 s, so a timeout shows up as the failure of the assertion that
        // follows rather than here.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() throws Exception {
        // This body is what the feed test expects back for the URL that exists.
        Files.writeString(new File(folder.getRoot(), "feed.json").toPath(), "{\"docs\":[]}");
        server = new LocalServer(folder.getRoot());
        // Set before the config and SDK are created, so log uploads go to the local server.
        System.setProperty("jalvilix.logUploadUrl", server.url() + "logs");
        JalvilixConfig.createNew(context, "anvack-1", "sec", new JSONObject(), server.url());
        sdk = JalvilixSDK.getInstance(context, dataListener, videoListener);
    }

    @After
    public void tearDown() {
        // getInstance with null listeners returns whichever instance is current, including one
        // created after a test closed the first, so that instance is the one closed.
        JalvilixSDK.getInstance(context, null, null).close();
        server.close();
    }

    @Test
    public void handsEventsToTheAppsListenersUntilClosed() {
        JalvilixPlayerUI ui = new JalvilixPlayerUI(context);
        // A click on the player view reaches the video listener as VIDEOVIEW_TABBED.
        ui.player.performClick();
        assertEquals(Arrays.asList("VIDEOVIEW_TABBED"), video);

        List<String> later = new ArrayList<>();
        // On a live instance, getInstance returns the same object but takes the new video
        // listener, so the next click goes to later.
        assertSame(sdk, JalvilixSDK.getInstance(context, dataListener, (event, bundle) -> later.add(event.toString())));
        ui.player.performClick();
        assertEquals(Arrays.asList("VIDEOVIEW_TABBED"), later);

        assertTrue(sdk.api.close());
        // A second close returns false because the instance is already closed.
        assertFalse(sdk.api.close());
        ui.player.performClick();
        JalvilixSDK.publishDataEvent(DataEvent.VIDEO_LOAD_STARTED, "after close", null);
        // After close, neither the click nor the published data event reaches a listener: later
        // keeps its one entry and data stays empty.
        assertEquals(1, later.size());
        assertTrue(data.isEmpty());
        // Once closed, getInstance builds a new instance.
        assertNotSame(sdk, JalvilixSDK.getInstance(context, dataListener, videoListener));
    }

    @Test
    public void getMCPFeedRefusesBadUrlsAndAnswersEachGoodOne() throws Exception {
        assertFalse(sdk.api.getMCPFeed(null));
        // One relative URL in the list refuses the whole call. The exact two events asserted below
        // show this call published none.
        assertFalse(sdk.api.getMCPFeed(new ArrayList<>(Arrays.asList(server.url() + "feed.json", "feed.json"))));
        // A missing file is still answered: there is one MCP_FEED_RECEIVED per URL. Their order is
        // not fixed, so the loop matches each bundle by its url.
        assertTrue(sdk.api.getMCPFeed(new ArrayList<>(Arrays.asList(server.url() + "feed.json", server.url() + "none.json"))));
        await(() -> data.size() >= 2);

        assertEquals(Arrays.asList("MCP_FEED_RECEIVED", "MCP_FEED_RECEIVED"), data);
        for (Bundle b : bundles) {
            boolean found = b.getString("url").endsWith("feed.json");
            assertEquals(found ? "{\"docs\":[]}" : null, b.getString("feed"));
        }
    }

    @Test
    public void loadPublishesLoadStartedAndHandsThePlayToTheManager() throws Exception {
        // Loading before initPlayer is refused.
        assertFalse(sdk.video.load(server.url() + "clip.mp4", VideoType.VIDEO_TYPE_URL));
        assertTrue(sdk.video.initPlayer(context, new JalvilixPlayerUI(context)));
        assertFalse(sdk.video.load("", VideoType.VIDEO_TYPE_URL));
        // Neither refused load published anything.
        assertTrue(data.isEmpty());

        assertTrue(sdk.video.load(server.url() + "clip.mp4", VideoType.VIDEO_TYPE_URL));
        await(() -> data.size() >= 2);
        assertEquals(Arrays.asList("VIDEO_LOAD_STARTED", "VIDEO_LOAD_SUCCESS"), data);
        // The success bundle carries the URL that was played.
        assertEquals(server.url() + "clip.mp4", bundles.get(1).getString("playURL"));
        assertEquals(VideoType.VIDEO_TYPE_URL, sdk.video.getCurrentPlayingVideoType());

        // An MCP id is asked from the access URL, which has no video data for it.
        assertTrue(sdk.video.load("8001", VideoType.VIDEO_TYPE_MCP));
        await(() -> data.size() >= 4);
        assertEquals(Arrays.asList("VIDEO_LOAD_STARTED", "VIDEO_LOAD_FAILURE"), data.subList(2, 4));
        // The failure bundle names the MCP id that was asked for.
        assertEquals("8001", bundles.get(3).getString("mcpId"));
    }

    @Test
    public void initPlayerAgainReplacesTheEarlierSessionAsListener() throws Exception {
        assertTrue(sdk.video.initPlayer(context, new JalvilixPlayerUI(context)));
        PlayerSession first = sdk.video.getVideoSession();
        assertTrue(sdk.video.initPlayer(context, new JalvilixPlayerUI(context)));
        // manager is private, so it is read by reflection to check both of its listener lists.
        Field f = JalvilixSDK.class.getDeclaredField("manager");
        f.setAccessible(true);
        PlaybackManager manager = (PlaybackManager) f.get(sdk);
        for (List<?> listeners : Arrays.asList(manager.playbackListeners, manager.eventListeners)) {
            assertFalse(listeners.contains(first));
            // The second session replaced the first and stands first in each list.
            assertSame(sdk.video.getVideoSession(), listeners.get(0));
        }
    }
}
