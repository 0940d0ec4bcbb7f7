/*
 * Checks two edge cases without Robolectric: Playable.comparePlayableFormats ranks two unnamed
 * formats as equal, and PlaylistMetadataExtractor reads #JALVILIX-* tags from a playlist file even
 * when a value is empty or follows a space.
 */
package com.jalvilix.androidsdk.player.playlist;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Playable's format ranking and the #JALVILIX-* tags of an HLS playlist. */
public class PlaylistTest {

    @Test
    public void formatsWithoutNameRankEqual() {
        assertEquals(0, Playable.comparePlayableFormats(null, null));
    }

    @Test
    public void tagsWithoutSpaceOrValueAreRead() throws Exception {
        File playlist = File.createTempFile("playlist", ".m3u8");
        // The temporary playlist is removed when the JVM exits.
        playlist.deleteOnExit();
        Files.write(playlist.toPath(), ("#EXTM3U\n#JALVILIX-CDN-PROVIDER:edge-cdn\n#JALVILIX-STREAM-ID:\n"
                + "#JALVILIX-SESSION-ID: s-1\n#EXTINF:30.0,\nseg.ts\n").getBytes(StandardCharsets.UTF_8));
        JSONObject metadata = new PlaylistMetadataExtractor(null).parsePlaylist(playlist).extract();
        assertEquals("edge-cdn", metadata.getString("jalvilixCDNProvider"));
        // A tag with nothing after its colon gives an empty string rather than a missing key.
        assertEquals("", metadata.getString("jalvilixStreamId"));
        // The space after the colon is dropped, leaving "s-1".
        assertEquals("s-1", metadata.getString("jalvilixSessionID"));
    }
}
