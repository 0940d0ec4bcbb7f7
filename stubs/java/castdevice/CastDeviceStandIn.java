/* Stand-in for a Cast device and Google Play services (neither is here), for runs of the video
 * SDK's Chromecast part. The real CastContext finds the app's CastOptionsProvider (named in the
 * manifest), but its CastOptions need the Cast framework's resources (its R), which this build
 * doesn't make from the AAR (a run shows NoClassDefFoundError: com/google/android/gms/cast/
 * framework/R$drawable), and then Play services' cast module, so install() puts a CastContext
 * made without its constructor where CastContext.getSharedInstance hands it out, holding a
 * SessionManager whose sessions start and end when the run says. A Session (the framework's
 * CastSession) keeps what the sender sends on each namespace and hands the receiver's messages to
 * the callback set for their namespace; its Media (RemoteMediaClient) keeps the loads and commands
 * and answers with the media info, status and playhead that the run gives it. */
package castdevice;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CastDeviceStandIn {
    public static final String NAMESPACE = "urn:x-cast:com.jalvilix.chromecast";

    public static Sessions install(Context context) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        CastContext castContext = (CastContext) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, CastContext.class);
        Sessions sessions = new Sessions(context);
        for (Field f : CastContext.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == SessionManager.class) f.set(castContext, sessions);
            if (f.getType() == CastContext.class && Modifier.isStatic(f.getModifiers())) f.set(null, castContext);
        }
        return sessions;
    }

    /** Play services are gone again: CastContext.getSharedInstance fails as it does here. */
    public static void uninstall() throws Exception {
        for (Field f : CastContext.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == CastContext.class && Modifier.isStatic(f.getModifiers())) f.set(null, null);
        }
    }

    public static class Sessions extends SessionManager {
        private final Context context;
        private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
        private Session current;

        Sessions(Context context) {
            super(null, context);
            this.context = context;
        }

        @Override public CastSession getCurrentCastSession() { return current; }

        @SuppressWarnings("unchecked")
        @Override public <T extends com.google.android.gms.cast.framework.Session> void addSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
            listeners.add((SessionManagerListener<CastSession>) l);
        }

        @Override public <T extends com.google.android.gms.cast.framework.Session> void removeSessionManagerListener(SessionManagerListener<T> l, Class<T> type) {
            listeners.remove(l);
        }

        /** The user picks the device: a session starts. */
        public Session start() {
            current = new Session(context);
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(current, "session-1");
            return current;
        }

        /** The user stops casting: the session ends. */
        public void end() {
            Session s = current;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(s);
            current = null;
            s.connected = false;
            for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(s, 0);
        }
    }

    public static class Session extends CastSession {
        public final List<String> sent = new ArrayList<>();
        public final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
        public final Media media = new Media();
        private boolean connected = true;

        Session(Context context) {
            super(context, "cast", "session-1", null, null, null);
        }

        @Override public boolean isConnected() { return connected; }

        @Override public PendingResult<Status> sendMessage(String namespace, String message) {
            sent.add(namespace + " " + message);
            // Gives null, where the framework always gives a PendingResult.
            return null;
        }

        @Override public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
            callbacks.put(namespace, callback);
        }

        @Override public RemoteMediaClient getRemoteMediaClient() { return media; }

        @Override public void setMute(boolean mute) { media.commands.add(mute ? "mute" : "unmute"); }

        /** A message of the receiver app on the SDK's namespace. */
        public void receive(String message) {
            callbacks.get(NAMESPACE).onMessageReceived(null, NAMESPACE, message);
        }
    }

    public static class Media extends RemoteMediaClient {
        public final List<MediaInfo> loads = new ArrayList<>();
        public final List<MediaLoadOptions> loadOptions = new ArrayList<>();
        public final List<String> commands = new ArrayList<>();
        public MediaInfo info;
        public MediaStatus status;
        private final List<ProgressListener> progressListeners = new ArrayList<>();
        private long positionMs, durationMs;

        Media() {
            super(new com.google.android.gms.cast.internal.zzas(null));
        }

        @Override public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, MediaLoadOptions options) {
            loads.add(mediaInfo);
            loadOptions.add(options);
            return null;
        }

        @Override public MediaInfo getMediaInfo() { return info; }

        @Override public MediaStatus getMediaStatus() { return status; }

        /**
         * Always false in this stub.
         */
        @Override public boolean isPlayingAd() { return false; }

        @Override public long getApproximateStreamPosition() { return positionMs; }

        @Override public long getStreamDuration() { return durationMs; }

        /**
         * periodMs is ignored. Listeners hear only progress() calls, not a timer as in the
         * framework.
         */
        @Override public boolean addProgressListener(ProgressListener listener, long periodMs) {
            if (!progressListeners.contains(listener)) progressListeners.add(listener);
            return true;
        }

        /**
         * The callback is dropped, so status and metadata updates never reach it, unlike the
         * framework.
         */
        @Override public void registerCallback(Callback callback) {
        }

        @Override public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] ids) {
            StringBuilder b = new StringBuilder("tracks");
            for (long id : ids) b.append(' ').append(id);
            commands.add(b.toString());
            return null;
        }

        @Override public PendingResult<MediaChannelResult> play() { commands.add("play"); return null; }

        @Override public PendingResult<MediaChannelResult> pause() { commands.add("pause"); return null; }

        @Override public PendingResult<MediaChannelResult> stop() { commands.add("stop"); return null; }

        @Override public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
            commands.add("seek " + options.getPosition());
            return null;
        }

        /** The receiver reports the playhead. */
        public void progress(long positionMs, long durationMs) {
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            for (ProgressListener l : new ArrayList<>(progressListeners)) l.onProgressUpdated(positionMs, durationMs);
        }
    }
}
