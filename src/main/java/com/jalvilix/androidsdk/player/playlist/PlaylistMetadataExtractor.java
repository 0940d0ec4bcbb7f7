package com.jalvilix.androidsdk.player.playlist;

import android.content.Context;

import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class PlaylistMetadataExtractor {
  private static final String TAG = "JalvilixPlaylistMetadataExtractor";
  private static final String CACHED_PLAYLIST_PREFIX = "cached-playlist";
  private static final String TEMP_FILE_SUFFIX = "m3u8";

  /**
   * Only the tags in this set are applied; any other "#JALVILIX" tag is ignored.
   */
  static final ImmutableSet<String> cuePatterns =
          ImmutableSet.of(
                  "#JALVILIX-STREAM-CUE",
                  "#JALVILIX-STREAM-CUE-SEC",
                  "#JALVILIX-STREAM-INFO",
                  "#JALVILIX-SEGMENT-INFO",
                  "#JALVILIX-STREAM-ID",
                  "#JALVILIX-TIMED-METADATA",
                  "#JALVILIX-CDN-PROVIDER",
                  "#JALVILIX-SESSION-ID"
          );

  private final Context context;
  public PlaylistMetadataExtractor(Context context) {
    this.context = context;
  }

  public PlaylistMetadata downloadPlaylist(String playlistUrl) throws IOException {
    // A new temp file is created in the app cache on every call, and deleted once it is parsed.
    File cachedPlaylistFile = File.createTempFile(CACHED_PLAYLIST_PREFIX, TEMP_FILE_SUFFIX, context.getCacheDir());

    try {
      JalvilixNetwork.wgetToFile(playlistUrl, 3, cachedPlaylistFile);
      AnvtLog.d(TAG, "Downloaded playlist.");
    } catch (IOException e) {
      // A failed download is logged, its temp file deleted, and the error thrown to the caller.
      e.printStackTrace();
      cachedPlaylistFile.delete();
      throw e;
    }

    try {
      return parsePlaylist(cachedPlaylistFile);
    } finally {
      cachedPlaylistFile.delete();
    }
  }

  public PlaylistMetadata parsePlaylist(File cachedPlaylistFile) throws IOException {
    PlaylistMetadata.Builder builder = PlaylistMetadata.builder();

    try (BufferedReader br = new BufferedReader(new FileReader(cachedPlaylistFile.getAbsolutePath()))) {
      String line;

      // Read the file one line at a time
      while ((line = br.readLine()) != null) {
        if (line.contains(":") && line.startsWith("#JALVILIX")) {
          String cue = line.substring(0, line.indexOf(':'));

          if (cuePatterns.contains(cue)) {
            // The value follows the colon, with or without spaces before it; a line that ends at
            // the colon gives "".
            String value = line.substring(line.indexOf(':') + 1).trim();
            // A tag that appears more than once is applied again for each line, in file order.
            applyTag(builder, cue, value);
          }
        }
      }
    }


    return builder.build();
  }

  private void applyTag(PlaylistMetadata.Builder builder, String cue, String value) {
    switch (cue) {
      case "#JALVILIX-STREAM-CUE":
        builder.streamCue(value);
        break;
      case "#JALVILIX-STREAM-CUE-SEC":
        builder.streamCueSec(value);
        break;
      case "#JALVILIX-STREAM-INFO":
        builder.streamInfo(value);
        break;
      case "#JALVILIX-SEGMENT-INFO":
        builder.segmentInfo(value);
        break;
      case "#JALVILIX-STREAM-ID":
        builder.streamId(value);
        break;
      case "#JALVILIX-TIMED-METADATA":
        builder.timedMetadata(value);
        break;
      case "#JALVILIX-CDN-PROVIDER":
        builder.cdnProvider(value);
        break;
      case "#JALVILIX-SESSION-ID":
        builder.sessionId(value);
        break;
    }
  }
}
