/*
 * Drives playback on a Cast receiver through the Cast framework's RemoteMediaClient, behind the
 * BasePlayer2 player contract. Most control methods put their arguments in a Bundle and post a
 * CastCommand, keyed by its ordinal, to a handler on the main looper. The handler re-reads the
 * current CastSession and its RemoteMediaClient before acting, so remoteClient stays null until
 * the first handled command, which is usually the Load posted by prepare(). Load attaches
 * PlayheadListener, which calls updatePlayerState and publishes playhead events. Duration and
 * position are read on the main thread with a 200 ms wait, and receiver ad messages, parsed from a
 * JSON "args" array, are republished as SDK video events.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.analytics.conviva.ComscoreMapper;
import com.jalvilix.androidsdk.analytics.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.BasePlayer2;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.CastHelper;
import com.jalvilix.androidsdk.util.UtilitiyChromecastFunctions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChromecastPlayer extends BasePlayer2 {

    private static final String LOG_TAG = "JalvilixChromecastPlayer";

    /**
     * Upper bound, in milliseconds, that getDuration and getPlaybackPosition wait for their
     * main-thread read before falling back to -1.
     */
    private static final int TIMEOUT_MS = 200;

    /**
     * Set by prepare and cleared by onReset; stop copies the last seekPosition into its extras as
     * "seekTo" for VOD, and a later prepare reads that key as its start offset.
     */
    private Playable currentPlayable;
    /**
     * Passed into the load payload on every prepare; changing it affects only the next load.
     */
    private JSONObject customPayload;
    /**
     * Only a non-empty value reaches the payload builder; null and "" are both sent as null.
     */
    private String customDataString;
    /**
     * Main-looper handler built in the constructor; every CastCommand message is handled on the
     * main thread, in the order it was posted.
     */
    private Handler handler;
    /**
     * Last progress position, in ms, seen while Playing; -1 after reset, and stop saves it as the
     * resume point.
     */
    private long seekPosition;
    /**
     * Last MediaStatus player state seen, kept so updatePlayerState can detect transitions such as
     * buffering to playing.
     */
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    /**
     * Created on the first Load and reused for every later load; onReset posts Reset only once it
     * exists.
     */
    private PlayheadListener progressListener;
    /**
     * Reassigned from the current session each time the handler processes a command, so a new
     * session's client replaces the old one.
     */
    private RemoteMediaClient remoteClient;
    private final WeakReference<Context> contextRef;
    /**
     * Replaced by an empty list on every reset; publishAdList reads it.
     */
    private List<CastHelper.CastAdBreak> adBreaks;

    /**
     * The handler must exist before any method posts to it, so it is built first; the player
     * starts Idle.
     */
    public ChromecastPlayer(Context context) {
        contextRef = new WeakReference<>(context);
        createMessageHandler();
        setState(PlayerState.Idle, "Chromecast is Ready");
    }

    @Override
    public synchronized void onReset() {
        AnvtLog.d(LOG_TAG, "ChromecastPlayer resetComponent fired");
        setState(PlayerState.Ready, "Chromecast is Ready");
        currentPlayable = null;
        seekPosition = -1;
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        playedTime = -1L;
        adBreaks = new ArrayList<>();

        if (remoteClient != null) {
            if (progressListener != null) {
                handler.obtainMessage(CastCommand.Reset.ordinal(), null).sendToTarget();
            }
        }

        super.onReset();
    }

    @Override
    public int setCaptionLanguage(String language) {
        final Bundle data = new Bundle();
        data.putString("languageCode", language);
        handler.obtainMessage(CastCommand.CaptionLanguage.ordinal(), data).sendToTarget();
        return 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String[] getAvailableCaptionLanguages() {
        final List<String> out = new ArrayList<>();

        try {
            if (remoteClient == null) {
                return out.toArray(new String[0]);
            }

            final MediaInfo info = remoteClient.getMediaInfo();

            if (info == null) {
                return out.toArray(new String[0]);
            }

            final List<MediaTrack> tracks = info.getMediaTracks();

            if (tracks == null) {
                return out.toArray(new String[0]);
            }

            for (final MediaTrack track : tracks) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    out.add(track.getLanguage());
                }
            }

            return out.toArray(new String[0]);
        } catch (Exception e) {
            return out.toArray(new String[0]);
        }
    }

    @Override
    public void setPlaybackRate(float speed) {
        if (remoteClient == null) {
            return;
        }

        final Bundle data = new Bundle();
        data.putDouble("speed", speed);
        handler.obtainMessage(CastCommand.PlaybackRate.ordinal(), data).sendToTarget();
    }

    @Override
    public float getPlaybackRate() {
        if (remoteClient != null) {
            if (remoteClient.getMediaStatus() != null) {
                return (float) remoteClient.getMediaStatus().getPlaybackRate();
            }
        }

        return -1f;
    }

    @SuppressWarnings("deprecation")
    private enum CastCommand {
        Load, Mute, Unmute, SeekTo, Play, Pause, Stop, Volume, CaptionLanguage, AvailableCaption, PlaybackRate, Reset;

        public boolean matchesOrdinal(int value) {
            return ordinal() == value;
        }
    }

    @SuppressWarnings("deprecation")
    private void selectCaptionTrack(String lang) {
        try {
            if (remoteClient == null) {
                return;
            }

            if (lang == null) {
                remoteClient.setActiveMediaTracks(new long[0]);
                return;
            }

            final MediaInfo info = remoteClient.getMediaInfo();

            if (info == null) {
                return;
            }

            final List<MediaTrack> tracks = info.getMediaTracks();

            if (tracks == null) {
                return;
            }

            boolean langFound = false;
            Long targetTrackId = null;

            for (final MediaTrack track : tracks) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    if (track.getLanguage() != null) {
                        if (track.getLanguage().equalsIgnoreCase(lang)) {
                            langFound = true;
                            targetTrackId = track.getId();
                            break;
                        }
                    }
                }
            }

            // Fall back to the first text track when the requested language is missing
            if (!langFound) {
                if (tracks.size() > 0) {
                    for (final MediaTrack track : tracks) {
                        if (track.getType() == MediaTrack.TYPE_TEXT) {
                            targetTrackId = track.getId();
                            break;
                        }
                    }
                }
            }

            // One id makes that track the only active one; an empty array deactivates every track.
            if (targetTrackId != null) {
                remoteClient.setActiveMediaTracks(new long[]{targetTrackId});
            } else {
                remoteClient.setActiveMediaTracks(new long[0]);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stored for the next prepare only.
     */
    public void setCustomDataString(String customDataString) {
        this.customDataString = customDataString;
    }

    /**
     * Stored for the next prepare only.
     */
    public void setCustomPayload(JSONObject customPayload) {
        this.customPayload = customPayload;
    }

    @SuppressWarnings("deprecation")
    @Override
    public synchronized void stop(boolean playNextOrIsStopped) {
        if (this.currentPlayable != null && this.currentPlayable.isVod()) {
            this.currentPlayable.getExtraInfo().putLong("seekTo", seekPosition);
        }

        if (remoteClient != null) {
            handler.obtainMessage(CastCommand.Stop.ordinal(), null).sendToTarget();
        }
        super.stop(playNextOrIsStopped);
    }

    @Override
    public long getDuration() {
        if (remoteClient == null) {
            return -1;
        }

        // Remote client calls are made on the main looper, so the read is posted there and waited
        // for at most TIMEOUT_MS (200 ms). Called on the main thread itself, the task runs in place.
        final FutureTask<Long> durationTask = new FutureTask<>(this::fetchStreamDuration);
        runOnMainThread(durationTask);

        try {
            return durationTask.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player duration: " + e.getLocalizedMessage());
            return -1L;
        }
    }

    /**
     * Runs on the main thread inside the FutureTask; its exception surfaces as ExecutionException
     * in getDuration.
     */
    private Long fetchStreamDuration() throws Exception {
        return remoteClient.getStreamDuration();
    }

    @Override
    public long getCurrentPosition() {
        // Needs no client check, because the fetch itself returns 0 when there is no client.
        return getPlaybackPosition();
    }

    /**
     * Returns 0 with no client but -1 on timeout, interruption or failure, so callers can tell the
     * two cases apart.
     */
    private Long getPlaybackPosition() {
        final FutureTask<Long> positionTask = new FutureTask<>(this::fetchPlaybackPosition);
        runOnMainThread(positionTask);

        try {
            return positionTask.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player position: " + e.getLocalizedMessage());
            return -1L;
        }
    }

    private Long fetchPlaybackPosition() throws Exception {
        return remoteClient != null ? remoteClient.getApproximateStreamPosition() : 0L;
    }

    @Override
    public boolean skip(long value) {
        return false;
    }

    @Override
    public boolean mute() {
        if (remoteClient == null) {
            return false;
        }

        handler.obtainMessage(CastCommand.Mute.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean pause() {
        if (remoteClient == null) {
            return false;
        }

        handler.obtainMessage(CastCommand.Pause.ordinal(), null).sendToTarget();
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean prepare(Playable playable) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, ChromecastPlayer.this.getClass() + " is called after being closed.");
            return false;
        }

        onReset();
        currentPlayable = playable;

        JSONObject data;

        if (customDataString != null && customDataString.length() > 0) {
            data = UtilitiyChromecastFunctions.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack, playable.getExtraInfo().getString("upload_id"), (int) playable.getExtraInfo().getLong("seekTo"), customPayload, customDataString);
        } else {
            data = UtilitiyChromecastFunctions.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack, playable.getExtraInfo().getString("upload_id"), (int) playable.getExtraInfo().getLong("seekTo"), customPayload, null);
        }

        // Adds the playable's caption language code to the payload; a failure leaves the payload
        // without it.
        if(null != data) {
            try {
                data.put("senderCaptionLanguageCode", playable.senderCaptionLanguageCode);
            } catch (Exception ignored) {}
        }
        try {
            // For VAST ads, the first play URL and the VAST JSON with its skip offset go into the
            // payload. Any exception stops this step silently, possibly after "url" was already
            // added.
            if(playable.isVastAd()) {
                String url = String.valueOf(playable.getPlayURL(0));
                if(null!= data) {
                    data.put("url", url);
                    JSONObject vastjson = playable.getVast().getVastJson();
                    vastjson.put("skipOffsetSec", playable.getVast().skipOffsetSec);
                    data.put("vastJson", vastjson);
                }
            }
        } catch (Exception ignored) {}

        // Overrides the Ready state that onReset just set.
        setState(PlayerState.Idle, "prepare()");

        final MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);

        // The session-id block is added only when both a payload and a ComscoreMapper instance
        // exist; a JSON error there is printed and the load continues.
        if (data != null) {
            if (ComscoreMapper.getInstance() != null) {
                try {
                    final JSONObject convivaConfig = new JSONObject();
                    convivaConfig.put("X-AKTA-CONVIVA-SESSION-ID", ComscoreMapper.getInstance().sessionId);
                    convivaConfig.put("X-AKTA-CASTING-PLATFORM", "Android");
                    data.put("convivaInfo", convivaConfig);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The content ID is a fixed loopback URL for every playable; what varies is stream type
        // (buffered for VOD, live otherwise), MIME type and custom data.
        MediaInfo mediaInfo = new MediaInfo.Builder("http://127.0.0.1/index.html")
                .setStreamType(playable.isVod() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(playable.getFormat().getMimeType())
                .setMetadata(metadata)
                .setCustomData(data)
                .build();

        final Bundle msgData = new Bundle();
        msgData.putParcelable("mediaInfo", mediaInfo);
        // Missing "seekTo" becomes 0; the handler applies it only to VOD.
        msgData.putLong("seekTo", playable.getExtraInfo().getLong("seekTo", 0L));

        // Returns true as soon as Load is posted; load failures do not reach the caller.
        handler.obtainMessage(CastCommand.Load.ordinal(), msgData).sendToTarget();
        return true;
    }

    /**
     * The answer arrives later as a VIDEO_WVTT_CC_AVAILABLE event whose "ccListMap" maps track id
     * to language.
     */
    public void requestAvailableCaptions() {
        handler.obtainMessage(CastCommand.AvailableCaption.ordinal(), null).sendToTarget();
    }

    @Override
    public String getCaptionLanguage() {
        // Passes the current client, which may still be null before the first handled command.
        return ChromecastManager.getActiveTrackLanguage(remoteClient);
    }

    @Override
    public boolean play() {
        if (remoteClient == null) {
            return false;
        }

        handler.obtainMessage(CastCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean isStalled() {
        return false;
    }

    @Override
    public boolean seekTo(long ms) {
        if (remoteClient == null) {
            return false;
        }

        try {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                Bundle data = new Bundle();
                data.putLong("position", ms);
                handler.obtainMessage(CastCommand.SeekTo.ordinal(), data).sendToTarget();
                return true;
            } else {
                AnvtLog.e(LOG_TAG, "Seek video has failed. state: " + state);
            }
        } catch (IllegalStateException e) {
            return false;
        }

        return false;
    }

    @Override
    public boolean setVolume(float percentage) {
        if (remoteClient == null) {
            return false;
        }

        final Bundle data = new Bundle();
        data.putDouble("volume", percentage);
        handler.obtainMessage(CastCommand.Volume.ordinal(), data).sendToTarget();

        return true;
    }

    @Override
    public boolean resume() {
        if (remoteClient == null) {
            return false;
        }

        handler.obtainMessage(CastCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean unmute() {
        if (remoteClient == null) {
            return false;
        }

        handler.obtainMessage(CastCommand.Unmute.ordinal(), null).sendToTarget();

        return true;
    }

    private void createMessageHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressWarnings("deprecation")
            @Override
            public void handleMessage(Message msg) {
                // Commands still queued when the player closes are dropped here.
                if (isClosed()) {
                    AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                    return;
                }

                final CastCommand command = CastCommand.values()[msg.what];

                // Without a Bundle, an empty one is used so each getter below returns its default.
                Bundle data = new Bundle();
                if (msg.obj != null) {
                    data = (Bundle) msg.obj;
                }

                // checkCastAvailable returns true when any link in the Cast chain is missing, so
                // true here means abort.
                if (checkCastAvailable()) {
                    return;
                }

                final CastSession session = CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession();

                if (session != null) {
                    remoteClient = session.getRemoteMediaClient();
                } else {
                    return;
                }

                if (remoteClient == null) {
                    return;
                }

                switch (command) {
                    case Load:
                        // One-shot callback that unregisters itself on the first status update.
                        remoteClient.registerCallback(new StatusCallback() {
                            @Override public void onStatusUpdated() {
                                remoteClient.unregisterCallback(this);
                            }
                        });

                        if (progressListener == null) {
                            progressListener = new PlayheadListener();
                        }

                        // The 50 ms interval matches the 50 ms that PlayheadListener adds to
                        // playedTime on each tick.
                        remoteClient.addProgressListener(progressListener, 50L);

                        final MediaLoadOptions.Builder loadOptionsBuilder = new MediaLoadOptions.Builder();
                        loadOptionsBuilder.setAutoplay(true);

                        // Only VOD gets a start position; live streams start at the receiver's
                        // default point.
                        if (currentPlayable != null && currentPlayable.isVod()) {
                            loadOptionsBuilder.setPlayPosition(data.getLong("seekTo"));
                        }

                        final MediaLoadOptions loadOpts = loadOptionsBuilder.build();
                        final MediaInfo mediaInfo = data.getParcelable("mediaInfo");

                        remoteClient.load(mediaInfo, loadOpts);
                        break;
                    case CaptionLanguage:
                        final String lang = data.getString("languageCode");
                        selectCaptionTrack(lang);
                        break;
                    case PlaybackRate:
                        final double speed = data.getDouble("speed", 1.0f);
                        remoteClient.setPlaybackRate(speed);
                        // falls through: the caption list is published after a rate change as well
                    case AvailableCaption:
                        // Keyed by track id, so two tracks with the same language both appear.
                        // Nothing is published when there is no media info or track list.
                        final Map<Long, String> map = new HashMap<>();
                        if (remoteClient != null) {
                            final MediaInfo currentMediaInfo = remoteClient.getMediaInfo();
                            if (currentMediaInfo != null) {
                                final List<MediaTrack> tracks = currentMediaInfo.getMediaTracks();
                                if (tracks != null) {
                                    for (final MediaTrack track : tracks) {
                                        if (track.getType() == MediaTrack.TYPE_TEXT) {
                                            map.put(track.getId(), track.getLanguage());
                                        }
                                    }

                                    Bundle captionData = new Bundle();
                                    captionData.putSerializable("ccListMap", (HashMap<?, ?>) map);
                                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_WVTT_CC_AVAILABLE, captionData);
                                }
                            }
                        }
                        break;
                    case Mute:
                        try {
                            // Mutes the session's device volume rather than the stream volume used
                            // by the Volume command.
                            session.setMute(true);
                            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_MUTED, null);
                        } catch (Exception ignored) {
                        }
                        break;
                    case Play:
                        // Local state changes before the remote call; updatePlayerState later
                        // brings it in line with the receiver's reported status.
                        setState(PlayerState.Playing, "Chromecast played");
                        remoteClient.play();
                        break;
                    case Pause:
                        setState(PlayerState.Paused, "Chromecast paused");
                        remoteClient.pause();
                        break;
                    case SeekTo:
                        final long pos = data.getLong("position", -1L);
                        // The -1 default marks a missing position, so negative values never reach
                        // the receiver.
                        if(pos > -1) {
                            MediaSeekOptions opts = new MediaSeekOptions.Builder().setPosition(pos).build();
                            remoteClient.seek(opts);
                        }
                        break;
                    case Stop:
                        setState(PlayerState.Idle, "Chromecast Stop");
                        remoteClient.stop();
                        break;
                    case Unmute:
                        try {
                            session.setMute(false);
                            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_UNMUTED, null);
                        } catch (Exception ignored) {
                        }
                        break;
                    case Volume:
                        final double level = data.getDouble("volume", -1);
                        // Levels outside 0..1, including the -1 default, are ignored.
                        if (level >= 0f && level <= 1) {
                            remoteClient.setStreamVolume(level);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Returns true when something is missing, logging which link of the chain is absent: context,
     * session manager, session or media client. Each step re-fetches the shared instance.
     */
    private boolean checkCastAvailable() {
        if (CastContext.getSharedInstance(contextRef.get()) == null) {
            AnvtLog.e(LOG_TAG, "CastContext is not available");
            return true;
        }

        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager() == null) {
            AnvtLog.e(LOG_TAG, "SessionManager is not available");
            return true;
        }

        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession() == null) {
            AnvtLog.e(LOG_TAG, "CastSession is not available");
            return true;
        }

        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() == null) {
            AnvtLog.e(LOG_TAG, "RemoteMediaClient is not available");
            return true;
        }

        return false;
    }

    /**
     * Acts only when the receiver's state differs from the last seen state. IDLE to BUFFERING to
     * PLAYING publishes buffering-started and then buffering-completed, while PAUSED to PLAYING
     * publishes neither. UNKNOWN and LOADING are only logged, but they are still stored, so
     * BUFFERING to LOADING to PLAYING never publishes buffering-completed.
     */
    private synchronized void updatePlayerState() {
        if (remoteClient != null) {
            final MediaStatus mStatus = remoteClient.getMediaStatus();

            if (mStatus != null) {
                final int newPlayerState = mStatus.getPlayerState();

                if (playerState != newPlayerState) {
                    if (newPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_BUFFERING");
                        final Bundle startData = new Bundle();
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, startData);
                    } else if (newPlayerState == MediaStatus.PLAYER_STATE_PLAYING) {
                        if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                        }

                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_PLAYING");
                        setState(PlayerState.Playing, "playing");
                    } else if (newPlayerState == MediaStatus.PLAYER_STATE_PAUSED) {
                        setState(PlayerState.Paused, "paused");
                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_PAUSED");
                    } else if (newPlayerState == MediaStatus.PLAYER_STATE_IDLE) {
                        setState(PlayerState.Idle, "idle");
                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_IDLE");
                    } else if (newPlayerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_UNKNOWN");
                    } else if (newPlayerState == MediaStatus.PLAYER_STATE_LOADING) {
                        AnvtLog.d(LOG_TAG, "PLAYER_STATE_LOADING");
                    }

                    playerState = newPlayerState;
                }
            }
        }
    }

    /**
     * Expects a "message" JSON string whose "args" holds an array of numbers as its first element;
     * non-numeric entries become NaN through optDouble. If "args" is missing, its first element is
     * not an array, or parsing fails, an empty list is published instead, so each call publishes
     * exactly one ad-pod list.
     */
    public void handleAdPodList(Bundle message) {
        try {
            final JSONObject json = new JSONObject(message.getString("message"));
            final JSONArray args = json.optJSONArray("args");

            if (args != null) {
                final JSONArray array = args.optJSONArray(0);

                final JSONArray safeArray = array != null ? array : new JSONArray();

                double adlist[] = new double[safeArray.length()];

                for (int i = 0; i < safeArray.length(); i++) {
                    adlist[i] = safeArray.optDouble(i);
                }

                publishAdPods(adlist);
            } else {
                publishAdPods(new double[0]);
            }
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, e.getMessage());
            publishAdPods(new double[0]);
        }
    }


    private void publishAdPods(double [] adPods) {
        final Bundle pods = new Bundle();
        // Listeners read the list under "adlist"; handleAdPodList and publishAdList both use this
        // key.
        pods.putDoubleArray("adlist", adPods);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, pods);
    }

    /**
     * args[0] must be a JSON object; otherwise getJSONObject throws, the error is swallowed and
     * nothing is published.
     */
    public void onAdBreakStarted(Bundle message) {
        try {
            final JSONObject json = new JSONObject(message.getString("message"));
            final JSONArray args = json.optJSONArray("args");

            if (args != null) {
                final JSONObject adbreak = args.getJSONObject(0);
                if (adbreak != null) {
                    final CastHelper.CastAdBreak adb = CastHelper.CastAdBreak.fromJSON(adbreak);
                    final Bundle msg = adb.toBundle();
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, msg);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * If the ad itself cannot be parsed, a default ad bundle is still published; if the message or
     * "args" is unusable, nothing is.
     */
    public void onAdStarted(Bundle message) {
        try {
            final JSONObject json = new JSONObject(message.getString("message"));
            final JSONArray args = json.optJSONArray("args");

            if (args != null) {
                Bundle msg;
                try {
                    final CastHelper.CastAd ad = CastHelper.CastAd.fromJSON(args.getJSONObject(0));
                    msg = ad.toBundle();
                } catch (Exception e) {
                    msg = CastHelper.defaultAdBundle();
                }

                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, msg);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * playedTime is reset before parsing, so even a malformed message zeroes it; CONTENT_STARTED
     * is published only when args[0] is an object.
     */
    public void onAdBreakCompleted(Bundle message) {
        try {
            playedTime = 0;
            JSONObject json = new JSONObject(message.getString("message"));
            JSONArray args = json.optJSONArray("args");

            if (args != null) {
                JSONObject adbreak = args.getJSONObject(0);

                if (adbreak != null) {
                    AnvtLog.d(LOG_TAG, "Ad Break Completed: " + CastHelper.CastAdBreak.fromJSON(adbreak));
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both streams use the same filter, positive duration and not watched, so the two arrays have
     * equal length and the log loop stays in range. Only the percent times are published; with no
     * list, an empty array is.
     */
    public void publishAdList() {
        Bundle adlist = new Bundle();

        if (adBreaks != null) {
            double adContentTimes[] = adBreaks.stream()
                    .filter(cab -> isAdBreakUnwatched(cab))
                    .mapToDouble(cab -> getAdContentTime(cab))
                    .toArray();

            double adPercentTimes[] = adBreaks.stream()
                    .filter(cab -> isAdBreakWatchable(cab))
                    .mapToDouble(cab -> getAdPercentTime(cab))
                    .toArray();

            AnvtLog.d(LOG_TAG, "Ad List: ");

            for (int i = 0; i < adPercentTimes.length; i++) {
                AnvtLog.d(LOG_TAG, "\t " + adPercentTimes[i] + "\t " + adContentTimes[i]);
            }

            adlist.putDoubleArray("adlist", adPercentTimes);
        } else {
            adlist.putDoubleArray("adlist", new double[0]);
        }

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, adlist);
    }

    private static boolean isAdBreakUnwatched(CastHelper.CastAdBreak cab) {
        return cab != null && cab.duration > 0 && !cab.isWatched;
    }

    private static double getAdContentTime(CastHelper.CastAdBreak cab) {
        return cab.adContentTimes;
    }

    private static boolean isAdBreakWatchable(CastHelper.CastAdBreak cab) {
        return cab != null && cab.duration > 0 && !cab.isWatched;
    }

    private static double getAdPercentTime(CastHelper.CastAdBreak cab) {
        return cab.adPercentTimes;
    }

    /**
     * Changes local state and publishes VIDEO_ENDED with "isStopped" false; no command is sent to
     * the receiver.
     */
    public void stopPlayback() {
        final Bundle stopBundle = new Bundle();
        stopBundle.putBoolean("isStopped", false);

        this.setState(PlayerState.Idle, "stop()");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, stopBundle);
    }

    /**
     * The incoming message is not read; both block indices are 0 and the position is the last
     * seekPosition, which is -1 right after a reset.
     */
    public void publishSeekStarted(Bundle message) {
        final Bundle seekBundle = new Bundle();
        int frIndex = 0;
        int toIndex = 0;

        seekBundle.putInt("fromBlockIndex", frIndex);
        seekBundle.putInt("toBlockIndex", toIndex);
        seekBundle.putDouble("seekPos", this.seekPosition);
        JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_SEEK_STARTED, seekBundle);
    }

    /**
     * Empty subclass so the anonymous callback in Load can override just onStatusUpdated.
     */
    private class StatusCallback extends RemoteMediaClient.Callback {
    }

    public void ignoreEvent(Bundle message) {

    }

    /**
     * Called by RemoteMediaClient every 50 ms; ticks with -1 progress or duration are skipped.
     * updatePlayerState runs first so the Playing check reflects the receiver. With seekPosition
     * at -1 after a reset, ticks at 1000, 1050 and 1050 add 50, 50 and 0 to playedTime.
     */
    private class PlayheadListener implements RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            if (progressMs != -1 && durationMs != -1 && remoteClient != null) {
                final boolean isPlayingAd = remoteClient.isPlayingAd();

                updatePlayerState();

                if (state == PlayerState.Playing) {
                    if (progressMs != seekPosition) {
                        playedTime += 50L;
                    }

                    seekPosition = progressMs;

                    Bundle data = new Bundle();
                    data.putBoolean("curIsAd", isPlayingAd);
                    data.putLong("ts", progressMs);
                    // "ts" and "position" carry the same progress value, both in ms.
                    data.putLong("position", progressMs);
                    data.putLong("duration", durationMs);
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, data);
                }
            }
        }
    }

    @Override
    public void release() {

    }

    @Override
    public JSONObject getStats() {
        return null;
    }

    @Override
    public double toStreamTime(double playheadSec) {
        return -1;
    }

    @Override
    public boolean loadUrl(String url) {
        return false;
    }

    @Override
    public void setParameters(Map<String, String> vastMap) {

    }
}
