/*
 * Drives AdEventListenerImpl with AdEvent, Ad and AdPodInfo objects that AdsFixture.ima builds
 * from getter-name and value pairs, then checks the names of the events the SDK records in
 * fixture.events. Each test starts an SDK with an empty JSON configuration and closes the fixture
 * afterwards. The fire helper clears the recorded events before each batch, so events.get(0)
 * always refers to the first event of the latest batch. The listener keeps state between calls:
 * after an ad with pod info, a CONTENT_RESUME_REQUESTED without an ad still reports that break's
 * block.
 */
package com.jalvilix.androidsdk.player;

import static com.jalvilix.androidsdk.AdsFixture.ima;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.jalvilix.androidsdk.AdsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** IMA hands its events to the listener; the test plays IMA with its own AdEvent, Ad and AdPodInfo. */
@RunWith(RobolectricTestRunner.class)
public class AdEventListenerImplTest {
    private AdsFixture fixture;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh SDK started with an empty JSON configuration, and the events it
        // sends land in fixture.events.
        fixture = new AdsFixture().startSdk("{}");
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private static Ad ad(String id, AdPodInfo pod) {
        // The id feeds the title and creative id, so ad("m1", pod) answers "Ad m1" and "cr-m1";
        // the 15 s duration, the single wrapper system and bitrate 800 are fixed values that the
        // bundle checks read back.
        return ima(Ad.class, "getAdId", id, "getTitle", "Ad " + id, "getDuration", 15.0, "getAdPodInfo", pod, "getCreativeId", "cr-" + id,
                "getAdSystem", "GDFP", "getAdWrapperSystems", new String[]{"wrapper"}, "getVastMediaBitrate", 800);
    }

    private List<String> fire(AdEvent.AdEventListener listener, Ad ad, AdEventType... types) {
        // Clearing first means the returned names and fixture.events hold only this call's events.
        fixture.events.clear();
        // Each type becomes one AdEvent carrying the same ad, delivered in the given order; the ad
        // may be null to model an IMA event without an ad.
        for (AdEventType type : types) listener.onAdEvent(ima(AdEvent.class, "getType", type, "getAd", ad));
        List<String> names = new ArrayList<>();
        // Names take the form "<kind> <event>", for example "video IMA_AD_PROGRESS".
        for (AdsFixture.Event e : fixture.events) names.add(e.name);
        return names;
    }

    @Test
    public void streamEventsBecomeTheSdksEventsWithTheAdsBundle() {
        AdPodInfo midroll = ima(AdPodInfo.class, "getAdPosition", 2, "getPodIndex", 1, "getTotalAds", 2, "getMaxDuration", 30.0, "getTimeOffset", 600.0);
        // false makes the listener treat ads as not client-side, and the bundle's clientside flag
        // below reads false.
        AdEventListenerImpl listener = new AdEventListenerImpl(false);
        // In this mode AD_BREAK_STARTED opens the pod before IMA's own break event, COMPLETED and
        // ALL_ADS_COMPLETED become internal events, and AD_BREAK_ENDED reports content starting
        // before the break-ended event.
        assertEquals(Arrays.asList("data AD_LOADED", "video STREAMINFO_ADPOD_STARTED", "video IMA_AD_BREAK_STARTED", "video STREAMINFO_AD_STARTED",
                "video IMA_AD_PROGRESS", "video IMA_AD_TAPPED", "video IMA_AD_SKIPPED", "internal EVENT_AD_COMPLETE",
                "video STREAMINFO_CONTENT_STARTED", "video IMA_AD_BREAK_ENDED", "internal EVENT_AD_POD_END"),
                fire(listener, ad("m1", midroll), AdEventType.LOADED, AdEventType.AD_BREAK_STARTED, AdEventType.STARTED, AdEventType.AD_PROGRESS,
                        AdEventType.TAPPED, AdEventType.SKIPPED, AdEventType.COMPLETED, AdEventType.AD_BREAK_ENDED, AdEventType.ALL_ADS_COMPLETED));
        // Index 3 is STREAMINFO_AD_STARTED, whose bundle carries the ad and pod details.
        Bundle b = fixture.events.get(3).bundle;
        assertEquals("m1", b.getString("adId"));
        // Pod index 1 with a 600 s time offset makes this a midroll.
        assertEquals("midroll", b.getString("type"));
        assertEquals(1, b.getInt("adPodIndex"));
        // numOfAds comes from getTotalAds (2) and podDuration from getMaxDuration (30.0).
        assertEquals(2, b.getInt("numOfAds"));
        assertEquals(30.0, b.getDouble("podDuration"), 0);
        assertEquals("wrapper", b.getString("firstAdSystem"));
        assertEquals(800, b.getInt("adBitrate"));
        assertFalse(b.getBoolean("clientside"));

        // content resumes after a midroll: told with the break's block, or from the last ad when IMA gives none
        assertEquals(Arrays.asList("video STREAMINFO_CONTENT_STARTED"), fire(listener, ad("m1", midroll), AdEventType.CONTENT_RESUME_REQUESTED));
        // blockStartTime is the pod's time offset, 600.0, read back as an int.
        assertEquals(600, fixture.events.get(0).bundle.getInt("blockStartTime"));
        assertEquals(Arrays.asList("video STREAMINFO_CONTENT_STARTED"), fire(listener, null, AdEventType.CONTENT_RESUME_REQUESTED));
        // With no ad on the event, the ad id falls back to "NA".
        assertEquals("NA", fixture.events.get(0).bundle.getString("adId"));
    }

    @Test
    public void clientSideAdsStartTheirPodWithTheFirstAdAndNameThePrerollAndPostroll() {
        // true selects client-side ads: the pod opens with its first ad's STARTED instead of with
        // AD_BREAK_STARTED.
        AdEventListenerImpl listener = new AdEventListenerImpl(true);
        AdPodInfo preroll = ima(AdPodInfo.class, "getAdPosition", 1, "getTotalAds", 2, "getPodIndex", 0, "getTimeOffset", 0.0);
        // Ad position 1 in the pod emits STREAMINFO_ADPOD_STARTED ahead of the ad's own start.
        assertEquals(Arrays.asList("video STREAMINFO_ADPOD_STARTED", "video STREAMINFO_AD_STARTED", "video IMA_AD_BREAK_STARTED"),
                fire(listener, ad("p1", preroll), AdEventType.STARTED, AdEventType.AD_BREAK_STARTED));
        assertEquals("preroll", fixture.events.get(0).bundle.getString("type"));
        // content resuming after a preroll starts no content block
        assertEquals(Arrays.asList(), fire(listener, ad("p1", preroll), AdEventType.CONTENT_RESUME_REQUESTED));
        // Pod index -1 with offset -1 is named postroll; position 2 of 3 starts no pod, only the
        // ad.
        AdPodInfo postroll = ima(AdPodInfo.class, "getAdPosition", 2, "getTotalAds", 3, "getPodIndex", -1, "getTimeOffset", -1.0);
        assertEquals(Arrays.asList("video STREAMINFO_AD_STARTED"), fire(listener, ad("q2", postroll), AdEventType.STARTED));
        assertEquals("postroll", fixture.events.get(0).bundle.getString("type"));
        // adPodIndex reads 3 here, the same as the pod's total ad count rather than IMA's -1.
        assertEquals(3, fixture.events.get(0).bundle.getInt("adPodIndex"));
    }

    @Test
    public void contentResumingWithoutAnAdTellsTheLastBreaksBlockAndAnAdWithoutPodStartsNone() {
        AdEventListenerImpl listener = new AdEventListenerImpl(false);
        AdPodInfo midroll = ima(AdPodInfo.class, "getAdPosition", 1, "getPodIndex", 1, "getTotalAds", 2, "getTimeOffset", 600.0);
        // Only STARTED is fired, with no break events at all.
        fire(listener, ad("m1", midroll), AdEventType.STARTED);
        assertEquals(Arrays.asList("video STREAMINFO_CONTENT_STARTED"), fire(listener, null, AdEventType.CONTENT_RESUME_REQUESTED));
        // block is the pod index, 1; the -1 default would show that the key was missing.
        assertEquals(1, fixture.events.get(0).bundle.getInt("block", -1));
        assertEquals(600, fixture.events.get(0).bundle.getInt("blockStartTime"));
        // an ad outside any pod (no pod info) is not a break
        fire(listener, ad("x1", null), AdEventType.LOADED);
        assertEquals(Arrays.asList(), fire(listener, null, AdEventType.CONTENT_RESUME_REQUESTED));
    }
}
