/*
 * Wraps an ExoPlayer instance behind the BasePlayer2 control methods (load, start, pause, resume,
 * seek, stop, volume and mute) and turns its callbacks into SDK video and internal events. load()
 * rewrites the playable's URL for its stream type and may build a StreamController for a
 * server-side ad and chapter timeline. It then hands off to the ImaStreamManager ad controller or
 * calls startPlayback(), which builds the player and media source on the main looper. Most
 * ExoPlayer calls are posted to the main looper, and reads needed by the calling thread (position,
 * duration, ad state, speed, language) wait a bounded time on a FutureTask. A periodic
 * checkPlaybackProgress() drives the load timeout, buffering and stall detection, DVR clock
 * advance, live suspension after a long pause, and playhead events. Per-load state is cleared by
 * resetComponent() before each load, and errors go through handlePlayerError(), which sets
 * inErrorState and returns the player to Idle.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.playback.OfflineDownloadAPIImpl;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.Playable.Format2;
import com.jalvilix.androidsdk.player.playlist.PlaylistMetadataExtractor;
import com.jalvilix.androidsdk.player.stream.PlaylistLoader;
import com.jalvilix.androidsdk.player.stream.StreamCallbacks;
import com.jalvilix.androidsdk.player.stream.StreamController;
import com.jalvilix.androidsdk.player.stream.StreamParser;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixErrorData;
import com.jalvilix.androidsdk.util.JalvilixErrorLogger;
import com.jalvilix.androidsdk.util.JalvilixHttpDataSource;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.AnvtProfiler;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;
import com.jalvilix.androidsdk.util.dash.AktaDashManifest;
import com.jalvilix.androidsdk.util.dash.AktaDashManifestParser;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.XmlPullParserUtil;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ExoPlayer-backed player implementation.
 */
public class JalvilixPlayer extends BasePlayer2 {
    /**
     * Tag for most AnvtLog calls in this class; a few calls pass their own literal tags instead.
     */
    private static final String LOG_TAG = "f";

    /**
     * Longest time, in milliseconds, a caller waits for a FutureTask posted to the main looper. On
     * timeout each caller falls back to its own default: -1 for position and speed, 0 for
     * duration, and the previous playingAd value for the ad check. getCurrentLanguage waits 500 ms
     * instead.
     */
    private static final int FUTURE_TIMEOUT_MS = 200;

    // Runs metadata publishing off the main thread
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Held weakly so the player does not keep the hosting Context alive. onVideoSizeChanged and
     * both player builders dereference get() directly, so the context must outlive playback.
     */
    protected final WeakReference<Context> contextRef;
    /**
     * View the video renders into. SurfaceCallback re-binds the output when its surface is created
     * or destroyed, and onStateReady2 binds the surface once the player is ready.
     */
    private final JalvilixSurfaceView surfaceView;
    /**
     * Package-private player, built on the main looper by prepare2() or startPlayback() and
     * released and nulled by clearPlayer(). Because of this lifecycle, nearly every use checks it
     * for null first.
     */
    ExoPlayer exoPlayer;
    /**
     * Main-looper handler passed to the media source, so MediaLoadListener and LoadErrorListener
     * callbacks arrive on the main thread.
     */
    private final Handler mainHandler;
    /**
     * Receives ID3 TXXX values and emsg payloads from onMetadata. It is set through setAdsListener
     * and is not cleared by resetComponent.
     */
    private ImaStreamManager.MetadataListener adsListener;
    /**
     * Kept so that clearPlayer() can remove the same listener instance that was added before the
     * player is released.
     */
    private PlayerListener playerListener;

    /**
     * Shared as the transfer listener of both data-source factories, so its bandwidth estimate
     * covers all HTTP media loading. onClose sets it to null.
     */
    private DefaultBandwidthMeter bandwidthMeter;
    /**
     * Created once in the constructor and reused by every player built afterwards. onTracksChanged
     * and findTrackIndexForLanguage read its mapped track info, and hideVideoView sets it to null
     * after close.
     */
    private DefaultTrackSelector trackSelector;
    /**
     * Factory behind the HLS, DASH and progressive sources created in startPlayback, including the
     * rebuilt source when client-side ads are configured.
     */
    private DataSource.Factory defaultDataSourceFactory;
    /**
     * Factory built on JalvilixHttpDataSource; it is used only as the upstream of cacheFactory in
     * prepare2.
     */
    private DataSource.Factory jalvilixDataSourceFactory;
    /**
     * Cache-backed factory built in prepare2 over the offline download cache. Its write sink
     * factory is null, so it reads cached data but does not write newly loaded data into the
     * cache.
     */
    private DataSource.Factory cacheFactory;
    /**
     * Created lazily in setAdContainer once a container is supplied. startAdPlayback routes
     * through it, clearPlayer and resetAds stop it, and onClose schedules its destruction and
     * drops it.
     */
    private ImaStreamManager adsController;
    /**
     * Prefix for text tracks that have no language. In the event map the suffix is the group
     * index: the third group gives "Subtitles2". In ccLanguages a counter starting at 1 is used
     * instead: the first unlabeled handled track gives "Subtitles1".
     */
    private final String subtitleLabel = "Subtitles";

    // Period handling...
    private Timeline.Period reusablePeriod = new Timeline.Period();
    /**
     * Start time of the DASH period whose metadata was last published. onPeriodTransition skips a
     * period with the same start, and resetComponent sets this back to 0.
     */
    private long lastPeriodStartMs = 0;

    /**
     * Collects cues, the stream id, the CDN and the session id from metadata and stream callbacks.
     * resetComponent replaces it with a fresh instance.
     */
    private StreamInfo streamInfo;
    /**
     * Set only when a parsed ad and chapter timeline exists (initStreamFromPlayable,
     * initStreamFromJson or initStreamFromUrls). While set, position comes from playheadMs, VOD
     * seeks go through the controller, playhead events come from onPlayhead, and onMetadata
     * ignores GEOB and emsg frames.
     */
    private StreamController streamController;

    /**
     * Seek target in milliseconds requested before the player could seek, or -1 when there is
     * none. start2 and onStateReady2 replay it once the player is ready.
     */
    private long pendingSeekMs = -1;
    /**
     * True from the time a player is built until the first READY, the end of playback, or a load
     * timeout. Together with loadStartMs it drives the ExcessiveLoading check in
     * checkPlaybackProgress.
     */
    private boolean loading = false;
    /**
     * Wall-clock time, from System.currentTimeMillis, at which the current player was built; -1
     * before any build.
     */
    private long loadStartMs = -1;
    /**
     * Wall-clock time of the last pause, or -1 after a reset or a restart. shouldSuspend compares
     * it against one minute.
     */
    private long pauseStartMs = -1;

    // Whether a paused live play may be suspended and restored on resume.
    private boolean suspendable = false;
    /**
     * True from the moment suspendPlayback stops the player until restartSession clears it. While
     * it is true, resume2 routes to resumeSuspended.
     */
    private boolean playbackSuspended = false;

    /**
     * Last positive video bitrate seen, or -1 after a reset. Both MediaLoadListener and
     * AnalyticsEventListener update it, and their inequality check keeps a repeated value from
     * being published twice. start2 re-publishes it when it is above 0.
     */
    private long bitrate;
    /**
     * Item currently being played. It is set by load or prepare2 and nulled by resetComponent, and
     * the stream callbacks switch its ad flag between ad and content.
     */
    private Playable playable;
    /**
     * Null after every reset, so load stores the URL as passed in, before ts_play_at or a DASH
     * Location rewrite is applied. A DVR seek restores it so the new offset is appended to the
     * unmodified URL.
     */
    private URL originalUrl;
    /**
     * Last playhead in milliseconds reported through StreamEventListener.onPlayhead.
     * getCurrentPosition2 returns it whenever a streamController exists.
     */
    private long playheadMs;
    /**
     * Position seen on the previous progress tick, or -1 before the first tick. Equal values on
     * consecutive ticks count toward buffering and stall detection.
     */
    private long lastPlayheadMs;
    /**
     * Decoded video size from onVideoSizeChanged; -1 after a reset until a size is reported.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Size of the displayed content box inside the surface view, fitted to the video's aspect
     * ratio in onVideoSizeChanged and returned by getVideoInfo. resetComponent does not clear
     * these two fields.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * DVR position in milliseconds. It is set from the seekTo extra on load, advanced by TICK_MS
     * on each playing tick, and written back to seekTo on errors and session restarts so that a
     * reload resumes near the same point.
     */
    private long liveSeekMs;
    /**
     * Live-window position in milliseconds, set by setLiveWindowPosition and advanced like
     * liveSeekMs. suspendPlayback copies it into liveSeekMs so the restart resumes at that point.
     */
    private long liveWindowMs;
    /**
     * Stream-info metadata that arrives while the player is Idle; flushPendingMetadata replays it
     * in arrival order from start2. A new list is created at each prepare, and clearPlayer sets it
     * to null.
     */
    private ArrayList<JSONObject> pendingMetadata;
    /**
     * Last known result of ExoPlayer's isPlayingAd. isPlayingAd() refreshes it and keeps the old
     * value when the main-thread read fails.
     */
    public Boolean playingAd = false;
    /**
     * Session id taken from the master playlist, the JSON master response, or the current
     * manifest. It is published with VIDEO_PREPARED when non-empty.
     */
    private String sessionId = "";
    /**
     * CDN label published with VIDEO_PREPARED. It stays "unknown" unless an AktaDashManifest
     * supplies a value.
     */
    private String cdnProvider = "unknown";

    /**
     * Converts Player.Listener callbacks into SDK events and state changes. Because the player is
     * built on the main looper, these callbacks run there.
     */
    private class PlayerListener implements Player.Listener {

        /**
         * For HLS, each timeline change downloads the playlist again on a fresh thread and
         * publishes any metadata found in it. The cast to HlsManifest sits inside the try, so a
         * mismatched manifest only logs a warning.
         */
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }

            if (exoPlayer == null) {
                AnvtLog.e(LOG_TAG, "MediaPlayer is null");
                return;
            }

            Object manifest = exoPlayer.getCurrentManifest();

            if (playable != null && playable.getFormat() == Format2.M3U8 && manifest != null) {
                try {
                    HlsManifest hlsManifest = (HlsManifest) manifest;
                    HlsMediaPlaylist playList = hlsManifest.mediaPlaylist;

                    // A separate single-thread executor is created per change. shutdown() lets the
                    // queued task finish but accepts no further tasks, so the thread ends after
                    // the download.
                    ExecutorService playlistService = Executors.newSingleThreadExecutor();
                    playlistService.execute(() -> publishHlsMetadata(playList));
                    playlistService.shutdown();
                } catch (Exception e) {
                    AnvtLog.w(LOG_TAG, String.format("Failed to retrieve Jalvilix Stream Metadata: %s", e.getLocalizedMessage()));
                }
            }

            // Source updates cover live manifest refreshes, which can add a new DASH period whose
            // metadata must be published.
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                onPeriodTransition();
            }
        }

        /**
         * Runs off the main thread. The extractor downloads the playlist at baseUri and returns a
         * JSON object, which is wrapped under jalvilixStreamMetadataJSON so that
         * publishJalvilixMetadata reports CDN and session changes. An empty result publishes
         * nothing, and any failure is only printed.
         */
        private void publishHlsMetadata(HlsMediaPlaylist playlist) {
            try {
                PlaylistMetadataExtractor extractor = new PlaylistMetadataExtractor(contextRef.get());
                JSONObject metadata = extractor.downloadPlaylist(playlist.baseUri).extract();

                if(metadata.length() > 0) {
                    AnvtLog.d(LOG_TAG, "Publishing Jalvilix metadata...");
                    JSONObject anvMetadata = new JSONObject();
                    anvMetadata.put("jalvilixStreamMetadataJSON", metadata);

                    publishJalvilixMetadata(anvMetadata);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports unsupported video or audio as errors, then describes the available caption
         * tracks in two forms: an event map per text group, and the ccLanguages list per handled
         * track.
         */
        @Override
        public void onTracksChanged(Tracks tracks) {
            if (trackSelector == null) return;

            DefaultTrackSelector.MappedTrackInfo mappedTrackInfo =
                    trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo == null) return;

            // Fires only when tracks of that type exist but none can be played. If both video and
            // audio fail, handlePlayerError ignores the second report because inErrorState is
            // already set.
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                handlePlayerError(new Exception("[UnsupportedTrackError] Unsupported video track type"), PlayerErrorType.UnsupportedTrackError);
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                handlePlayerError(new Exception("[UnsupportedTrackError] Unsupported audio track type"), PlayerErrorType.UnsupportedTrackError);
            }

            // The map is keyed by group index and reads only each group's first format. For
            // example, groups [en, no language] give {0: en, 1: Subtitles1}, and one CC-available
            // event is sent per text renderer that has groups.
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                int rendererType = exoPlayer.getRendererType(i);
                if (rendererType == C.TRACK_TYPE_TEXT && mappedTrackInfo.getTrackGroups(i).length > 0) {
                    JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_CC_AVAILABLE, new Bundle());
                    Map<Integer, String> ccMultiList = new HashMap<>();
                    for (int ccIndex = 0; ccIndex < mappedTrackInfo.getTrackGroups(i).length; ccIndex++) {
                        Format format = mappedTrackInfo.getTrackGroups(i).get(ccIndex).getFormat(0);
                        ccMultiList.put(ccIndex, format.language == null ? (subtitleLabel + ccIndex) : format.language);
                    }
                    Bundle b = new Bundle();
                    b.putSerializable("ccListMap", (HashMap) ccMultiList);
                    AnvtLog.d("CCTEST", b.toString());
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_WVTT_CC_AVAILABLE, b);
                }
            }

            // Check for the availability of the CC
            ccLanguages.clear();
            int subCount = 0;

            // Built per track rather than per group, and keeps only tracks reported as
            // FORMAT_HANDLED, so its size and order can differ from the event map. Tracks without
            // a language are numbered from 1 across all text renderers.
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                int rendererType = exoPlayer.getRendererType(i);
                if (rendererType == C.TRACK_TYPE_TEXT) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);
                    if (trackGroups.length > 0) {
                        for (int j = 0; j < trackGroups.length; j++) {
                            TrackGroup trackGroup = trackGroups.get(j);
                            for (int k = 0; k < trackGroup.length; k++) {
                                Format trackFormat = trackGroup.getFormat(k);

                                if (mappedTrackInfo.getTrackSupport(i, j, k) == C.FORMAT_HANDLED) {
                                    if (trackFormat.language != null && !trackFormat.language.isEmpty()) {
                                        ccLanguages.add(trackFormat.language);
                                    } else {
                                        subCount++;
                                        ccLanguages.add(subtitleLabel + subCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            AnvtLog.d(LOG_TAG, "ClosedCaptionLanguageList is ready!");
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        /**
         * The first READY while still Idle ends the prepare profiling started in startPlayback and
         * moves to Ready through onStateReady2. A later READY while ExoPlayer is not actually
         * playing calls pause2, which does nothing unless state is Playing. ENDED goes to
         * onStateEnded2.
         */
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    break;
                case Player.STATE_BUFFERING:
                    break;
                case Player.STATE_READY:
                    if (state == PlayerState.Idle) {
                        AnvtProfiler.stopMethodTracking("mediaPlayer.prepare");
                        onStateReady2();
                    } else if (!exoPlayer.isPlaying()) {
                        pause2();
                    }
                    break;
                case Player.STATE_ENDED:
                    onStateEnded2();
                    break;
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            AnvtLog.d(LOG_TAG, "onPlaybackParametersChanged. Speed: " + playbackParameters.speed);
        }

        /**
         * Falling behind the live window restarts the session instead of reporting an error, but
         * only when the config's anvack value is empty. Other ExoPlaybackException types map to
         * PlayerErrorType; types not listed in the switch, and non-ExoPlayer exceptions, are only
         * logged.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            String errorMsg = "[" + error.errorCode + "] " + error.getErrorCodeName();
            AnvtLog.e(LOG_TAG, errorMsg);

            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                    && JalvilixConfig.getInstance().anvack.isEmpty()) {
                restartSession();
                return;
            }

            if (error instanceof ExoPlaybackException) {
                ExoPlaybackException exoPlayerError = (ExoPlaybackException) error;
                switch (exoPlayerError.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        handlePlayerError(new Exception(errorMsg, error), PlayerErrorType.SourceError);
                        break;

                    case ExoPlaybackException.TYPE_RENDERER: {
                        Exception cause = exoPlayerError.getRendererException();
                        // A renderer failure caused by decoder initialization or subtitle decoding
                        // becomes DecoderInitError; any other renderer cause becomes
                        // RendererInitError.
                        if (cause instanceof MediaCodecRenderer.DecoderInitializationException
                                || cause instanceof SubtitleDecoderException) {
                            handlePlayerError(new Exception(errorMsg, error), PlayerErrorType.DecoderInitError);
                        } else {
                            handlePlayerError(new Exception(errorMsg, error), PlayerErrorType.RendererInitError);
                        }
                        break;
                    }
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        handlePlayerError(new Exception(errorMsg, error), PlayerErrorType.RuntimeError);
                        break;
                }
            }
        }

        /**
         * Sends each entry to a handler by its type. PRIV owners go out as raw timed metadata, and
         * TXXX values go to the ads listener. GEOB and emsg payloads are parsed as JSON into SDK
         * metadata, falling back to the raw bytes when they are not JSON; both are skipped while a
         * streamController owns the timeline.
         */
        @Override
        public void onMetadata(Metadata metadata) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }

            // Metadata that arrives before a playable is set is dropped.
            if (playable == null) return;

            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof PrivFrame) {
                    PrivFrame privFrame = (PrivFrame) entry;
                    // Only the owner string is forwarded, encoded with the platform default
                    // charset; the frame's private data is not included.
                    publishTimedMetadata(privFrame.owner.getBytes());
                } else if (entry instanceof TextInformationFrame) {
                    TextInformationFrame txxx = (TextInformationFrame) entry;

                    if ("TXXX".equals(txxx.id) && adsListener != null) {
                        adsListener.onMetadata(txxx.value);
                    }
                } else if (entry instanceof GeobFrame && streamController == null) {
                    GeobFrame geobFrame = (GeobFrame) entry;
                    try {
                        // Decoded with the platform default charset before the JSON parse is
                        // attempted.
                        String raw = new String(geobFrame.data);
                        JSONObject json = ANVUtilityFunctions.parseANVMetadata(new JSONObject(raw));
                        publishJalvilixMetadata(json);
                    } catch (JSONException e) {
                        publishTimedMetadata(geobFrame.data);
                    }
                } else if (entry instanceof EventMessage && streamController == null) {
                    EventMessage emsg = (EventMessage) entry;
                    try {
                        String raw = new String(emsg.messageData);

                        // The ads listener receives every emsg payload, JSON or not, before
                        // parsing is tried.
                        if (adsListener != null) adsListener.onMetadata(raw);

                        JSONObject json = ANVUtilityFunctions.parseANVMetadata(new JSONObject(raw));
                        publishJalvilixMetadata(json);
                    } catch (JSONException e) {
                        publishTimedMetadata(emsg.messageData);
                    }
                }
            }
        }

        /**
         * Joins cue texts with newlines and drops the trailing newline, so cues "A" and "B" give
         * "A\nB". An empty list asks the UI to clear the caption box.
         */
        @Override
        public void onCues(List<Cue> cues) {
            if (cues.size() > 0) {
                final StringBuilder sb = new StringBuilder();
                for (Cue cue : cues) {
                    sb.append(cue.text).append('\n');
                }

                Bundle data = new Bundle();
                data.putString("caption", sb.substring(0, sb.length() - 1));
                data.putBoolean("is608", false);
                JalvilixSDK.publishInternalEvent(PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX, data);
            } else {
                JalvilixSDK.publishInternalEvent(PlayerEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            }
        }

        /**
         * An automatic transition into the next period repeats the DASH period metadata check, as
         * a live source update does.
         */
        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                onPeriodTransition();
            }
        }
    }

    /**
     * Keeps the player's video output in step with the surface view's lifecycle. It is installed
     * when a player is built and removed in clearPlayer.
     */
    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder) {
        }

        /**
         * Passes the holder on unchanged. Only a null holder clears the output; any other holder
         * re-binds the view's current surface.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            updateVideoSurface(holder);
        }

        /**
         * Called on surface events, which can arrive after close; the closed check keeps them from
         * reaching a released player.
         */
        private void updateVideoSurface(SurfaceHolder holder) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }
            AnvtLog.d(LOG_TAG, "updateVideoSurface");

            if (exoPlayer != null) {
                if (holder == null) {
                    exoPlayer.clearVideoSurface();
                } else {
                    // Binds the surface of surfaceView's own holder, not the surface of the holder
                    // argument.
                    exoPlayer.setVideoSurface(surfaceView.getHolder().getSurface());
                }
            }
        }
    }

    /**
     * Attached only to HLS and DASH sources, with callbacks delivered through mainHandler. Here
     * load errors are logged and do not stop playback.
     */
    private class MediaLoadListener implements MediaSourceEventListener {

        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                  LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            AnvtLog.i(LOG_TAG, "Load started.");
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                                boolean wasCanceled) {
            // Canceled loads are not sent to the error logger.
            if (!wasCanceled) {
                JalvilixErrorLogger.log(new JalvilixErrorData(loadEventInfo, error));
            }
            AnvtLog.e(LOG_TAG, "Load error.");
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                        MediaLoadData mediaLoadData) {
            AnvtLog.e(LOG_TAG, "Upstream discarded.");
        }

        /**
         * Video or muxed (TRACK_TYPE_DEFAULT) formats with a positive bitrate that differs from
         * the cached one update the cache. For example, a change from 1200000 to 2500000 while
         * Playing publishes 2500000; before Ready only the cache changes, and start2 publishes it
         * later.
         */
        @Override
        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                              MediaLoadData mediaLoadData) {
            if (mediaLoadData.trackFormat != null
                    && (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO
                    || mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT)
                    && bitrate != mediaLoadData.trackFormat.bitrate
                    && mediaLoadData.trackFormat.bitrate > 0) {
                bitrate = mediaLoadData.trackFormat.bitrate;

                if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state))
                    return;
                Bundle b = new Bundle();
                b.putInt("bitrate", mediaLoadData.trackFormat.bitrate);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, b);
            }
        }
    }

    /**
     * Used only for progressive MP4. Any load error, canceled or not, is treated as fatal and
     * reported as LoadError.
     */
    private class LoadErrorListener implements MediaSourceEventListener {

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
                                boolean wasCanceled) {
            handlePlayerError(new Exception("[LoadError] " + error.getMessage(), error), PlayerErrorType.LoadError);
        }
    }

    /**
     * Player analytics callbacks: a second source of bitrate, the video size used for view
     * fitting, and DRM session errors.
     */
    private class AnalyticsEventListener implements AnalyticsListener {

        /**
         * Reads the bitrate from the decoder input format. It shares the bitrate field with
         * MediaLoadListener, so whichever path sees a new value first publishes it, and the other
         * then finds no change.
         */
        @Override
        public void onVideoInputFormatChanged(EventTime eventTime,
                                              Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
            if (format != null && bitrate != format.bitrate && format.bitrate > 0) {
                bitrate = format.bitrate;

                if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state))
                    return;
                Bundle b = new Bundle();
                b.putInt("bitrate", format.bitrate);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, b);
            }
        }

        /**
         * Caches the decoded size, fits it into the measured view, and publishes both sizes.
         */
        @Override
        public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }

            videoWidth = videoSize.width;
            videoHeight = videoSize.height;

            // The measured view size is capped at the display size in pixels before fitting.
            DisplayMetrics dm = contextRef.get().getResources().getDisplayMetrics();
            viewWidth = Math.min(surfaceView.getMeasuredWidth(), dm.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), dm.heightPixels);

            // Calculate the actual content size by trying both w/h ratio and h/w ratio
            double whRatio = ((double) videoWidth) / videoHeight;
            int width_1 = (int) (viewHeight * whRatio);
            int height_1 = viewHeight;
            double hwRatio = ((double) videoHeight) / videoWidth;
            int width_2 = viewWidth;
            int height_2 = (int) (((double) viewWidth) * hwRatio);
            // In a landscape view the content is first fitted to the view's height, in a portrait
            // view to its width; the other fit is used if the first overflows. Example: a
            // 1440x1080 video in a 1920x1080 view gives width_1 = 1440, which fits, so the result
            // is 1440x1080. A 1920x1080 video in a 1080x1920 view gives height_2 = 607, so the
            // result is 1080x607.
            if (viewWidth > viewHeight) {
                if (width_1 <= viewWidth) {
                    viewWidth = width_1;
                    viewHeight = height_1;
                } else {
                    viewWidth = width_2;
                    viewHeight = height_2;
                }
            } else {
                if (height_2 <= viewHeight) {
                    viewWidth = width_2;
                    viewHeight = height_2;
                } else {
                    viewWidth = width_1;
                    viewHeight = height_1;
                }
            }

            // Send event
            Bundle b = new Bundle();
            b.putInt("width", videoWidth);
            b.putInt("height", videoHeight);
            b.putInt("viewWidth", viewWidth);
            b.putInt("viewHeight", viewHeight);

            AnvtLog.d(LOG_TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + videoSize.width + " | " + videoSize.height);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED, b);
        }

        /**
         * DRM session failures stop playback as DrmError.
         */
        @Override
        public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
            handlePlayerError(new Exception("[DrmError] " + error.getMessage(), error), PlayerErrorType.DrmError);
        }
    }

    /**
     * Builds the pieces that later loads share: the bandwidth meter, the adaptive track selector
     * and both data-source factories. The ExoPlayer itself is created per load on the main looper.
     * The constructor ends with the base class's initialize().
     */
    public JalvilixPlayer(Context context, JalvilixSurfaceView surfaceView) {
        this.contextRef = new WeakReference<>(context);
        this.surfaceView = surfaceView;
        this.mainHandler = new Handler(Looper.getMainLooper());

        // Enable automatic persistent cookie store
        CookieManager cookieManager = new CookieManager();
        // Replaces the process-wide default CookieHandler, so cookies set on any HttpURLConnection
        // in the app, including the HTTP data sources, are kept for later requests.
        CookieHandler.setDefault(cookieManager);

        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        // The arguments are, in order: the configured minimum buffered time before switching up,
        // the configured maximum before switching down, 15000 ms retained after a discard, and use
        // of 75% of the estimated bandwidth.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(JalvilixConfig.getInstance().video.minDurationForQualityIncreaseMs,
                        JalvilixConfig.getInstance().video.maxDurationForQualityDecreaseMs, 15000, 0.75f);

        trackSelector =
                new DefaultTrackSelector(context, videoTrackSelectionFactory);
        defaultDataSourceFactory = createDefaultDataSourceFactory(context, bandwidthMeter);
        jalvilixDataSourceFactory = createJalvilixDataSourceFactory(context, bandwidthMeter);

        this.initialize();
    }

    /**
     * Returns null after close, once hideVideoView has run.
     */
    public DefaultTrackSelector getTrackSelector() { return trackSelector; }

    /**
     * When an ad controller and a live ad container both exist, posts the ad stream request to the
     * main looper and returns true at once, leaving playback to the controller. In every other
     * case, including a throwable while reading the playable, it falls back to startPlayback().
     */
    private boolean startAdPlayback() {
        try {
            if (adsController != null) {
                String customAssetKey = playable.getGamCustomAssetKey();
                URL lastRequestedPlayURL = playable.getCurrentPlayURL();
                Format2 playType = playable.getFormat();

                // Hook to playview via adContainer
                if (adContainerRef != null && adContainerRef.get() != null) {
                    ViewGroup adContainer = adContainerRef.get();
                    new Handler(Looper.getMainLooper())
                        .post(() -> loadAdsInView(adContainer, lastRequestedPlayURL, playType, customAssetKey));
                    return true;
                }
            }
        } catch (Throwable t) {
            AnvtLog.e(LOG_TAG, t.getMessage());
        }

        return startPlayback();
    }

    /**
     * Runs on the main looper; initialize must come before requestStream. Failures are swallowed,
     * so a failed ad request does not start playback from here.
     */
    private void loadAdsInView(ViewGroup adViewGroup, URL playURL, Format2 playType, String customAssetKey) {
        try {
            adsController.initialize(adViewGroup);
            adsController.requestStream(playURL.toString(), playType, customAssetKey);
        } catch (Throwable ignored) {}
    }

    /**
     * The listener stays in place across loads until it is replaced.
     */
    public void setAdsListener(ImaStreamManager.MetadataListener listener) {
        adsListener = listener;
    }

    /**
     * A non-immediate close first stops playback so that listeners get VIDEO_ENDED. The executor
     * then stops accepting metadata tasks, and the ad controller is scheduled for destruction.
     */
    @Override
    protected void onClose(boolean immediate) {
        if (!immediate) {
            stop2();
        }

        // resetComponent returns early once isClosed() is true, so it runs before super.onClose.
        resetComponent();
        super.onClose(immediate);
        executor.shutdown();

        if (adsController != null) {
            adsController.scheduleDestroy();
            adsController = null;
        }
        bandwidthMeter = null;
        defaultDataSourceFactory = null;
        // Posted after clearPlayer, which resetComponent queued, so the main looper releases the
        // player before the view is hidden and the track selector dropped.
        new Handler(Looper.getMainLooper()).post(this::hideVideoView);
    }

    /**
     * Runs on the main looper as the final step of close.
     */
    private void hideVideoView() {
        surfaceView.setVisibility(View.INVISIBLE);
        trackSelector = null;
    }

    /**
     * Clears per-load state so the next load starts fresh; load, prepare2 and onClose call it.
     * Player release is posted, while the fields below are cleared at once. Because startPlayback
     * also posts to the same looper, clearPlayer runs before the next player is built.
     */
    @Override
    public void resetComponent() {
        AnvtLog.d(LOG_TAG, "V4Player resetComponent fired");

        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        // ExoPlayer must be released on the thread it was built on, the main looper.
        new Handler(Looper.getMainLooper()).post(this::clearPlayer);
        lastPeriodStartMs = 0;
        playable = null;
        originalUrl = null;
        streamInfo = new StreamInfo();
        streamController = null;
        bitrate = -1;
        playheadMs = -1;
        lastPlayheadMs = -1;
        videoWidth = -1;
        videoHeight = -1;
        liveSeekMs = -1;
        liveWindowMs = -1;
        suspendable = false;
        playbackSuspended = false;
        pauseStartMs = -1;
        playingAd = false;
        sessionId = "";
        cdnProvider = "unknown";
        super.resetComponent();
    }

    /**
     * Detaches the surface listener first, so a surface event cannot bind the player being
     * released. pendingMetadata becomes null, so metadata arriving before the next prepare is not
     * queued.
     */
    private void clearPlayer() {
        surfaceView.setSurfaceChangeListener(null);

        if (exoPlayer != null) {
            exoPlayer.clearVideoSurface();
            exoPlayer.removeListener(playerListener);
            exoPlayer.release();
        }

        if (adsController != null) {
            adsController.stop();
        }

        exoPlayer = null;
        playerListener = null;
        pendingMetadata = null;
    }

    /**
     * Must not be called on the main thread: there the posted task cannot run until this method
     * returns, so it waits the full timeout and returns the previous playingAd.
     * checkPlaybackProgress calls it on each tick.
     */
    private synchronized boolean isPlayingAd() {
        FutureTask<Boolean> checkIsPlayingAd = new FutureTask<>(this::queryIsPlayingAd);
        new Handler(Looper.getMainLooper()).post(checkIsPlayingAd);

        try {
            playingAd = checkIsPlayingAd.get(FUTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error in isPlayingAd: " + e.getLocalizedMessage());
        }

        return playingAd;
    }

    /**
     * False when no player exists.
     */
    private Boolean queryIsPlayingAd() throws Exception {
        return exoPlayer != null ? exoPlayer.isPlayingAd() : false;
    }

    /**
     * This is to set the MediaSource to the builder and prepare the player
     * @param mediaItem the media source to play
     */
    @Override
    public void prepare2(MediaItem mediaItem, Playable playable) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Resets first. If the item's extras carry a "json" string, a StreamController is built
        // from it before the playable is stored; a JSON error only skips the controller.
        resetComponent();

        MediaMetadata metadata = mediaItem.mediaMetadata;
        Bundle extras = metadata.extras;
        if (extras != null && extras.containsKey("json")) {
            try {
                String str = extras.getString("json");
                JSONObject jsonObject = new JSONObject(str);
                initStreamFromJson(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.playable = playable;

        // A null format stops here, and no player is built.
        if (playable.getFormat() == null) {
            AnvtLog.e(LOG_TAG, "Unsupported video format at");
            return;
        } else {
            setState(PlayerState.Idle, "prepare()");
            pendingMetadata = new ArrayList<>();
        }

        // The player is built on the main looper under the object's monitor, so it cannot
        // interleave with the synchronized control methods.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalvilixPlayer.this) {
                    if (isClosed()) {
                        AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                        return;
                    }

                    // Default track-selection parameters from DownloadHelper for this context
                    // replace whatever the shared trackSelector held.
                    DefaultTrackSelector.Parameters trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(contextRef.get());
                    // Reads from the download cache first and fetches anything absent through
                    // jalvilixDataSourceFactory.
                    cacheFactory = new CacheDataSource.Factory().setCache(OfflineDownloadAPIImpl.downloadCache)
                    .setUpstreamDataSourceFactory(jalvilixDataSourceFactory)
                    .setCacheWriteDataSinkFactory(null);

                    // Unlike startPlayback, there is no custom load control, no media source event
                    // listener and no profiling start here; DefaultMediaSourceFactory picks the
                    // source type from the item.
                    exoPlayer = new ExoPlayer.Builder(contextRef.get())
                        .setTrackSelector(trackSelector)
                        .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheFactory))
                        .build();

                    exoPlayer.setTrackSelectionParameters(trackSelectorParameters);

                    // true lets ExoPlayer manage audio focus.
                    exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);
                    playerListener = new PlayerListener();
                    exoPlayer.addListener(playerListener);
                    exoPlayer.addAnalyticsListener(new AnalyticsEventListener());
                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());
                    surfaceView.requestFocus();
                    // Output stays cleared until the surface callback or onStateReady2 binds a
                    // valid surface.
                    exoPlayer.clearVideoSurface();
                    exoPlayer.setMediaItem(mediaItem);
                    exoPlayer.prepare();
                    exoPlayer.setPlayWhenReady(true);
                    surfaceView.setVisibility(View.VISIBLE);

                    // The ExcessiveLoading timeout is measured from here, when the player is
                    // built, not from when prepare2 was called.
                    loadStartMs = System.currentTimeMillis();
                    loading = true;
                }
            }
        });
    }

    /**
     * Returns milliseconds. With a StreamController it uses the controller's content duration in
     * seconds × 1000 (1834.5 s gives 1834500). Otherwise it reads ExoPlayer's content duration
     * once Ready, Playing or Paused, and returns 0 in other states.
     */
    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return 0L;
        }
        if (exoPlayer == null || playable == null)
            return 0;

        if (streamController != null) {
            return (long) (streamController.getContentDuration() * 1000.0);
        } else if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
            // Queried on the main thread
            return queryDuration();
        }

        return 0L;
    }

    private Long queryDuration() {
        // The duration is read on the main thread and waited for up to FUTURE_TIMEOUT_MS. When the
        // call itself runs on the main thread, the task runs in place.
        FutureTask<Long> getDuration = new FutureTask<>(this::fetchDuration);
        runOnMainThread(getDuration);

        try {
            return getDuration.get(FUTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player duration: " + e.getLocalizedMessage());
        }
        // Any failed or timed-out read gives a duration of 0.
        return 0L;
    }

    /**
     * While an ad plays, ExoPlayer's content duration is that of the content, not the ad.
     */
    private Long fetchDuration() throws Exception {
        return exoPlayer != null ? exoPlayer.getContentDuration() : 0;
    }

    /**
     * Returns 0 while Idle. With a StreamController it returns the last playhead that controller
     * reported; otherwise it reads ExoPlayer's position on the main looper and returns -1 if that
     * read fails.
     */
    @Override
    public synchronized long getCurrentPosition2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return 0L;
        }
        if (state == PlayerState.Idle) {
            return 0;
        }
        if (streamController != null) {
            return playheadMs;
        } else {
            return queryPosition();
        }
    }

    /**
     * -1 signals a failed read, and checkPlaybackProgress skips that tick.
     */
    private Long queryPosition() {
        FutureTask<Long> getPosition = new FutureTask<>(this::fetchPosition);
        runOnMainThread(getPosition);

        try {
            return getPosition.get(FUTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player position: " + e.getLocalizedMessage());
        }

        return -1L;
    }

    private Long fetchPosition() throws Exception {
        if (exoPlayer != null) {
            long currentPos = exoPlayer.getCurrentPosition();

            final Timeline timeline = exoPlayer.getCurrentTimeline();
            if (exoPlayer.isCurrentMediaItemLive() && !timeline.isEmpty()) {
                // For live contents, make the position relative to the window
                Timeline.Period period = timeline.getPeriod(exoPlayer.getCurrentPeriodIndex(), reusablePeriod);
                // For example, a position of 5000 with a period position in the window of -120000
                // gives 125000.
                currentPos -= period.getPositionInWindowMs();
            }

            return currentPos;
        } else {
            return 0L;
        }
    }

    /**
     * Only DVR playables accept it. liveSeekMs is overwritten only when a DVR seek is already
     * active (above 0). Any exception, including one caused by a null playable, returns false.
     */
    @Override
    public boolean setLiveWindowPosition(long position) {
        try {
            if (playable.isLiveDVR()) {
                if (liveSeekMs > 0) {
                    liveSeekMs = position;
                }
                liveWindowMs = position;
                return true;
            }
        } catch (Exception e) { /*ignored*/ }

        return false;
    }

    /**
     * Has no effect until setAdContainer has created the ad controller.
     */
    @Override
    public void setAdRequestParams(Map<String, String> params) {
        if (adsController != null) {
            adsController.updateAdTagParameters(params);
        }
    }

    /**
     * -1 means there is no StreamController timeline to convert against.
     */
    @Override
    public double convertToStreamTime(double playheadSec) {
        if (streamController == null) {
            return -1;
        } else {
            return streamController.toStreamTime(playheadSec);
        }
    }

    /**
     * Shows the surface again when Ready, hidden, and not needing focus; the change is posted to
     * the main looper.
     */
    @Override
    public void onVisibilityChanged(boolean myViewNeedsFocus) {
        if (state == PlayerState.Ready && surfaceView.getVisibility() != View.VISIBLE && !myViewNeedsFocus) {
            setVisibility(View.VISIBLE);
        }

        super.onVisibilityChanged(myViewNeedsFocus);
    }

    /**
     * The task is posted and not awaited, so the call returns before the speed changes.
     */
    @Override
    public void setSpeed(float speed) {
        FutureTask<Boolean> setSpeed = new FutureTask<>(() -> applySpeed(speed));
        new Handler(Looper.getMainLooper()).post(setSpeed);
    }

    private Boolean applySpeed(float speed) throws Exception {
        if (exoPlayer != null) {
            exoPlayer.setPlaybackSpeed(speed);
        }
        return true;
    }

    @Override
    public float getSpeed() {
        // An app's thread reads the speed on the main thread, like the position; -1 when it fails.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // On the main looper the task calls getSpeed again, the looper check is false there,
            // and ExoPlayer is read directly.
            FutureTask<Float> getSpeed = new FutureTask<>(this::getSpeed);
            new Handler(Looper.getMainLooper()).post(getSpeed);
            try {
                return getSpeed.get(FUTURE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                AnvtLog.e(LOG_TAG, "Error getting playback speed: " + e.getLocalizedMessage());
                return -1;
            }
        }
        // -1 when no player exists.
        return exoPlayer != null ? exoPlayer.getPlaybackParameters().speed : -1;
    }

    /**
     * false without a StreamController.
     */
    @Override
    public boolean selectStream(String streamId) {
        return streamController != null ? streamController.selectStream(streamId) : false;
    }

    /**
     * Returns a group index within a text renderer, not a track index. For groups [en, es], "es"
     * gives 1 and "fr" gives 0 through the default. A null language, absent mapped info, or no
     * text groups gives -1.
     */
    @Override
    public int findTrackIndexForLanguage(String language) {
        DefaultTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        int trackIndex = -1;

        if (language != null && info != null) {
            for (int i = 0; i < info.getRendererCount(); i++) {
                if (info.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    TrackGroupArray trackGroups = info.getTrackGroups(i);
                    for (int j = 0; j < trackGroups.length; j++) {
                        TrackGroup trackGroup = trackGroups.get(j);
                        for (int k = 0; k < trackGroup.length; k++) {
                            Format format =trackGroup.getFormat(k);
                            if (Objects.equals(format.language, language)) {
                                // break leaves only the track loop, so scanning continues and a
                                // later matching group, even in another text renderer, replaces
                                // this index.
                                trackIndex = j;
                                break;
                            }
                        }
                    }

                    // Default to the first text track when no language matches
                    if (trackIndex == -1 && trackGroups.length > 0) {
                        trackIndex = 0;
                    }
                }
            }
        }

        return trackIndex;
    }

    /**
     * Waits up to 500 ms, longer than the other main-thread reads, and falls back to the base
     * class's value on failure.
     */
    @Override
    public String getCurrentLanguage() {
        FutureTask<String> getCurrentLanguage = new FutureTask<>(this::queryCurrentLanguage);
        new Handler(Looper.getMainLooper()).post(getCurrentLanguage);
        try {
            return getCurrentLanguage.get(500, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player position: " + e.getLocalizedMessage());
        }

        return super.getCurrentLanguage();
    }

    /**
     * An empty string means no text group is selected. "und" means a selected group whose format
     * has no language. Any throwable also leaves the empty string.
     */
    private String queryCurrentLanguage() throws Exception {
        String language = "";

        try {
            final List<Tracks.Group> textGroups =
                    exoPlayer.getCurrentTracks().getGroups()
                            .stream()
                            .filter(JalvilixPlayer::isSelectedTextGroup)
                            .collect(Collectors.toList());

            // Only the first selected text group, and only its first format, decides the language.
            if (textGroups.size() > 0) {
                Format format = textGroups.get(0)
                        .getMediaTrackGroup()
                        .getFormat(0);

                language = format.language != null ? format.language : "und";
            }
        } catch (Throwable e) {
            // ignored...
        }

        return language;
    }

    /**
     * Tracks.Group.isSelected is true when at least one track in the group is selected.
     */
    private static boolean isSelectedTextGroup(Tracks.Group group) {
        return group.getType() == C.TRACK_TYPE_TEXT && group.isSelected();
    }

    /**
     * Returns the sizes cached by onVideoSizeChanged. A video size of -1 means none has been seen
     * since the last reset.
     */
    @Override
    public JSONObject getVideoInfo() {
        JSONObject videoInfo = new JSONObject();

        try {
            videoInfo.put("width", videoWidth);
            videoInfo.put("height", videoHeight);
            videoInfo.put("viewWidth", viewWidth);
            videoInfo.put("viewHeight", viewHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return videoInfo;
    }

    /**
     * Returns true and publishes VIDEO_MUTED as soon as the change is posted, before it is
     * applied. The stored volume is left unchanged so that unmute can restore it.
     */
    @Override
    public synchronized boolean mute() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null)
            return false;

        try {
            new Handler(Looper.getMainLooper()).post(this::applyMute);

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_MUTED, null);
            return true;
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "mute has failed: " + e);
            return false;
        }
    }

    private void applyMute() {
        if (exoPlayer != null) {
            exoPlayer.setVolume(0);
        }
    }

    /**
     * Valid only from Playing. It records whether the stream is live and when the pause began, so
     * that shouldSuspend can stop a live stream after a minute. State becomes Paused only when the
     * posted task runs.
     */
    @Override
    public synchronized boolean pause2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (state != PlayerState.Playing) {
            AnvtLog.e(LOG_TAG, "Pause video has failed for the current state: " + state);
            return false;
        }

        // VOD pauses are never suspended.
        suspendable = isLiveStream();
        pauseStartMs = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(this::applyPause);

        return true;
    }

    /**
     * The state change and events happen only if a player still exists when the task runs.
     */
    private void applyPause() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            setState(PlayerState.Paused, "pause()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
            JalvilixSDK.publishInternalEvent(PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }

    /**
     * Periodically checks playback progress for loading timeouts, buffering, stalls
     * and playhead updates.
     */
    @Override
    public synchronized void checkPlaybackProgress() {
        // Runs once per tick of TICK_MS and holds the monitor for the whole tick, including its
        // main-thread waits.
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (state == PlayerState.Idle) {
            // Check for the loading state to time out
            if (loading && (System.currentTimeMillis() - loadStartMs) > JalvilixConfig.getInstance().video.playerLoadThresholdMs) {
                // loading is cleared first so the timeout is reported once. With a threshold of
                // 20000 ms, a player built at t = 0 fails on the first tick after t = 20000.
                loading = false;
                handlePlayerError(new Exception("[ExcessiveLoading] Player loading for too long"), PlayerErrorType.ExcessiveLoading);
            }
            return;
        }

        if (this.exoPlayer == null) {
            AnvtLog.e(LOG_TAG, "Media Player unavailable. Trying to access getCurrentPosition(). Returning.");
            return;
        }

        // A live stream paused for over a minute is stopped here, and the tick does nothing more.
        if (shouldSuspend()) {
            return;
        }

        long newPosition = queryPosition();

        // A failed position read skips the tick without touching any counters.
        if (newPosition == -1) return;

        if (lastPlayheadMs == -1) {
            // First time being called
            lastPlayheadMs = newPosition;
            sameTicks = 0;
        } else {
            // Buffering detection
            if (lastPlayheadMs == newPosition && !buffering && state == PlayerState.Playing) {
                // Five consecutive ticks at the same position while Playing, about 5 × TICK_MS,
                // start buffering; the counter restarts afterwards.
                sameTicks++;
                if (sameTicks >= 5) {
                    buffering = true;
                    sameTicks = 0;
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            } else {
                // The first tick at which the position moves ends buffering; any other case just
                // resets the counter.
                if (buffering && lastPlayheadMs != newPosition) {
                    sameTicks = 0;
                    buffering = false;
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                } else {
                    sameTicks = 0;
                }
            }

            // For DVR, we adjust our seek time...
            if (liveSeekMs > 0 && state == PlayerState.Playing) {
                // The DVR positions advance by one tick of wall time while playing, so that a
                // reload resumes close to the live point the viewer had reached.
                liveSeekMs += TICK_MS;
            }
            if (liveWindowMs > 0 && state == PlayerState.Playing) {
                liveWindowMs += TICK_MS;
            }

            // Stall detection
            if (state == PlayerState.Playing && (lastPlayheadMs == newPosition)) {
                // Counts apart from sameTicks and keeps running through buffering.
                stallTicks++;

                // The limit is the configured stall time divided by TICK_MS. For example, 30000 ms
                // with 500 ms ticks gives 60, so the 61st identical tick raises ExcessiveStalling.
                if (stallTicks > (JalvilixConfig.getInstance().video.playerStallThresholdMs / TICK_MS)) {
                    stallTicks = 0;
                    handlePlayerError(new Exception("[ExcessiveStalling] Stalled too long"), PlayerErrorType.ExcessiveStalling);
                    return;
                }
            } else if (lastPlayheadMs != newPosition && stallTicks > 0) {
                // The player became un-stalled
                AnvtLog.e(LOG_TAG, "Err count reset");
                stallTicks = 0;
            }

            // The first tick only seeds this value; later ticks compare against it.
            lastPlayheadMs = newPosition;
        }

        // Blocks up to FUTURE_TIMEOUT_MS. While a client-side ad plays, no playhead is published.
        if (!isPlayingAd()) {
            if (streamController != null && state == PlayerState.Playing) {
                // The controller takes seconds, so 12345 ms becomes 12.345; it then reports its
                // own playhead through onPlayhead.
                double sec = ((double) newPosition) / 1000.;
                streamController.updatePlayhead(sec);
            }

            // Send out regular playhead event...
            if (state == PlayerState.Playing && !buffering) {
                // With a StreamController, playhead events come from onPlayhead instead.
                if (streamController != null) return;

                Bundle bundle = new Bundle();
                bundle.putLong("ts", newPosition);
                bundle.putLong("position", newPosition);
                // The duration is read through a second main-thread wait.
                bundle.putLong("duration", queryDuration());
                if (liveSeekMs > 0) {
                    // ct is the DVR position in whole seconds, so 1234567 ms becomes 1234.
                    bundle.putLong("ct", liveSeekMs / 1000);
                }
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundle);
            }
        } else {
            AnvtLog.d(LOG_TAG, "Playing client-side ad...");
        }
    }

    /**
     * Resets, rewrites the playable's URL for its stream type, optionally builds a
     * StreamController, then starts ad-stream or direct playback. It waits on network fetches (10
     * s fetches and the DASH Location lookup) on the calling thread. It returns false for a null
     * URL, a failed VOD master fetch, or a failed stream setup.
     */
    @Override
    public synchronized boolean load(Playable playable) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        // Closes an open buffering state before the reset, so listeners get BUFFERING_COMPLETED
        // for the previous stream.
        if (buffering) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }

        resetComponent();

        URL lastRequestedPlayURL = playable.getCurrentPlayURL();

        // Always null right after resetComponent, so this keeps the URL exactly as passed in.
        if (originalUrl == null) {
            originalUrl = lastRequestedPlayURL;
        }

        if (lastRequestedPlayURL != null) {
            boolean success = true;
            // Ad playables build their timeline from the playable itself and skip the URL rewrite.
            if (playable.isAd()) {
                success = initStreamFromPlayable(playable);
            } else if (playable.getFormat() != Format2.MP4) {
                String playbackUrl = lastRequestedPlayURL.toString();

                // Otherwise, detect DVR/Live and parse server-side ad info, if any.
                if (playable.isLiveDVR() && playable.getExtraInfo().getLong("seekTo") > 0) {
                    // DVR: construct our own ts_play_at...
                    long currentPosMs = playable.getExtraInfo().getLong("seekTo");
                    liveSeekMs = currentPosMs;
                    // The start point is the seek position in seconds plus 30. A seekTo of 600000
                    // ms gives 630, appended as ?ts_play_at=630, or as &ts_play_at=630 when the
                    // URL already has a query.
                    long tsPlayAt = (currentPosMs / 1000) + 30;
                    if (playable.canSeekInLiveWindow(currentPosMs)) {
                        AnvtLog.d(LOG_TAG, "Starting stream at " + tsPlayAt);
                        if (playbackUrl.indexOf('?') != -1) {
                            playbackUrl += "&ts_play_at=" + tsPlayAt;
                        } else {
                            playbackUrl += "?ts_play_at=" + tsPlayAt;
                        }
                    }
                }

                // The master content already on the playable is used if present; otherwise it is
                // fetched. If both are null, the load fails with NetworkError.
                if (playable.isVod()) {
                    String playManifest = playable.getMasterUrlContent();
                    if (playManifest == null) {
                        playManifest = JalvilixAsyncUtil.asyncWget(playbackUrl, 10 * 1000);
                    }
                    if (playManifest == null) {
                        handlePlayerError(new Exception("[NetworkError] Couldn't get master file"), PlayerErrorType.NetworkError);
                        return false;
                    }
                    JSONObject json = null;
                    try {
                        // An M3U8 body supplies a session id from the first line that is an
                        // absolute http URL or starts with "rendition". Its "i" query parameter is
                        // used, or "anvsid" when "i" is absent or empty.
                        if (playManifest.startsWith("#EXTM3U")) {
                            // See if we can extract sessionId
                            String[] split = playManifest.split("\n");
                            for (int i = 0; i < split.length; i++) {
                                if (split[i].startsWith("http")) {
                                    Uri uri = Uri.parse(split[i]);
                                    sessionId = uri.getQueryParameter("i");
                                    if (sessionId == null || sessionId.isEmpty()) {
                                        sessionId = uri.getQueryParameter("anvsid");
                                    }
                                    break;
                                } else if (split[i].startsWith("rendition")) {
                                    Uri uri = Uri.parse(split[i]);
                                    sessionId = uri.getQueryParameter("i");
                                    if (sessionId == null || sessionId.isEmpty()) {
                                        sessionId = uri.getQueryParameter("anvsid");
                                    }
                                    break;
                                }
                            }
                        } else {
                            json = new JSONObject(playManifest);
                        }

                        // Takes effect only for a JSON body. master_m3u8 replaces the play URL,
                        // with a trace added, and session_id is taken. Outside DASH the new master
                        // is fetched so that the stream parser below sees the playlist rather than
                        // the JSON.
                        if (json.optString("master_m3u8", null) != null) {
                            playbackUrl = json.optString("master_m3u8");
                            playbackUrl = UtilityFunctions.addTrace(playbackUrl);
                            sessionId = json.optString("session_id");

                            if (playable.getFormat() != Format2.DASH) {
                                playManifest = JalvilixAsyncUtil.asyncWget(playbackUrl, 10 * 1000);
                            }
                        }
                    } catch (Exception e) {
                        // json parsing error ok
                    }

                    // Advanced VOD experience
                    if (JalvilixConfig.getInstance().video.isAdvancedVodExperienceEnabled) {
                        // A DASH JSON response carrying "breaks" is parsed directly. Everything
                        // else is parsed from the fetched manifest, and a failure there fails the
                        // load.
                        if (json != null && json.has("breaks") && playable.getFormat() == Format2.DASH) {
                            success = initStreamFromJson(json);
                        } else {
                            success = initStreamFromUrls(playbackUrl, playManifest);
                        }
                    }
                }

                if (playable.getFormat() == Format2.DASH) {
                    try {
                        // Live DASH outside /podserve resolves the manifest's Location element.
                        // The fetcher returns the input URL when no Location exists.
                        if (!playable.isVod() && !playbackUrl.contains("/podserve")) {
                            URL url = new URL(playbackUrl);
                            DashLocationFetcher task = new DashLocationFetcher();
                            task.execute(url);
                            // Blocks until the background fetch completes.
                            URL[] result = task.get();
                            playbackUrl = result[0].toString();

                            playbackUrl = UtilityFunctions.addTrace(playbackUrl);
                        }
                    } catch (InterruptedException | ExecutionException | MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // Stored back on the playable, where startPlayback and startAdPlayback read
                    // it.
                    playable.setCurrentPlayUrl(new URL(playbackUrl));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            if (!success) return false;

            this.playable = playable;

            // Ad-stream playback is used only when the ad config activates and the playable has a
            // stream id. Otherwise any previous ad loader is released on the main looper before
            // direct playback.
            if (JalvilixConfig.getInstance().gam.hasRequiredParamsAndActivate() && playable.hasStreamId()) {
                return startAdPlayback();
            } else {
                new Handler(Looper.getMainLooper()).post(this::resetAds);
            }

            return startPlayback();
        } else {
            AnvtLog.e(LOG_TAG, "Invalid Play URL");
            return false;
        }
    }

    /**
     * Runs on the main looper before direct playback so that a previous ad session does not carry
     * over.
     */
    private void resetAds() {
        if (adsController != null) {
            adsController.releaseAdsLoader();
            adsController.stop();
        }
    }

    /**
     * A throwable during creation leaves adsController null, and later ad paths then fall back to
     * direct playback.
     */
    @Override
    public void setAdContainer(ViewGroup adContainer) {
        super.setAdContainer(adContainer);

        try {
            // Create the adsController once an ad container is available
            if (adsController == null && adContainer != null) {
                adsController = new ImaStreamManager(this);
            }
        } catch (Throwable ignored) {
            AnvtLog.d(LOG_TAG, "a");
        }
    }

    /**
     * A suspended live pause, or one that passes the one-minute mark now, restarts the session
     * instead of unpausing. From Ready it delegates to start2; from Paused it unpauses.
     */
    @Override
    public synchronized boolean resume2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (playbackSuspended || shouldSuspend()) {
            return resumeSuspended();
        }

        if (state == PlayerState.Ready) {
            return start2();
        } else if (state != PlayerState.Paused) {
            AnvtLog.e(LOG_TAG, "Resume video has failed for the current state: " + state);
            return false;
        } else {
            new Handler(Looper.getMainLooper()).post(this::applyResume);

            // Unlike pause2, state becomes Playing and the events go out before the posted task
            // resumes the player.
            setState(PlayerState.Playing, "resume()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
            JalvilixSDK.publishInternalEvent(PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
    }

    private void applyResume() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * DVR seeks reload the original URL with a seekTo extra, which load turns into ts_play_at, and
     * return true whatever load returns. Other live streams refuse seeks. Before Ready the target
     * stays in pendingSeekMs and false is returned.
     */
    @Override
    public synchronized boolean seek(long msec) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (playable != null && playable.isLiveDVR()) {
            // RestartTV: reload the original URL at the requested position
            AnvtLog.d(LOG_TAG, "RestartTV: Trying to seek to " + msec);
            // Starts from the URL as first loaded, so the previous ts_play_at is not carried into
            // the new request.
            String urlStr = originalUrl.toString();
            playable.getExtraInfo().putLong("seekTo", msec);
            try {
                URL url = new URL(urlStr);
                playable.setCurrentPlayUrl(url);
            } catch (MalformedURLException e) {
                AnvtLog.e(LOG_TAG, "RestartTV seeking has failed.");
                e.printStackTrace();
                return false;
            }

            load(playable);
            return true;
        }

        if (playable != null && !playable.isVod()) {
            return false;
        }

        pendingSeekMs = msec;
        try {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                if (streamController != null) {
                    // The controller seeks in its own content seconds, so 90500 ms becomes 90.5.
                    streamController.seekSeconds(((double) msec) / 1000.);
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> applySeek(msec));
                }

                // Cleared once handed off, so start2 and onStateReady2 do not replay it.
                pendingSeekMs = -1;
                return true;
            }
        } catch (IllegalStateException ignored) {
            return false;
        }

        AnvtLog.e(LOG_TAG, "Seek video has failed. state: " + state);
        return false;
    }

    private void applySeek(long msec) {
        if (this.exoPlayer != null) {
            this.exoPlayer.seekTo(msec);
        }
    }

    /**
     * The factor is stored even without a player, so that a later unmute restores it.
     */
    @Override
    public synchronized boolean setVolume(float volumeFactor) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        this.volume = volumeFactor;

        if (this.exoPlayer == null)
            return false;

        try {
            // Unlike mute and unmute, this calls ExoPlayer on the calling thread rather than
            // posting.
            exoPlayer.setVolume(volume);
            Bundle b = new Bundle();
            b.putFloat("volume", volume);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_VOLUME_CHANGED, b);
            return true;
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "setVolume has failed: " + e);
            return false;
        }
    }

    /**
     * Valid only from Ready. It posts the play, publishes the start event, sets Playing, flushes
     * queued stream metadata, announces content start when no StreamController will, re-publishes
     * a known bitrate, and applies a pending seek.
     */
    @Override
    public synchronized boolean start2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (state != PlayerState.Ready) {
            AnvtLog.e(LOG_TAG, "Start video has failed for the current state: " + state);
            return false;
        }

        if (surfaceView.getVisibility() != View.VISIBLE && !hideVideo)
            setVisibility(View.VISIBLE);

        new Handler(Looper.getMainLooper()).post(this::applyStart);

        // Pass our "current" duration along...
        Bundle extras = new Bundle();
        // Duration in milliseconds, read through a blocking main-thread query and sent as a
        // double.
        extras.putDouble("duration", queryDuration().doubleValue());
        // Send out state notification...
        if (playable == null) return false;
        JalvilixPlaybackOptions options = null;
        try {
            options = playable.getJalvilixPlaybackOptions();
        } catch (Throwable ignored) {
        }
        if (options == null) return false;
        // A restart is reported as VIDEO_RESUMED with no duration; a fresh start is reported as
        // VIDEO_STARTED with it. If the playable or its options are null, false is returned after
        // the play was already posted.
        if (options.isRestarting()) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
        } else {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, extras);
        }

        setState(PlayerState.Playing, "start()");

        // Flush out timed metadata
        flushPendingMetadata();

        // With a StreamController, content start comes from onChapterStarted instead.
        if (this.streamController == null && !playable.isAd()) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, null);
        }

        if (this.bitrate > 0) {
            Bundle b = new Bundle();
            b.putInt("bitrate", (int) bitrate);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, b);
        }

        // The black screen hides the jump to the pending position.
        if (pendingSeekMs != -1) {
            JalvilixSDK.publishInternalEvent(PlayerEvent.SHOW_BLACK_SCREEN, new Bundle());
            seek(pendingSeekMs);
        }

        return true;
    }

    private void applyStart() {
        if (this.exoPlayer != null) {
            this.exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * From Ready, Playing or Paused it posts the ExoPlayer stop, goes Idle, and publishes
     * VIDEO_ENDED with isStopped true, which tells it apart from a natural end published by
     * onStateEnded2.
     */
    @Override
    public boolean stop2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        // Valid states to stop from...
        if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
            new Handler(Looper.getMainLooper()).post(this::applyStop);

            setState(PlayerState.Idle, "stop()");

            Bundle b = new Bundle();
            b.putBoolean("isStopped", true);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, b);
            JalvilixSDK.publishInternalEvent(PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);

            return true;
        } else {
            AnvtLog.d(LOG_TAG, "Stop is ignored. Current state: " + state);
            return false;
        }
    }

    private void applyStop() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    /**
     * Restores the last volume stored by setVolume.
     */
    @Override
    public synchronized boolean unmute() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (exoPlayer == null)
            return false;

        try {
            new Handler(Looper.getMainLooper()).post(this::applyUnmute);

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_UNMUTED, null);
            return true;
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "unmute has failed: " + e);
            return false;
        }
    }

    private void applyUnmute() {
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    /**
     * Synchronized so that metadata publishing on executor threads reads the playable last written
     * under the monitor.
     */
    private synchronized Playable getCurrentPlayable() {
        return this.playable;
    }

    /**
     * Reports one error and ignores later ones until inErrorState is cleared. It stops ExoPlayer
     * on the main looper, logs the error, goes Idle, and publishes VIDEO_PLAYBACK_ERROR with
     * canRetry true.
     */
    private void handlePlayerError(final Exception e, PlayerErrorType type) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (inErrorState) {
            AnvtLog.e(LOG_TAG, "Ignoring error as we are already in error state!");
            return;
        }

        Thread.dumpStack();
        e.printStackTrace();
        inErrorState = true;
        new Handler(Looper.getMainLooper()).post(this::stopPlayerOnError);
        // Saves the DVR position into seekTo so that a retry resumes there.
        if (liveSeekMs > 0 && playable != null) {
            playable.getExtraInfo().putLong("seekTo", liveSeekMs);
        }

        JalvilixErrorLogger.log(new JalvilixErrorData(e));

        // Notify about the error..
        setState(PlayerState.Idle, "handlePlayerError()");

        final Bundle data = new Bundle();
        // err_what is the enum ordinal, so reordering PlayerErrorType changes the codes that
        // listeners receive.
        data.putInt("err_what", type.ordinal());
        data.putInt("err_extra", -1);
        data.putString("errorType", "PlayerError:" + type);
        data.putString("message", e.getMessage());
        data.putBoolean("canRetry", true);

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, data);
    }

    private void stopPlayerOnError() {
        if (exoPlayer != null) {
            exoPlayer.stop();
        }
    }

    /**
     * Ordinals are published as err_what, for example SourceError is 3 and LoadError is 5.
     */
    public enum PlayerErrorType {
        ExcessiveBuffering,
        RendererInitError,
        DecoderInitError,
        SourceError,
        RuntimeError,
        LoadError,
        UnsupportedTrackError,
        DrmError,
        NetworkError,
        ExcessiveStalling,
        ExcessiveLoading
    }

    /**
     * Builds a fresh ExoPlayer on the main looper for the playable's current URL and format. It
     * returns true once the build is posted, so failures inside surface later as events or as the
     * load timeout. It returns false only when closed or when the format is null.
     */
    boolean startPlayback() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        String lastRequestedPlayURL = playable.getCurrentPlayURL().toString();
        Format2 playType = playable.getFormat();
        boolean isVod = playable.isVod();
        if (playType == null) {
            AnvtLog.e(LOG_TAG, "Unsupported video format at " + lastRequestedPlayURL);
            return false;
        }

        // Goes Idle at once and starts a new metadata queue, so metadata arriving before READY is
        // held for start2.
        setState(PlayerState.Idle, "prepare()");
        pendingMetadata = new ArrayList<>();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalvilixPlayer.this) {
                    if (isClosed()) {
                        AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                        return;
                    }

                    // Buffers between 50 s minimum and 50 s maximum, needs 1 s buffered to start,
                    // and 2.5 s after a rebuffer.
                    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(50000, 50000, 1000, 2500)
                        .build();

                    exoPlayer = new ExoPlayer.Builder(contextRef.get())
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .build();

                    exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true);
                    playerListener = new PlayerListener();
                    exoPlayer.addListener(playerListener);
                    exoPlayer.addAnalyticsListener(new AnalyticsEventListener());
                    surfaceView.setSurfaceChangeListener(new SurfaceCallback());

                    Uri uri = Uri.parse(lastRequestedPlayURL);
                    AnvtLog.d(LOG_TAG, "lastRequestedPlayURL: " + lastRequestedPlayURL);
                    surfaceView.requestFocus();
                    exoPlayer.clearVideoSurface();

                    MediaSource.Factory factory;
                    switch (playType) {
                        case M3U8:
                            // ExoPlayer loads media segments to learn track formats instead of
                            // relying only on the attributes declared in the playlist.
                            factory = new HlsMediaSource.Factory(defaultDataSourceFactory)
                                    .setAllowChunklessPreparation(false);
                            break;

                        case DASH:
                            // The custom parser is used so that onStateReady2 can read the CDN and
                            // session id from an AktaDashManifest.
                            factory = new DashMediaSource.Factory(defaultDataSourceFactory)
                                    .setManifestParser(new AktaDashManifestParser());
                            break;

                        case MP4:
                            factory = new ProgressiveMediaSource.Factory(defaultDataSourceFactory, new DefaultExtractorsFactory());
                            break;

                        // Any other format leaves factory null. No source is set, but the player
                        // and load timer still start, so checkPlaybackProgress later reports
                        // ExcessiveLoading.
                        default:
                            factory = null;
                            break;
                    }

                    // No client-side ads for live DASH
                    MediaItem.AdsConfiguration adsConfiguration;
                    // Only VOD, HLS and MP4 get a client-side ads configuration.
                    if (!isVod && playType == Format2.DASH) {
                        adsConfiguration = null;
                    } else {
                        adsConfiguration = createAdsConfiguration();
                    }
                    MediaItem.DrmConfiguration drmConfiguration = createDrmConfiguration();

                    if (factory != null) {
                        MediaSource mediaSource = factory.createMediaSource(new MediaItem.Builder()
                                .setUri(uri)
                                .setAdsConfiguration(adsConfiguration)
                                .setDrmConfiguration(drmConfiguration)
                                .build());

                        // With client-side ads configured and both ad references set, the item is
                        // rebuilt through DefaultMediaSourceFactory with local ad insertion over
                        // the shared AdsLoader. The type-specific source then only supplies its
                        // MediaItem.
                        if (adsLoaderRef != null && adViewProviderRef != null && adsConfiguration != null) {
                            adsLoaderRef.get().setPlayer(exoPlayer);
                            AdsLoader.Provider adsLoaderProvider = adsConfig -> provideAdsLoader(adsConfig);
                            AdViewProvider adViewProvider = adViewProviderRef.get();
                            ViewGroup adViewGroup = adViewProvider.getAdViewGroup();
                            // Clears views left in the ad container by a previous session.
                            if (adViewGroup != null) {
                                adViewGroup.removeAllViews();
                            }
                            mediaSource = new DefaultMediaSourceFactory(defaultDataSourceFactory)
                                    .setLocalAdInsertionComponents(adsLoaderProvider, adViewProvider)
                                    .createMediaSource(mediaSource.getMediaItem());
                        }

                        // MP4 load errors are fatal through LoadErrorListener; streaming formats
                        // only log load errors and report bitrate.
                        if (playType == Format2.MP4) {
                            mediaSource.addEventListener(mainHandler, new LoadErrorListener());
                        } else {
                            mediaSource.addEventListener(mainHandler, new MediaLoadListener());
                        }

                        // Stopped in onPlaybackStateChanged at the first READY.
                        AnvtProfiler.startMethodTracking("mediaPlayer.prepare");
                        exoPlayer.setMediaSource(mediaSource);
                        exoPlayer.prepare();
                    }

                    // Runs even when no source was set, so that loading and the timeout start in
                    // every case.
                    exoPlayer.setPlayWhenReady(true);
                    surfaceView.setVisibility(View.VISIBLE);

                    loadStartMs = System.currentTimeMillis();
                    loading = true;
                }
            }

            // Returns the same AdsLoader for every ads configuration.
            private AdsLoader provideAdsLoader(MediaItem.AdsConfiguration adsConfig) {
                return adsLoaderRef.get();
            }
        });

        return true;
    }

    /**
     * Builds a Widevine configuration with multi-session only when the playable's license
     * information has a non-null f2, which is passed as the license URI. The config's DRM property
     * strings are sent as license request headers. Any exception yields null, meaning no DRM.
     */
    private MediaItem.DrmConfiguration createDrmConfiguration() {
        MediaItem.DrmConfiguration drmConfiguration = null;
        try {
            if (playable != null && playable.getLicenseInformation() != null
                    && playable.getLicenseInformation().f2 != null) {
                Map<String, String> drmPropertyStrings = JalvilixConfig.getInstance().video.drmPropertyStrings;
                // On this one device model securityLevel is set to L3 in the config's own map, so
                // the entry stays for later loads.
                if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                    drmPropertyStrings.put("securityLevel", "L3");
                }
                drmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                        .setLicenseUri(playable.getLicenseInformation().f2)
                        .setMultiSession(true)
                        .setLicenseRequestHeaders(drmPropertyStrings)
                        .build();
            }
        } catch (Exception ignored) {
        }
        return drmConfiguration;
    }

    /**
     * Client-side ads are used only when the dfp plugin is active and the IMA SDK flag is on; the
     * ad tag comes from the DFP client params. Any exception yields null.
     */
    private MediaItem.AdsConfiguration createAdsConfiguration() {
        MediaItem.AdsConfiguration adsConfiguration = null;
        try {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)
                    && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
                Uri adTagUri = Uri.parse(JalvilixConfig.getInstance().dfp
                        .getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl));
                adsConfiguration = new MediaItem.AdsConfiguration.Builder(adTagUri).build();
            }
        } catch (Exception ignored) {
        }
        return adsConfiguration;
    }

    /**
     * For each URL it fetches the MPD with the SDK's user-agent headers. If the first element is
     * MPD, it scans to the end of that element, and the last Location text found replaces that
     * URL's entry.
     */
    public static class DashLocationFetcher extends AsyncTask<URL, Void, URL[]> {
        @Override
        protected URL[] doInBackground(URL... arg) {
            // The result starts as a copy of the input, so URLs without a Location, or those left
            // after a parse or IO failure, come back unchanged.
            URL[] result_url = arg.clone();

            InputStreamReader in = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int i = 0; i < arg.length; i++) {
                    XmlPullParser parser = factory.newPullParser();
                    URLConnection conn = new URL(arg[i].toString()).openConnection();
                    conn.setRequestProperty("User-Agent", JalvilixNetwork.userAgent);
                    conn.setRequestProperty("X-Jalvilix-User-Agent", JalvilixNetwork.userAgentX);
                    in = new InputStreamReader(conn.getInputStream());
                    parser.setInput(in);
                    parser.next();
                    // Only documents whose first event is the MPD start tag are scanned.
                    if (XmlPullParserUtil.isStartTag(parser, "MPD")) {
                        do {
                            parser.next();
                            if (XmlPullParserUtil.isStartTag(parser, "Location")) {
                                result_url[i] = new URL(parser.nextText());
                            }
                        } while (!XmlPullParserUtil.isEndTag(parser, "MPD"));
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result_url;
        }
    }

    /**
     * Receives StreamController callbacks about the parsed ad and chapter timeline. It marks the
     * playable as ad or content, keeps streamInfo cues, and turns timeline positions into playhead
     * and stream-info events; several callbacks act only for DASH playables.
     */
    private class StreamEventListener implements StreamCallbacks {

        /**
         * Publishes the first tracking entry as a SmartXML event only when its type is videoView;
         * other types, or an empty first entry, publish nothing.
         */
        @Override
        public void onStreamStarted(double firstContentPlayhead, JSONObject dashData) {
            // Check if this is dash
            if (playable == null || playable.getFormat() != Format2.DASH) return;

            AnvtLog.d("ANVDASH", "onStreamStarted");
            try {
                JSONArray tracking = dashData.getJSONArray("tracking");
                JSONObject videoView = tracking.optJSONObject(0);
                if (videoView == null || videoView.length() == 0) {
                    AnvtLog.e("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                    return;
                }

                // Matched case-insensitively, while the published type keeps its original
                // spelling.
                if (videoView.optString("type").equalsIgnoreCase("videoView")) {
                    Bundle b = new Bundle();
                    b.putString("type", videoView.getString("type"));

                    b.putString("url", videoView.getString("url"));
                    JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_SMART_XML, b);
                }
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "Unable to parse video view json");
            }
        }

        /**
         * Runs for every format. It annotates the VAST JSON with pod position, counts, durations
         * and content time, then adds it to streamInfo as a cue.
         */
        @Override
        public void onVastAdStarted(JSONObject vastJson, int index, int maxIndex, double pts, double dur, String type, double[] durations, int realAdIndex, double realDuration) {
            AnvtLog.d("ANVHLS", "Vast ad started. podInx:" + index + " numAds:" + maxIndex + " contentTs:" + pts + " totDur: " + dur + " type:" + type + " adIndex:" + realAdIndex + " adDur:" + realDuration);
            try {
                vastJson.put("contentTS", pts);
                vastJson.put("adPodIndex", index);
                vastJson.put("type", type);
                vastJson.put("realNumAds", maxIndex);
                vastJson.put("pod_duration", dur);
                JSONArray durArray = new JSONArray();
                for (double adDuration : durations)
                    durArray.put(adDuration);

                vastJson.put("realDurations", durArray);
                vastJson.put("realAdIndex", realAdIndex);
                vastJson.put("duration", realDuration);
                vastJson.put("pod_duration", dur);

            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "Unable to cast vast str to json");
                return;
            }
            // Reached only when every put succeeded; a JSON error drops the cue.
            streamInfo.addCue(vastJson);
        }

        /**
         * DASH only. It pings each breakStart tracking URL, then publishes
         * STREAMINFO_ADPOD_STARTED when the pod holds ads.
         */
        @Override
        public void onAdPodStarted(int adPodIndex, int maxNumAds, double adPodDuration, double[] durations, String type, double contentTs, JSONArray trackingJsonArray) {
            // Check if this is dash
            if (playable.getFormat() != Format2.DASH) return;

            // Send the breakStart tracking impressions
            if (trackingJsonArray != null) {
                try {
                    for (int i = 0; i < trackingJsonArray.length(); i++) {
                        JSONObject tracking = trackingJsonArray.getJSONObject(i);

                        // Entries without a type are skipped. A JSON error ends the remaining
                        // pings, but the pod event is still published.
                        if (tracking.optString("type", null) == null) continue;

                        if (tracking.optString("type").equalsIgnoreCase("breakStart")) {
                            Bundle b = new Bundle();
                            b.putString("url", tracking.getString("url"));
                            b.putString("reason", "AdBreak-slot impression");
                            JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_PING_REQUEST, b);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    AnvtLog.e(LOG_TAG, "SmartXML parsing has failed.");
                }
            }

            // A pod with no ads sends only the pings above.
            if (maxNumAds > 0) {
                AnvtLog.d("ANVDASH", "AdPodStarted: AdPodIndex:" + adPodIndex + " numAds:" + maxNumAds + " type: " + type + " adPodDuration: " + adPodDuration + " durations:" + "[" + Arrays.stream(durations).mapToObj(duration -> String.format(Locale.ENGLISH, "%.2f ", duration)).collect(Collectors.joining("| ")) + "]");
                Bundle b = new Bundle();
                b.putDouble("duration", adPodDuration);
                b.putInt("numOfAds", maxNumAds);
                b.putInt("adPodIndex", adPodIndex);
                b.putDoubleArray("durations", durations);
                b.putString("type", type);
                b.putDouble("contentTS", contentTs);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, b);

            }
        }

        /**
         * Marks the playable as an ad for every format. For DASH it then publishes the raw VAST
         * info as EVENT_INCOMING_VAST_AD and a fuller STREAMINFO_AD_STARTED.
         */
        @Override
        public void onAdStarted(int adIndex, double duration, JSONObject vastJson) {
            playable.setAd(true);

            // Check if this is dash
            if (playable.getFormat() != Format2.DASH) return;


            AnvtLog.d("ANVDASH", "AdStarted: AdIndex:" + adIndex + "  dur:" + duration + " adInfo: " + vastJson);

            Bundle b = new Bundle();

            // Retrieve and parse relevant info from the ad json object

            String clickThroughUrl = "";
            boolean isSkippable = vastJson.optBoolean("isSkippable", false);
            // skipOffset takes priority over skipOffsetSec; the value is -1 when neither is
            // present.
            int skipSec = vastJson.optInt("skipOffset", vastJson.optInt("skipOffsetSec", -1));
            VastAd vastAd = null;

            try {
                // adJson is a JSON string nested inside vastJson. duration is added to it as an
                // int (15.7 becomes 15) before VastAd parses it. On failure vastAd stays null and
                // the ad fields are left out.
                JSONObject adJson = new JSONObject(vastJson.getString("adJson"));
                adJson.put("duration", (int) duration);

                // Construct VAST ad object
                b.putString("adid", adJson.optString("ad_id", ""));
                b.putString("adTitle", adJson.optString("ad_title", ""));
                b.putString("vast", adJson.toString());
                b.putBoolean("isSkippable", isSkippable);
                b.putInt("skipOffset", skipSec);

                vastAd = new VastAd(adJson);
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "Could not export Ad Json Object from string.");
                e.printStackTrace();
            }

            JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_INCOMING_VAST_AD, b);

            ArrayList<String> clickTrackingArrayList = new ArrayList<>();
            ArrayList<String> expandTrackingArrayList = new ArrayList<>();
            ArrayList<String> collapseTrackingArrayList = new ArrayList<>();

            try {
                JSONArray trackingArray = vastJson.getJSONArray("tracking");

                JSONObject trackingScope = null;
                // Collects tracking URLs by type, and the last ClickThrough entry sets the
                // click-through URL. An entry without a type throws and ends the scan.
                for (int i = 0; i < trackingArray.length(); i++) {
                    trackingScope = trackingArray.optJSONObject(i);

                    if (trackingScope.getString("type").equalsIgnoreCase("ClickTracking")) {
                        clickTrackingArrayList.add(trackingScope.optString("url"));
                    } else if (trackingScope.getString("type").equalsIgnoreCase("expand")) {
                        expandTrackingArrayList.add(trackingScope.optString("url"));
                    } else if (trackingScope.getString("type").equalsIgnoreCase("collapse")) {
                        collapseTrackingArrayList.add(trackingScope.optString("url"));
                    } else if (trackingScope.getString("type").equalsIgnoreCase("ClickThrough")) {
                        clickThroughUrl = trackingScope.optString("url");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(LOG_TAG, "Error fetching ad tracking URLs");
            }

            // Pass ad info to bundle
            Bundle bundle = new Bundle();
            // seq is 1-based, so adIndex 0 gives seq 1.
            bundle.putInt("seq", adIndex + 1);
            bundle.putDouble("duration", duration);

            bundle.putString("clickThroughURL", clickThroughUrl);
            bundle.putStringArrayList("clickTrackingURL", clickTrackingArrayList);
            bundle.putStringArrayList("expand", expandTrackingArrayList);
            bundle.putStringArrayList("collapse", collapseTrackingArrayList);

            bundle.putString("type", vastJson.optString("type", "midroll"));
            bundle.putBoolean("isSkippable", isSkippable);

            // skipOffset is included only for skippable ads.
            if (isSkippable) {
                bundle.putInt("skipOffset", skipSec);
            }

            if (vastAd != null) {
                VastAd.InteractiveCreative interactive = vastAd.getInteractive();
                // SIMID interactive creatives are flagged and passed whole as a Serializable.
                if (interactive != null && interactive.apiFramework.equalsIgnoreCase("SIMID")) {
                    bundle.putBoolean("isSIMID", true);
                    bundle.putSerializable("simid", interactive);
                }

                bundle.putString("adTitle", vastAd.getAdTitle());
                bundle.putString("adId", vastAd.getAdID());
                bundle.putString("system", vastAd.getAdSystem());
                bundle.putString("creativeId", vastAd.getCreativeId());
                JSONArray adVer = vastAd.getAdVerifications();
                JSONArray companionAds = vastAd.getCompanionAds();
                bundle.putString("verifications", adVer != null ? adVer.toString() : "[]");
                bundle.putString("companions", companionAds != null ? companionAds.toString() : "[]");
                bundle.putString("iconImageURL", vastAd.getIconImageUrl());
                bundle.putString("iconClickThroughURL", vastAd.getIconClickThroughUrl());
                bundle.putStringArrayList("iconClickTrackingURLs", (ArrayList) vastAd.getIconClickTrackingUrls());
                bundle.putStringArrayList("iconViewTrackingURLs", (ArrayList) vastAd.getIconViewTrackingUrls());
                bundle.putInt("adBitrate", vastAd.getBitrate());
                bundle.putString("icons", vastAd.getIconsJsonArrayString());

                // Serialized Json Sting
                bundle.putString("adInfoString", vastJson.optString("adJson"));
            }

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, bundle);
        }

        /**
         * Returns the playable to content after each ad, for every format.
         */
        @Override
        public void onAdEnded(int adIndex) {
            AnvtLog.d("ANVHLS", "Ad ended. " + adIndex);
            playable.setAd(false);

        }

        /**
         * DASH only. It publishes EVENT_AD_POD_END for each breakEnd tracking URL, and a null
         * tracking array publishes nothing.
         */
        @Override
        public void onAdPodEnded(JSONArray trackingAdBreakEnd) {
            AnvtLog.d("ANVDASH", "AdPod ended");

            // Check if this is dash
            if (playable.getFormat() != Format2.DASH) return;

            if (trackingAdBreakEnd == null) return;

            try {
                for (int i = 0; i < trackingAdBreakEnd.length(); i++) {
                    JSONObject tracking = trackingAdBreakEnd.getJSONObject(i);
                    if (tracking.optString("type", null) == null) continue;
                    if (tracking.optString("type").equalsIgnoreCase("breakEnd")) {
                        Bundle b = new Bundle();
                        b.putString("url", tracking.getString("url"));
                        b.putString("reason", "AdBreak-end impression");
                        JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_AD_POD_END, b);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(LOG_TAG, "SmartXML parsing has failed.");
            }
        }

        /**
         * Clears the ad flag and publishes content start, with the block's index, duration and
         * start time cast to int (duration 62.9 becomes 62). It then resets streamInfo's chapter
         * info to an empty object.
         */
        @Override
        public void onChapterStarted(int index, double duration, double startTime) {
            playable.setAd(false);

            AnvtLog.d("ANVHLS", "Chapter started: index:" + index + " dur:" + duration);
            Bundle bundle = new Bundle();
            bundle.putInt("blockdur", (int) duration);
            bundle.putInt("block", index);
            bundle.putInt("blockStartTime", (int) startTime);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);

            // Prepare the stream info
            streamInfo.chapterInfo = new JSONObject();
        }

        @Override
        public void onChapterEnded(int index, boolean isGraceful) {
            AnvtLog.d("ANVHLS", "Chapter ended: block " + index + " isGraceful: " + isGraceful);
        }

        /**
         * The seek event is published first. ExoPlayer then seeks on the main looper to seconds ×
         * 1000, so 312.25 s becomes 312250 ms.
         */
        @Override
        public void onSeekNeeded(double seekTimeSec, int fromBlock, int toBlock) {
            AnvtLog.d("ANVHLS", "Player needs to seek to " + seekTimeSec + " from: " + fromBlock + " to " + toBlock);

            // Go through seek pipeline
            Bundle seekEvent = new Bundle();
            seekEvent.putInt("fromBlockIndex", fromBlock);
            seekEvent.putInt("toBlockIndex", toBlock);
            seekEvent.putDouble("seekPos", seekTimeSec);
            JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_SEEK_STARTED, seekEvent);

            new Handler(Looper.getMainLooper()).post(() -> seekToSeconds(seekTimeSec));
        }

        private void seekToSeconds(double seekTimeSec) {
            if (exoPlayer != null) {
                exoPlayer.seekTo((long) (seekTimeSec * 1000));
            }
        }

        /**
         * Logs each ad entry beside starts[i] and publishes only the adList array.
         */
        @Override
        public void onAdList(double[] starts, double[] adList) {
            AnvtLog.d(LOG_TAG, "Ad List: ");
            for (int i = 0; i < adList.length; i++) {
                AnvtLog.d(LOG_TAG, "\t " + adList[i] + "\t " + starts[i]);
            }

            Bundle bundle = new Bundle();
            bundle.putDoubleArray("adlist", adList);

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, bundle);
        }

        /**
         * Converts the controller's seconds to milliseconds (75.5 becomes 75500), stores ts for
         * getCurrentPosition2, and publishes VIDEO_PLAYHEAD.
         */
        @Override
        public void onPlayhead(double playhead, double timelineDur, double originalPlayhead, int c608Field, int c708Field, double skipTimeSec, double adPodPlayhead) {
            Bundle b = new Bundle();
            long ts = (long) (playhead * 1000);
            long duration = (long) (timelineDur * 1000);
            long ots = (long) (originalPlayhead * 1000);
            long skipTimeMs = (long) (skipTimeSec * 1000);
            long adPodPlayheadMs = (long) (adPodPlayhead * 1000);
            // adTsMs is present only while inside an ad pod, that is when adPodPlayhead is above
            // -1.
            if (adPodPlayhead > -1) b.putLong("adTsMs", adPodPlayheadMs);

            b.putLong("ts", ts);
            b.putLong("ots", ots);
            b.putLong("position", ts);
            b.putLong("duration", duration);

            // skipTime is sent only when skippableAds is "ad" or "pod", in any case, and a skip
            // time is known.
            if ((JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("ad") || (JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("pod"))) && skipTimeSec >= 0) {
                b.putLong("skipTime", skipTimeMs);
            }

            playheadMs = ts;

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, b);
        }
    }

    /**
     * HTTP loads use the proxy server user agent, default timeouts, and redirects between http and
     * https. The bandwidth meter listens at both layers.
     */
    private static DataSource.Factory createDefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // Produces DataSource instances through which media data is loaded.
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(JalvilixNetwork.proxyServerUserAgent)
                        .setTransferListener(bandwidthMeter)
                        .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                        .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                        .setAllowCrossProtocolRedirects(true);

        // DefaultDataSource adds handling for local schemes such as file, asset and content URIs
        // on top of the HTTP factory.
        return new DefaultDataSource.Factory(context, httpDataSourceFactory)
                .setTransferListener(bandwidthMeter);
    }

    /**
     * Uses the same settings as the default factory but is built on JalvilixHttpDataSource; it
     * feeds the cache factory in prepare2.
     */
    private static DataSource.Factory createJalvilixDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        JalvilixHttpDataSource.Factory httpDataSourceFactory =
                new JalvilixHttpDataSource.Factory()
                        .setUserAgent(JalvilixNetwork.proxyServerUserAgent)
                        .setTransferListener(bandwidthMeter)
                        .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                        .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS)
                        .setAllowCrossProtocolRedirects(true);

        return new DefaultDataSource.Factory(context, httpDataSourceFactory)
                .setTransferListener(bandwidthMeter);
    }

    /**
     * Builds the timeline from the playable itself and returns true, so ad playables do not fail
     * load at this step.
     */
    private boolean initStreamFromPlayable(Playable playable) {
        StreamParser.ParsedStream parsedStream =
                new StreamParser().parsePlayable(playable);

        streamController = new StreamController(parsedStream, new StreamEventListener());
        return true;
    }

    /**
     * Parses SmartXML-style JSON into a new StreamController and, on a JSON error, returns false
     * without assigning one.
     */
    private boolean initStreamFromJson(JSONObject smartXMLJson) {
        StreamParser streamParser = new StreamParser();
        try {
            StreamParser.ParsedStream parsedStream =
                    streamParser.parseJson(smartXMLJson);
            StreamCallbacks streamCallbacks = new StreamEventListener();
            streamController = new StreamController(parsedStream, streamCallbacks);

            // pendingStartMs becomes the controller's start offset in seconds, so 45000 ms becomes
            // 45.0.
            if (pendingStartMs > -1) {
                streamController.startOffsetSec = ((double) pendingStartMs / 1000.);

                // One-time use pending start offset...
                pendingStartMs = -1;
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the primary playlist named by the loader and then tries fallbacks until one
     * downloads. It returns false when there is no primary URL or every attempt fails.
     */
    private boolean initStreamFromUrls(String url, String content) {
        PlaylistLoader playlistLoader = new PlaylistLoader();
        playlistLoader.configure(url, content);

        String playlistUrl = playlistLoader.getPrimaryUrl();

        if (playlistUrl == null) return false;

        String manifest = JalvilixAsyncUtil.asyncWget(playlistUrl, 10 * 1000);

        if (manifest == null) {
            // Try fall-backs...
            do {
                // A null fallback skips the fetch, and the loop goes on while more fallbacks
                // remain.
                playlistUrl = playlistLoader.getFallbackUrl();
                if (playlistUrl != null) {
                    manifest = JalvilixAsyncUtil.asyncWget(playlistUrl, 10 * 1000);
                }
            } while (playlistLoader.hasMoreFallbacks() && manifest == null);

            if (manifest == null) return false;
        }

        StreamParser streamParser = new StreamParser();
        StreamParser.ParsedStream parsedStream =
                streamParser.parseString(manifest);

        // Copy cues at the parsing stage
        streamInfo.applyCues(parsedStream.getCues(), false);
        // Cues from the parse are copied into streamInfo before the controller is created.
        streamController = new StreamController(parsedStream, new StreamEventListener());

        if (pendingStartMs > -1) {
            streamController.startOffsetSec = (double) pendingStartMs / 1000.;

            // Clear the start position as it as been consumed
            pendingStartMs = -1;
        }

        return true;
    }

    /**
     * Publishes VIDEO_ENDED without extras and the icon update, then goes Idle.
     */
    private void onStateEnded2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        // Already Idle after stop2 or an error, so the end of playback is reported only once.
        if (state == PlayerState.Idle) {
            AnvtLog.e(LOG_TAG, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }

        loading = false;
        setState(PlayerState.Idle, "onStateEnded()");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        JalvilixSDK.publishInternalEvent(PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Handles the first READY after a build. It requires a surface holder, moves from Idle to
     * Ready, replays a pending seek, binds a valid surface, applies hideVideo, and publishes
     * VIDEO_PREPARED with CDN and session extras.
     */
    private void onStateReady2() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (state != PlayerState.Idle) {
            AnvtLog.w(LOG_TAG, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was " + state);
            return;
        }

        SurfaceHolder holder = surfaceView.getHolder();
        // Without a surface the player stays Idle, and VIDEO_PREPARED is not sent.
        if (holder == null || holder.getSurface() == null) {
            setState(PlayerState.Idle, "onStateReady()");
            AnvtLog.e(LOG_TAG, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }

        if (!holder.getSurface().isValid()) {
            AnvtLog.w(LOG_TAG, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }

        try {
            playingAd = this.exoPlayer.isPlayingAd();
        } catch (Exception ignored) {
        }

        loading = false;
        setState(PlayerState.Ready, "onStateReady()");

        // State is now Ready, so seek applies the target immediately. A target of 0 is not
        // replayed here, while start2's != -1 check still replays it.
        if (pendingSeekMs > 0) {
            seek(pendingSeekMs);
            pendingSeekMs = -1;
        }

        // An invalid surface is only logged above, and the surface is bound later by
        // SurfaceCallback.
        if (holder.getSurface().isValid()) {
            exoPlayer.setVideoSurface(holder.getSurface());
        }

        if (hideVideo) {
            setVisibility(View.INVISIBLE);
        }

        Bundle extras = null;

        // CDN info already known from the stream info
        if (streamInfo.cdn != null && streamInfo.cdn.length() > 0) {
            extras = new Bundle();
            extras.putString("cdn", streamInfo.cdn);
        }

        // Get CDN info for DASH and HLS
        try {
            // For HLS the session id comes from the media playlist URL, checking anvsid before i,
            // which is the reverse of the order used for the master playlist in load.
            Object manifest = exoPlayer.getCurrentManifest();
            if (manifest instanceof HlsManifest) {
                HlsManifest hlsManifest = (HlsManifest) manifest;
                Uri uri = Uri.parse(hlsManifest.mediaPlaylist.baseUri);

                sessionId = uri.getQueryParameter("anvsid");
                if (sessionId == null || sessionId.isEmpty()) {
                    sessionId = uri.getQueryParameter("i");
                }
            } else if (manifest instanceof AktaDashManifest) {
                // An AktaDashManifest supplies both the CDN label and the session id, replacing
                // earlier values.
                AktaDashManifest dashManifest = (AktaDashManifest) manifest;
                cdnProvider = dashManifest.cdn;
                sessionId = dashManifest.dcsSessionId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sessionId != null && !sessionId.isEmpty()) {
            extras = extras == null ? new Bundle() : extras;
            extras.putString("sessionId", sessionId);
        }

        // cdnProvider is non-null unless the DASH manifest's CDN is null, so VIDEO_PREPARED
        // normally carries at least "unknown".
        if (cdnProvider != null) {
            extras = extras == null ? new Bundle() : extras;
            AnvtLog.d("CDN", cdnProvider);
            extras.putString("jalvilixCDNProvider", cdnProvider);
        }

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, extras);
    }

    // Decides whether to suspend a paused live playback after it has been paused for over a minute
    private boolean shouldSuspend() {
        // For example, a pause at t = 0 is suspended on the first tick after t = 60000 ms, but
        // only for live streams and only once.
        if (state == PlayerState.Paused
                && suspendable && !playbackSuspended && System.currentTimeMillis() - pauseStartMs > 1000 * 60) {
            suspendPlayback();
            return true;
        }

        return false;
    }

    /**
     * Keeps the state Paused, so resume2 later routes to resumeSuspended.
     */
    private void suspendPlayback() {
        if (playbackSuspended || !suspendable) return;

        AnvtLog.d(LOG_TAG,"Media Player playback suspended");
        playbackSuspended = true;
        // Resuming after suspension reloads at the last known live-window position.
        liveSeekMs = liveWindowMs;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalvilixPlayer.this) {
                    if (isClosed()) {
                        AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                        return;
                    }

                    if (exoPlayer != null) {
                        exoPlayer.stop();
                    }
                }
            }
        });
    }

    /**
     * Needs a player that still exists; the restart itself is posted to the main looper.
     */
    private boolean resumeSuspended() {
        if (!playbackSuspended || !suspendable || exoPlayer == null) return false;

        new Handler(Looper.getMainLooper()).post(this::restartSession);
        AnvtLog.d(LOG_TAG,"Media Player playback resumed");
        return true;
    }

    /**
     * Asks the SDK to restart the video session, passing the DVR position through seekTo. It marks
     * buffering so the next ticks treat the gap as a rebuffer, and onPlayerError also calls it
     * when playback falls behind the live window.
     */
    private void restartSession() {
        synchronized (this) {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }

            if (liveSeekMs > 0) {
                playable.getExtraInfo().putLong("seekTo", liveSeekMs);
            }

            JalvilixSDK.publishInternalEvent(PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            JalvilixSDK.publishInternalEvent(PlayerEvent.REQUEST_RESTART_VIDEO_SESSION, new Bundle());
            buffering = true;
            // Seeds the comparison value for buffering and stall detection from the current
            // position.
            lastPlayheadMs = exoPlayer.getCurrentPosition();
            playbackSuspended = false;
            pauseStartMs = -1;
        }
    }

    private boolean isLiveStream() {
        return playable != null && !playable.isVod();
    }

    // Sets visibility on the UI thread
    private void setVisibility(int visibility) {
        // The surface view may only be changed on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            applyVisibility(visibility);
        });
    }

    private void applyVisibility(int visibility) {
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
    }

    // Publishes the Jalvilix metadata carried by a newly entered DASH period
    private void onPeriodTransition() {
        try {
            Object manifest = exoPlayer.getCurrentManifest();

            // Only DASH manifests carry period event streams; other manifests are ignored.
            if (manifest instanceof DashManifest) {
                int index = exoPlayer.getCurrentPeriodIndex();
                if (index == C.INDEX_UNSET) return;

                DashManifest dashManifest = (DashManifest) manifest;
                Period period = dashManifest.getPeriod(index);

                // Periods are told apart by start time, so repeated callbacks for the same period
                // publish nothing.
                if (lastPeriodStartMs == period.startMs) return;
                lastPeriodStartMs = period.startMs;
                JSONObject metadata = buildPeriodMetadata(period);

                if (metadata == null) return;

                // New-period, publish metadata
                JSONObject jalvilixMD = ANVUtilityFunctions.parseANVMetadata(metadata);
                // Publishing runs on the two-thread executor, off the main looper.
                FutureTask<Boolean> pullMetadata =
                        new FutureTask<>(() -> publishMetadataQuietly(jalvilixMD));

                executor.execute(pullMetadata);
            }
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Adapts publishJalvilixMetadata to a Callable, so any exception is held by the FutureTask
     * instead of reaching the executor thread.
     */
    private Boolean publishMetadataQuietly(JSONObject jalvilixMetadata) throws Exception {
        publishJalvilixMetadata(jalvilixMetadata);
        return true;
    }

    // Collects the first event of each known Jalvilix event stream in the period
    private JSONObject buildPeriodMetadata(Period period) {
        if (period == null) return null;
        try {
            JSONObject periodJson = new JSONObject();

            periodJson.put("startTime", period.startMs);
            // Three scheme URIs are recognized, and each maps to its first event's payload as a
            // string. The result always has startTime, such as {startTime: 0, <scheme>:
            // <payload>}, and any exception returns null.
            for (EventStream es : period.eventStreams) {
                if (es.events.length > 0) {
                    EventMessage event = es.events[0];

                    String urlEncoded = null;
                    String schemeIdUri = es.schemeIdUri;

                    if (schemeIdUri.equals("urn:jalvilix:ms2:20160719")) {
                        urlEncoded = new String(event.messageData);
                    } else if (schemeIdUri.equals("urn:jalvilix:ms1:20160720")) {
                        urlEncoded = new String(event.messageData);
                    } else if (schemeIdUri.equals("urn:jalvilix:ms1:20160719")) {
                        urlEncoded = new String(event.messageData);
                    }

                    if (urlEncoded == null) continue;

                    periodJson.put(schemeIdUri, urlEncoded);
                }
            }

            return periodJson;
        } catch (Exception ignored) {
            // ignored..return null on failure to parse any content
        }

        return null;
    }

    /**
     * Stamps the bytes with the player's current position; the data is dropped when no player
     * exists.
     */
    private void publishTimedMetadata(byte[] data) {
        if (exoPlayer != null) {
            Bundle b = new Bundle();
            b.putByteArray("metadata", data);
            b.putLong("timestamp", exoPlayer.getCurrentPosition());
            JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_NEW_METADATA, b);
        }
    }

    /**
     * Handles each recognized key in one pass: stream info, a cue, a stream-id change, raw timed
     * metadata, and CDN or session changes. Nothing happens without a current playable.
     */
    private void publishJalvilixMetadata(JSONObject json) {
        AnvtLog.d(LOG_TAG, "publishJalvilixMetadata: " + json);

        Playable playable = getCurrentPlayable();
        if (playable == null) return;

        if (json.has("jalvilixStreamInfo")) {
            // The early return also skips the other keys of this object; flushPendingMetadata
            // later replays the whole object.
            if (state == PlayerState.Idle && pendingMetadata != null) {
                // Held until playback starts
                pendingMetadata.add(json);
                return;
            }

            String type = json.optString("jalvilixStreamInfo", "master");
            // Only "ad" marks an ad; any other type, "master" by default, counts as content.
            playable.setAd(type.equalsIgnoreCase("ad"));
            streamInfo.updateStreamInfo(type, json);
        }

        if (json.has("jalvilixStreamCue")) {
            try {
                JSONObject cue = new JSONObject(json.getString("jalvilixStreamCue"));
                // A cue without a type defaults to midroll.
                cue.put("type", cue.optString("type", "midroll"));
                streamInfo.addCue(cue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json.has("jalvilixStreamId")) {
            // Compared case-insensitively, and EVENT_STREAM_CHANGED fires only when the id
            // actually changes.
            if (!streamInfo.streamId.equalsIgnoreCase(json.optString("jalvilixStreamId", streamInfo.streamId))) {
                streamInfo.streamId = json.optString("jalvilixStreamId", streamInfo.streamId);
                JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_STREAM_CHANGED, new Bundle());
            }
        }

        if (json.has("jalvilixTimedMetadata")) {
            try {
                String rawMetadata = json.getString("jalvilixTimedMetadata");
                publishTimedMetadata(rawMetadata.getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (json.has("jalvilixStreamMetadataJSON")) {
            Bundle b = new Bundle();
            JSONObject md = json.optJSONObject("jalvilixStreamMetadataJSON");
            if (md != null) {
                // Only changed values go into the bundle, and the event is sent when at least one
                // value changed.
                if (md.has("jalvilixCDNProvider")
                        && !streamInfo.cdn.equalsIgnoreCase(md.optString("jalvilixCDNProvider", streamInfo.cdn))) {
                    streamInfo.cdn = md.optString("jalvilixCDNProvider", streamInfo.cdn);
                    b.putString("jalvilixCDNProvider", streamInfo.cdn);
                }
                if (md.has("jalvilixSessionID")
                        && !streamInfo.sessionId.equalsIgnoreCase(md.optString("jalvilixSessionID", streamInfo.sessionId))) {
                    streamInfo.sessionId = md.optString("jalvilixSessionID", streamInfo.sessionId);
                    b.putString("jalvilixSessionID", streamInfo.sessionId);
                }
            }
            if (b.size() > 0) {
                JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED, b);
            }
        }
    }

    /**
     * start2 sets Playing before calling this, so replayed entries are applied rather than queued
     * again.
     */
    private void flushPendingMetadata() {
        if (pendingMetadata == null) return;

        AnvtLog.d(LOG_TAG, "flushPendingJalvilixMetadata: " + pendingMetadata.size());
        while (!pendingMetadata.isEmpty()) {
            JSONObject json = pendingMetadata.remove(0);
            publishJalvilixMetadata(json);
        }
    }

    /**
     * Replaces the playable's URL without reloading. A malformed URL or an absent playable is only
     * logged.
     */
    public void setPlayUrl(String url) {
        try {
            URL newUrl = new URL(url);
            playable.setCurrentPlayUrl(newUrl);
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, e.getMessage());
        }
    }
}
