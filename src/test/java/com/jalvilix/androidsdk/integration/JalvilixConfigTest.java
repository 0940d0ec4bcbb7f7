/*
 * Checks how JalvilixConfig.createNew reads a plugins JSON into typed sections, how setters change
 * them, and how the static toJSON writes them back from the instance createNew installed. The
 * first test covers parsing (a string "5" read as the number 5, a bitrate of 0 read as none),
 * setter results, and the sections the output leaves out. The second covers switches: a plugin is
 * inactive when disabled or absent, and the DFP and Freewheel setters return false while those
 * plugins are off. GAM activates only with pod serving and a network code.
 */
package com.jalvilix.androidsdk.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvilix.androidsdk.integration.JalvilixConfig.ComscoreParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.DFPClientParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JalvilixConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsItsJsonTakesSetValuesAndGivesThemBack() throws Exception {
        JalvilixConfig config = JalvilixConfig.createNew(context, "anvack-1", "sec", new JSONObject("{\"ownerId\":\"o1\","
                + "\"plugins\":{\"dfp\":{\"enabled\":true,\"rdid\":\"id-1\",\"clientSide\":{\"vastLoadTimeout\":5,\"bitrate\":0}},"
                + "\"comscore\":{\"c2\":\"100\"},\"freewheel\":{\"enabled\":true},"
                + "\"gam\":{\"enabled\":true,\"type\":\"pod-serve\",\"networkCode\":\"1234\"},"
                + "\"akamaiqos\":{\"enabled\":true,\"mapping\":{\"title\":\"def_title\"}},"
                + "\"conviva\":{\"customerKey\":\"ck\",\"sessionClosedDelay\":\"5\",\"mapping\":{\"contentBrand\":\"B\",\"context\":{\"app\":\"A\"}}}},"
                + "\"api\":{\"key\":\"k1\"}}"), "http://127.0.0.1:1/");

        assertEquals("o1", config.ownerId);
        // Only rdid shows up in the key-values; enabled and clientSide are not among them.
        assertEquals(Collections.singletonMap("rdid", "id-1"), config.dfp.getDFPKeyValues());
        assertEquals(5f, config.dfp.clientSide.vastLoadTimeout, 0);
        // A bitrate of 0 is read as no bitrate, so the field is null.
        assertNull(config.dfp.clientSide.bitrate);
        assertEquals("100", config.comscore.getComscoreParam(ComscoreParam.c2));
        assertTrue(config.gam.hasRequiredParamsAndActivate());
        assertEquals("def_title", config.akamaiQos.mapping.getString("title"));
        assertEquals("ck", config.conviva.customerKey);
        // Given as the string "5" in the JSON, and read as the int 5.
        assertEquals(5, config.conviva.sessionClosedDelay);
        // Read from conviva.mapping.context in the JSON into conviva.context.
        assertEquals("A", config.conviva.context.getString("app"));
        assertEquals("k1", config.api.getParam("key"));

        // DFP is enabled here, so its setters return true; the second test shows false while it is
        // off.
        assertTrue(config.dfp.setDFPClientParam(DFPClientParam.adTagUrl, "http://127.0.0.1:1/vast.xml"));
        assertTrue(config.dfp.setDFPClientCustomParam("section", "news"));
        // setParam takes the parameter's name as a string, here built from the c2 constant.
        config.comscore.setParam(ComscoreParam.c2.toString(), "200");
        assertTrue(config.freewheel.setFWCustomParam("site", "s1"));
        config.akamaiQos.setParam("beacon", "b1");
        config.access.setParam("geo", "yes");
        config.ads.setParam("preroll", "on");
        config.api.setParam("key", "k2");
        config.jalvilixTracker.setParam("account", "a1");
        Map<String, String> adTagParameters = new HashMap<>();
        adTagParameters.put("cust", "1");
        config.gam.setAdTagParameters(adTagParameters);

        // The Freewheel settings hold only the custom params set above.
        assertEquals("{\"custom\":{\"site\":\"s1\"}}", config.freewheel.getFWSettings().toString());
        assertEquals("on", config.ads.getParam("preroll"));
        assertEquals("k2", config.api.getParam("key"));
        // Static, and reads the config just built.
        JSONObject json = JalvilixConfig.toJSON();
        assertEquals("anvack-1", json.getString("anvack"));
        JSONObject clientSide = json.getJSONObject("dfp").getJSONObject("clientSide");
        assertEquals("http://127.0.0.1:1/vast.xml", clientSide.getString("adTagUrl"));
        assertEquals("news", clientSide.getJSONObject("customParams").getString("section"));
        assertEquals("200", json.getJSONObject("comscore").getString("c2"));
        assertEquals("s1", json.getJSONObject("freewheel").getJSONObject("custom").getString("site"));
        assertEquals("b1", json.getJSONObject("akamaiqos").getString("beacon"));
        // access params come out under auth, and jalvilixTracker params under anvatotracker.
        assertEquals("yes", json.getJSONObject("auth").getString("geo"));
        assertEquals("a1", json.getJSONObject("anvatotracker").getString("account"));
        assertEquals("1", json.getJSONObject("gam").getJSONObject("adTagParameters").getString("cust"));
        assertEquals("ck", json.getJSONObject("conviva").getString("customerKey"));
        // The context goes back out inside mapping, where it was read from.
        assertEquals("A", json.getJSONObject("conviva").getJSONObject("mapping").getJSONObject("context").getString("app"));
        // The API keys and the ads' own params stay out of it.
        assertFalse(json.has("api"));
        assertFalse(json.getJSONObject("ads").has("preroll"));
    }

    @Test
    public void aPluginSwitchedOffIsNotActiveAndTakesNoParams() throws Exception {
        // An empty access key is rejected with JalvilixSDKException.
        assertThrows(JalvilixSDKException.class, () -> JalvilixConfig.createNew(context, "", null, null, null));
        JalvilixConfig config = JalvilixConfig.createNew(context, "anvack-1", null, new JSONObject("{\"plugins\":{"
                + "\"gam\":{\"enabled\":true,\"type\":\"pod-serve\",\"networkCode\":\"1234\"},\"moat\":{\"enabled\":true},"
                + "\"conviva\":{\"enabled\":\"false\"},\"freewheel\":{\"enabled\":false}}}"), null);

        // moat is enabled in the JSON, nielsendcr and dfp are absent, and conviva's enabled is the
        // string "false", which counts as off.
        assertTrue(config.plugin.isActive(Plugin.moat));
        assertFalse(config.plugin.isActive(Plugin.nielsendcr));
        assertFalse(config.plugin.isActive(Plugin.conviva));
        assertFalse(config.plugin.isActive(Plugin.dfp));
        // ads is active without any entry of its own in the JSON.
        assertTrue(config.plugin.isActive(Plugin.ads));
        assertFalse(config.dfp.setDFPClientCustomParam("section", "news"));
        assertFalse(config.dfp.setDFPClientParam(DFPClientParam.adTagUrl, "http://127.0.0.1:1/vast.xml"));
        assertFalse(config.freewheel.setFWCustomParam("site", "s1"));
        assertTrue(config.gam.hasRequiredParamsAndActivate());

        // Switches take effect at runtime: GAM turned off is inactive and missing from toJSON, and
        // DFP turned on accepts params again.
        config.gam.setPluginEnabled(false);
        config.ads.setPluginEnabled(false);
        config.dfp.setPluginEnabled(true);
        assertFalse(config.plugin.isActive(Plugin.gam));
        assertFalse(config.gam.hasRequiredParamsAndActivate());
        assertFalse(JalvilixConfig.toJSON().has("gam"));
        assertFalse(config.plugin.isActive(Plugin.ads));
        assertTrue(config.dfp.setDFPClientCustomParam("section", "news"));

        // GAM needs pod serving and a network code of its own, not the placeholder.
        config.gam.setPluginEnabled(true);
        // With type client-side, GAM does not activate even while it is enabled and has a network
        // code.
        config.gam.setParam("type", "client-side");
        assertFalse(config.gam.hasRequiredParamsAndActivate());
        // Pod serving but no networkCode. The result is read through getInstance, which now
        // returns this new config.
        JalvilixConfig.createNew(context, "anvack-1", null, new JSONObject("{\"plugins\":{\"gam\":{\"enabled\":true,\"type\":\"pod-serve\"}}}"), null);
        assertFalse(JalvilixConfig.getInstance().gam.hasRequiredParamsAndActivate());
    }
}
