/*
 * Bridges the player to a Cast session. It listens for session changes, publishes connect and
 * disconnect events, sends JSON messages to the receiver on one custom namespace, and turns the
 * receiver's replies into SDK events. The constructor wires up the command handler, receiver app
 * id, current session and session listener, and the lifecycle hooks re-register or remove that
 * listener. Outgoing messages are queued to a main-thread handler and use whatever castSession
 * holds when the message runs. Incoming messages are parsed by a callback that is attached each
 * time the connection state turns true.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.BasePlayer;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastManager extends BasePlayer implements SdkInfo.EventListener {
    private final static String LOG_TAG = "JalvilixChromecastManager";
    /**
     * Channel for both outgoing custom messages and the incoming receiver callbacks.
     */
    private static final String CAST_NAMESPACE = "urn:x-cast:com.jalvilix.chromecast";

    private final SessionManager sessionManager;
    private final SessionManagerListener<CastSession> sessionListener = new CastSessionListener();
    /**
     * Replaced on each started or resumed session but not cleared on disconnect, so it may still
     * refer to an ended session.
     */
    private CastSession castSession;
    private Handler commandHandler;
    /**
     * The last state published by setConnectionState; it starts false, so a manager created with
     * no live session publishes nothing at first.
     */
    private boolean connected = false;
    private JSONObject customData;
    /**
     * Written only when a session is ending, from that session's active text track; otherwise it
     * keeps its last value.
     */
    public String activeLanguage = "";

    public ChromecastManager(Context context) {
        super();
        // Must run before anything can call sendCustomMessage, which posts to commandHandler.
        initCommandHandler();
        // The receiver id is set on the shared CastContext before the session manager is read from
        // it.
        setReceiverAppId(context);
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        castSession = sessionManager.getCurrentCastSession();
        registerSessionListener();

        if (castSession != null && castSession.isConnected()) {
            setConnectionState(true);
        } else {
            setConnectionState(false);
        }
    }

    /**
     * Any Throwable is swallowed, so missing config or a Cast failure leaves the receiver id
     * unchanged and construction goes on.
     */
    private void setReceiverAppId(Context context) {
        try {
            String id = JalvilixConfig.getInstance().chromecast.appId;
            if (id != null) {
                CastContext.getSharedInstance(context).setReceiverApplicationId(id);
            }
        } catch (Throwable t) {
        }
    }

    public JSONObject getCustomData() {
        return customData;
    }

    /**
     * Opening again re-adds the listener and re-reads the current session, since the listener may
     * have been removed by an earlier close.
     */
    @Override
    protected void onOpen() {
        registerSessionListener();
        castSession = sessionManager.getCurrentCastSession();
        if (castSession != null && castSession.isConnected()) {
            setConnectionState(true);
        } else {
            setConnectionState(false);
        }
        super.onOpen();
    }

    @Override
    protected void onReset() {
    }

    /**
     * The add runs later on the main looper, not inside this call, so the listener is not yet
     * active when the caller returns.
     */
    private void registerSessionListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    private void unregisterSessionListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    /**
     * Unlike onRelease, this also runs the base close logic first, and only then removes the
     * listener.
     */
    @Override
    protected void onClose() {
        super.onClose();
        unregisterSessionListener();
    }

    @Override
    protected void onRelease(boolean disableAnalytics) {
        unregisterSessionListener();
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle data) {
        if (event == SdkInfo.PlayerEvent.EVENT_CHROMECAST_USER_DATA) {
            String jsonData = data.getString("chromecastUserData");
            if (jsonData != null) {
                try {
                    customData = new JSONObject(jsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns true once the message is queued, not once it is delivered. The null check looks at
     * castSession now, but the handler reads the field again when it runs.
     */
    public boolean sendCustomMessage(String message) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (castSession == null) {
            AnvtLog.e(LOG_TAG, "sendCustomMessage() has failed. CastSession is not available");
            return false;
        }
        Bundle data = new Bundle();
        data.putString("customMessage", message);
        commandHandler.obtainMessage(CustomMessageType.SendCustomMessage.ordinal(), data).sendToTarget();
        return true;
    }

    /**
     * Messages are told apart by ordinal, and sender and handler both use the same constant, so
     * the code stays consistent within one build.
     */
    private enum CustomMessageType {
        SendCustomMessage;

        public boolean matches(int type) {
            return ordinal() == type;
        }
    }

    private void initCommandHandler() {
        commandHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int command = msg.what;
                // The Bundle is only present because sendCustomMessage always attaches one.
                Bundle params = msg.obj != null ? (Bundle) msg.obj : null;
                if (CustomMessageType.SendCustomMessage.matches(command)) {
                    castSession.sendMessage(CAST_NAMESPACE, params.getString("customMessage"));
                }
            }
        };
    }

    /**
     * Wraps content as {"type":"CUSTOM_DATA","content":content} and sends it through
     * sendCustomMessage. It returns true after its own checks pass, whatever the inner call
     * returns.
     */
    public boolean sendCustomData(String content) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (castSession == null) {
            AnvtLog.e(LOG_TAG, "setCustomMessage() has failed. CastSession is not available");
            return false;
        }
        JSONObject customMessage = new JSONObject();
        try {
            customMessage.put("type", "CUSTOM_DATA");
            customMessage.put("content", content);
            sendCustomMessage(customMessage.toString());
        } catch (Throwable t) {
        }
        return true;
    }

    /**
     * Returns the language of the first text track whose id is among the active track ids. Any
     * missing piece, or any exception, gives "".
     */
    public static String getActiveTrackLanguage(RemoteMediaClient remoteMediaClient) {
        try {
            if (remoteMediaClient == null) {
                return "";
            }
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaInfo != null) {
                List<MediaTrack> tracks = mediaInfo.getMediaTracks();
                if (tracks != null) {
                    List<MediaTrack> textTracks = tracks.stream().filter(track -> isTextTrack(track)).collect(Collectors.toList());

                    // Example: text tracks with ids 1 ("en") and 3 ("es"), an audio track 2, and
                    // active ids [2,3]. The filtered list is [1,3], and only 3 matches, so "es" is
                    // returned.
                    if (mediaStatus != null && textTracks.size() > 0) {
                        long[] activeTrackIds = mediaStatus.getActiveTrackIds();
                        // The first text track whose id is among the active track ids.
                        MediaTrack activeTrack = activeTrackIds == null ? null : textTracks.stream()
                                .filter(track -> Arrays.stream(activeTrackIds).anyMatch(trackId -> matchesTrackId(track, trackId)))
                                .findFirst().orElse(null);
                        if (activeTrack != null &&
                                activeTrack.getLanguage() != null) {
                            return activeTrack.getLanguage();
                        }
                    }
                }
            }
        } catch (Throwable error) {
            return "";
        }
        return "";
    }

    private static boolean isTextTrack(MediaTrack track) {
        return track.getType() == MediaTrack.TYPE_TEXT;
    }

    private static boolean matchesTrackId(MediaTrack track, long trackId) {
        return trackId == track.getId();
    }

    /**
     * Maps each Cast session callback to a connected or disconnected state. Starting, resuming and
     * suspended callbacks change nothing, so a suspended session still counts as connected.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            handleSessionEnded(session, error);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            // The language is read while the session is ending, while its media client is still
            // there to ask.
            updateLanguage(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            handleResumeFailed(session, error);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            handleSessionResumed(session, wasSuspended);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            handleSessionResuming(session, sessionId);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            handleSessionStartFailed(session, error);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            handleSessionStarted(session, sessionId);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            handleSessionStarting(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            handleSessionSuspended(session, reason);
        }

        public void handleSessionStarted(CastSession session, String sessionId) {
            onSessionConnected(session);
        }

        public void handleSessionStartFailed(CastSession session, int error) {
            onSessionDisconnected();
        }

        public void updateLanguage(CastSession session) {
            activeLanguage = getActiveTrackLanguage(session.getRemoteMediaClient());
        }

        public void handleSessionStarting(CastSession session) {
        }

        public void handleSessionEnded(CastSession session, int error) {
            onSessionDisconnected();
        }

        public void handleSessionResuming(CastSession session, String sessionId) {
        }

        public void handleSessionResumed(CastSession session, boolean wasSuspended) {
            onSessionConnected(session);
        }

        public void handleResumeFailed(CastSession session, int error) {
            onSessionDisconnected();
        }

        public void handleSessionSuspended(CastSession session, int reason) {
        }
    }

    /**
     * castSession is set before the state change because setConnectionState attaches the message
     * callback to that field.
     */
    private void onSessionConnected(CastSession session) {
        castSession = session;
        setConnectionState(true);
    }

    private void onSessionDisconnected() {
        setConnectionState(false);
    }

    /**
     * Events go out only on a real change, so repeated connect or disconnect callbacks publish
     * once. On connect, a failure to attach the callback is only logged, and CONNECTED is still
     * published.
     */
    private void setConnectionState(boolean connected) {
        if (this.connected == connected) {
            return;
        }

        if (connected) {
            try {
                castSession.setMessageReceivedCallbacks(CAST_NAMESPACE, new CastMessageReceiver());
            } catch (IOException e) {
                e.printStackTrace();
            }
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED, null);
        } else {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, null);
        }
        this.connected = connected;
    }

    /**
     * Parses each receiver message as JSON, dispatches on its "name" field with case-insensitive
     * matches, and publishes SDK events with the raw text in the bundle.
     */
    private class CastMessageReceiver implements Cast.MessageReceivedCallback {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            try {

                JSONObject json = new JSONObject(message);
                String name = json.optString("name");

                // The raw text is forwarded under "castdata" and the method returns before any
                // name dispatch.
                if (name == null) {
                    // Without an event name the payload is only forwarded as custom data
                    Bundle data = new Bundle();
                    data.putString("castdata", message);
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CUSTOM_DATA_RECEIVED, data);
                    return;
                }

                // Each internal event in the chain below carries this bundle, which holds the
                // untouched message text under "message".
                Bundle data = new Bundle();
                data.putString("message", message);
                if (name.equalsIgnoreCase("VERIFICATION_STATUS")) {

                    // args[0] must be a boolean; when it is true, args[1] is read as the session
                    // token string.
                    JSONArray jsonArray = json.getJSONArray("args");
                    boolean isVerified = (boolean) jsonArray.get(0);
                    if (isVerified) {
                        Bundle verificationData = new Bundle();
                        verificationData.putString("token", (String) jsonArray.get(1));
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, verificationData);
                        // This is the only case after a successful parse that skips the final
                        // custom-data publish below.
                        return;
                    } else {
                        // DISCONNECTED is published here without changing the connected field, so
                        // a later real disconnect callback will still publish its own event.
                        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, null);
                    }

                } else if (name.equalsIgnoreCase("METADATA_LOADED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_METADATA_LOADED, data);
                } else if (name.equalsIgnoreCase("CAPTION_STATUS")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_CAPTION_STATUS, data);
                } else if (name.equalsIgnoreCase("PROGRAM_CHANGED")) {

                    Bundle bundle = new Bundle();

                    JSONArray jsonArray = json.optJSONArray("args");

                    // Only an object at index 3 of args counts; if args is missing, shorter, or
                    // holds some other value there, nothing is published for this name.
                    final JSONObject event = (jsonArray != null && jsonArray.optJSONObject(3) != null) ? jsonArray.optJSONObject(3) : null;

                    // check if this was empty or not
                    if (event != null) {
                        // publish metadata
                        final String eventId = event.optString("event_id");
                        // Example: args[3] = {"event_id":"42"} gives id and eventid "42" and
                        // source "event", the default when the event has no "source".
                        final String streamId = event.optString("source", "event");

                        final JSONObject jsonData = new JSONObject();
                        jsonData.put("event", event);
                        jsonData.put("id", eventId);
                        jsonData.put("eventid", eventId);
                        jsonData.put("source", streamId);

                        bundle.putString("metaDataString", jsonData.toString());

                        // The built JSON travels in the bundle, and the event text is added to the
                        // message string.
                        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "External metadata: " + event, bundle);
                    }
                } else if (name.equalsIgnoreCase("PLAYING_START")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_PLAYING_START, data);
                } else if (name.equalsIgnoreCase("VIDEO_STARTED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_VIDEO_STARTED, data);
                } else if (name.equalsIgnoreCase("USER_PAUSE")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_USER_PAUSE, data);
                } else if (name.equalsIgnoreCase("USER_RESUME")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_USER_RESUME, data);
                } else if (name.equalsIgnoreCase("MEDIA_FINISHED")) {
                    // The receiver's MEDIA_FINISHED name is published as the completed event, and
                    // AD_MARKS below as the ad-breaks event.
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_VIDEO_COMPLETED, data);
                } else if (name.equalsIgnoreCase("AD_MARKS")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_AD_BREAKS, data);
                } else if (name.equalsIgnoreCase("AD_BREAK_STARTED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_AD_BREAK_STARTED, data);
                } else if (name.equalsIgnoreCase("AD_STARTED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_AD_STARTED, data);
                } else if (name.equalsIgnoreCase("AD_COMPLETED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_AD_COMPLETED, data);
                } else if (name.equalsIgnoreCase("AD_BREAK_COMPLETED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_AD_BREAK_COMPLETED, data);
                } else if (name.equalsIgnoreCase("SEEK_STARTED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_SEEK_STARTED, data);
                } else if (name.equalsIgnoreCase("SEEK_ENDED")) {
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_SEEK_ENDED, data);
                } else if (name.equalsIgnoreCase("CHROMECAST_RECEIVER_ERROR")) {
                    // Names not listed here get no event of their own and reach only the final
                    // publish.
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.CHROMECAST_RECEIVER_ERROR, data);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Every message that reaches this point is also published as raw custom data under
            // "castdata", after any event the name triggered above.
            Bundle bundle = new Bundle();
            bundle.putString("castdata", message);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CUSTOM_DATA_RECEIVED, bundle);
        }
    }
}
