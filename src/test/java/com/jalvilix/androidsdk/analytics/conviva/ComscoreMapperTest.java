/*
 * Checks ComscoreMapper's macro expansion and the timed-metadata decoding of
 * ANVUtilityFunctions.parseANVMetadata. The first test loads a live video through an
 * AnalyticsManager and expects the mapper to take a fresh session id and fill its macros from the
 * video. A {{...}} macro it cannot fill becomes empty, while an unfilled [[...]] macro stays as
 * written. Program metadata sent as a data event sets [[PROGRAM_NAME]] until the next load clears
 * it. The second test builds each metadata form, some AES-encrypted with a key served by a
 * LocalServer, and compares the parsed results line by line.
 */
package com.jalvilix.androidsdk.analytics.conviva;

import static com.jalvilix.androidsdk.analytics2.AnalyticsRun.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.jalvilix.androidsdk.analytics.AnalyticsManager;
import com.jalvilix.androidsdk.analytics2.AnalyticsRun;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ComscoreMapperTest {

    @Test
    public void expandsTheConfigMacrosFromThePlayingVideo() throws Exception {
        AnalyticsRun.config("{\"comscore\":{\"mapping\":{\"ns_st_ci\":\"{{CHANNEL_ID}}\",\"ns_st_pr\":\"[[PROGRAM_NAME]]\","
                + "\"ns_st_ep\":\"{{TITLE}} ({{VIDEO_LENGTH}} s, {{STREAMTYPE}}) {{MISSING}}[[MISSING]]\"}}}");
        AnalyticsManager m = new AnalyticsManager(RuntimeEnvironment.getApplication());
        ComscoreMapper mapper = ComscoreMapper.getInstance();
        // Read before the load so the next assertion can see that loading replaces the id.
        String session = mapper.sessionId;
        AnalyticsRun.load(m, "2");
        assertNotEquals(session, mapper.sessionId);
        JSONObject mapping = JalvilixConfig.getInstance().comscore.mapping;
        // Traced from the VIDEO template: CHANNEL_ID gives mcp_id m1, PROGRAM_NAME gives News,
        // TITLE and VIDEO_LENGTH give Evening News and 60, and type 2 gives live. {{MISSING}}
        // becomes empty and [[MISSING]] stays. The TreeMap sorts the keys so the string is stable.
        assertEquals("{ns_st_ci=m1, ns_st_ep=Evening News (60 s, live) [[MISSING]], ns_st_pr=News}",
                new TreeMap<>(mapper.resolveAll(mapping)).toString());
        // The program name now comes from event.title in this metadata instead of program_name in
        // the video JSON.
        m.onDataEvent(DataEvent.NEW_PROGRAM_METADATA, "", bundle("metaDataString", "{\"event\":{\"title\":\"Late Show\"}}"));
        // {{PLAYER_NAME}} needs no video data; the expected text is its fixed value.
        assertEquals("Late Show on Jalvilix Android SDK", mapper.resolve("[[PROGRAM_NAME]] on {{PLAYER_NAME}}"));
        // SessionData exposes the mapper's current session id under this key.
        assertEquals(mapper.sessionId, SessionData.toJson().getString("X-AKTA-CONVIVA-SESSION-ID"));
        // A new load drops the program metadata, so the bracket macro is left unexpanded again.
        m.onDataEvent(DataEvent.VIDEO_LOAD_STARTED, "", new android.os.Bundle());
        assertEquals("[[PROGRAM_NAME]]", mapper.resolve("[[PROGRAM_NAME]]"));
    }

    /**
     * AES in ECB mode with no padding, so data must be whole 16-byte blocks, or Cipher throws
     * IllegalBlockSizeException. The cue and the 16-byte key both fit.
     */
    static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    @Test
    public void parsesEachTimedMetadataForm() throws Exception {
        // Served by the LocalServer below. It holds only key.json, so the keyref to missing.json
        // finds nothing and that form parses to {}.
        File dir = Files.createTempDirectory("keys").toFile();
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        // 12 bytes of cue, 16 in Base64: one AES block.
        byte[] cue = b64("<VAST ad=1/>".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        // The key is stored Base64-encoded under "key", in the form the keyref rows are expected
        // to fetch.
        Files.writeString(new File(dir, "key.json").toPath(), "{\"key\":\"" + b64(key) + "\"}");
        try (LocalServer server = new LocalServer(dir)) {
            // One row per metadata key and value, in the same order as the expected lines below.
            String[][] forms = {
                    {"jalvilixStreamCue", "ctx=vast,json=" + b64("<VAST/>".getBytes())},
                    {"jalvilixStreamCueSec", "ctx=vast,keyref=" + server.url() + "key.json,data=" + b64(aes(key, cue))},
                    {"jalvilixStreamCueSec", "ctx=vast,keyref=" + server.url() + "missing.json,data=" + b64(aes(key, cue))},
                    {"urn:jalvilix:ms1:20160719", b64(b64("<VAST/>".getBytes()).getBytes())},
                    {"urn:jalvilix:ms1:20160720", "ctx=vast,keyref=" + b64(aes("REPLACE_WITH_KEY".getBytes(), key)) + ",data=" + b64(aes(key, cue))},
                    {"urn:jalvilix:ms2:20160719", b64("type=ad,id=7".getBytes())},
                    {"jalvilixStreamInfo", "type=content,id=8"},
                    {"jalvilixStreamId", "stream-1"},
                    {"jalvilixTimedMetadata", b64("{\"a\":1}".getBytes())}};
            StringBuilder parsed = new StringBuilder();
            for (String[] form : forms) {
                // Each form is parsed alone in a one-key JSONObject and printed on its own line.
                parsed.append(ANVUtilityFunctions.parseANVMetadata(new JSONObject().put(form[0], form[1]))).append('\n');
            }
            // The doubly Base64-encoded ms1 value comes out as plain <VAST/>, and both encrypted
            // cues give <VAST ad=1/>. The ms2 and StreamInfo forms keep only their type, and timed
            // metadata is decoded back to its JSON text.
            assertEquals("{\"jalvilixStreamCue\":\"<VAST\\/>\"}\n{\"jalvilixStreamCue\":\"<VAST ad=1\\/>\"}\n{}\n"
                    + "{\"jalvilixStreamCue\":\"<VAST\\/>\"}\n{\"jalvilixStreamCue\":\"<VAST ad=1\\/>\"}\n{\"jalvilixStreamInfo\":\"ad\"}\n"
                    + "{\"jalvilixStreamInfo\":\"content\"}\n{\"jalvilixStreamId\":\"stream-1\"}\n{\"jalvilixTimedMetadata\":\"{\\\"a\\\":1}\"}\n",
                    parsed.toString());
        }
    }
}
