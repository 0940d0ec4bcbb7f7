/*
 * Parses VAST and VMAP documents that AdsFixture serves from its local server, then checks the
 * Playables that VastAdsParser and VmapAdsParser build: one per ad, each with a media URL, a
 * duration in milliseconds and tracker lists keyed by event name. The tests cover the SDK's own
 * impression pings derived from a content URL, buffet ads kept as fallbacks, VMAP break start and
 * end pings, and null results for documents that are neither format or cannot be fetched. They
 * also cover a VAST nested in AdParameters, which yields its own ad ahead of the outer one. No SDK
 * is started, since the fixture only serves files.
 */
package com.jalvilix.androidsdk.player.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.AdsFixture;
import com.jalvilix.androidsdk.util.VastAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastAdsParserTest {
    private AdsFixture fixture;
    private String url;

    @Before
    public void setUp() throws Exception {
        fixture = new AdsFixture();
        url = fixture.server.url();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    @Test
    public void vastAndVmapGiveOnePlayablePerAdWithItsPings() throws Exception {
        // The third argument is a content URL, and its video id 123 appears as video=123 in the
        // SDK's own impression ping.
        List<Playable> ads = VastAdsParser.parseAds(fixture.serve("vast.xml", AdsFixture.VAST), true, "http://127.0.0.1/video/123/x");
        assertEquals(2, ads.size());
        VastAd first = ads.get(0).getVast();
        assertEquals("a1", first.getAdID());
        // A trace query is appended to the ad's media URL.
        assertTrue(ads.get(0).getCurrentPlayURL().toString().startsWith(url + "ad1.mp4?trace="));
        // Duration is in milliseconds: 15000 for a 15-second ad.
        assertEquals(15000, ads.get(0).getAdDuration());
        assertEquals(url + "ping/imp1", first.getTrackers().get("impression").get(0));
        // The second impression entry is the SDK's ping, added after the VAST's own impression
        // URL.
        assertTrue(first.getTrackers().get("impression").get(1).contains("event=impression&video=123&session="));
        // Its index counts ads from 0, so the second ad ends with index=1.
        assertTrue(ads.get(1).getVast().getTrackers().get("impression").get(1).endsWith("&index=1"));
        assertEquals(Arrays.asList(url + "ping/start1"), first.getTrackers().get("start"));
        // the buffet ad is each pod ad's fallback
        assertEquals("b1", ads.get(1).fallbackAds.get(0).getVast().getAdID());

        String vmap = fixture.serve("vmap.xml", AdsFixture.VMAP);
        ads = VastAdsParser.parseAds(vmap, true, null);
        assertEquals(2, ads.size());
        // breakstart appears only on the break's first ad and breakend only on its last.
        assertEquals(Arrays.asList(url + "ping/breakStart"), ads.get(0).getVast().getTrackers().get("breakstart"));
        assertEquals(Arrays.asList(url + "ping/breakEnd"), ads.get(1).getVast().getTrackers().get("breakend"));
        assertNull(ads.get(0).getVast().getTrackers().get("breakend"));

        // VmapAdsParser on the same VMAP also gives two ads, the second lasting 10000 ms.
        ads = VmapAdsParser.parseAds(vmap, true);
        assertEquals(2, ads.size());
        assertEquals(10000, ads.get(1).getAdDuration());
        assertTrue(ads.get(1).getCurrentPlayURL().toString().startsWith(url + "ad2.mp4"));
    }

    @Test
    public void aDocumentThatIsNeitherVastNorVmapGivesNull() throws Exception {
        String html = fixture.serve("page.xml", "<html><body/></html>");
        assertNull(VastAdsParser.parseAds(html, true, null));
        assertNull(VmapAdsParser.parseAds(html, true));
        // VmapAdsParser gives null for a plain VAST document.
        assertNull(VmapAdsParser.parseAds(fixture.serve("vast.xml", AdsFixture.VAST), true));
        // A URL that cannot be fetched gives null too.
        assertNull(VastAdsParser.parseAds(url + "missing.xml", true, null));
    }

    @Test
    public void aOneSegmentContentIdANestedVastAndCompanionsAreKept() throws Exception {
        // A content URL with a single path segment still yields both ads.
        assertEquals(2, VastAdsParser.parseAds(fixture.serve("vast.xml", AdsFixture.VAST), true, "http://127.0.0.1/123").size());

        // an ad whose AdParameters hold a VAST of their own: its ad plays first, and each has its own ping index
        String nested = "<VAST version=\"4.1\"><Ad id=\"n1\"><InLine><AdTitle>Nested</AdTitle><Creatives><Creative><Linear><Duration>00:00:05</Duration>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%1$snested.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        String outer = "<VAST version=\"4.1\"><Ad id=\"o1\"><InLine><AdTitle>Outer</AdTitle><Creatives><Creative><Linear><Duration>00:00:10</Duration>"
                + "<AdParameters><![CDATA[" + nested + "]]></AdParameters><MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">%1$souter.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\"><StaticResource>%1$sbanner.png</StaticResource>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        // The nested VAST's ad comes first with ping index 0, and the outer ad follows with index
        // 1.
        List<Playable> ads = VastAdsParser.parseAds(fixture.serve("outer.xml", outer), true, null);
        assertEquals(2, ads.size());
        assertEquals("n1", ads.get(0).getVast().getAdID());
        assertTrue(ads.get(0).getVast().getTrackers().get("impression").get(0).endsWith("&index=0"));
        VastAd o1 = ads.get(1).getVast();
        assertEquals("o1", o1.getAdID());
        assertTrue(o1.getTrackers().get("impression").get(0).endsWith("&index=1"));
        // the companions as a string are their JSON
        assertEquals(o1.getCompanionAds().toString(), o1.getCompanionAdsString());
        assertTrue(o1.getCompanionAdsString().contains("banner.png"));
    }
}
