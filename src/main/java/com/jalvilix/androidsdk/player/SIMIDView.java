/*
 * Hosts an interactive SIMID ad creative in a WebView and carries JSON messages both ways between
 * the creative and the video player. startAd watches the parent's layout and loads the creative
 * URL. Creative messages arrive through a script bridge, move to the main thread and are
 * dispatched by type; createSession starts the session and init, and each resolve advances the
 * chain init, startCreative, then showing the view and resuming playback. Player-side methods push
 * media and player events, and all of them share messageCounter, sessionId and pendingRequests on
 * the main thread. Until a session exists, outgoing messages are dropped and the counter is rolled
 * back.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;
import com.jalvilix.androidsdk.util.simid.SIMIDCreativeMessage;
import com.jalvilix.androidsdk.util.simid.SIMIDMedia;
import com.jalvilix.androidsdk.util.simid.SIMIDPlayerMessage;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeClickThruArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeNavigationArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeRejectArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeReportTrackingArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeRequestResizeArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDCreativeResolveArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDMediaDurationChangeArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDMediaErrorArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDMediaTimeUpdateArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDPlayerAdStoppedArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDPlayerFatalErrorArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDPlayerInitArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDPlayerResizeArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDPlayerResolveResizeArgs;
import com.jalvilix.androidsdk.util.simid.arguments.SIMIDVolumeChangeArgs;
import com.jalvilix.androidsdk.util.simid.base.SIMIDBaseArgs;
import com.jalvilix.androidsdk.util.simid.data.SIMIDCreativeData;
import com.jalvilix.androidsdk.util.simid.data.SIMIDDimensions;
import com.jalvilix.androidsdk.util.simid.data.SIMIDEnvironmentData;
import com.jalvilix.androidsdk.util.simid.data.SIMIDSkippableState;

import java.util.HashMap;

import org.json.JSONObject;

public class SIMIDView extends WebView {
    private static final String TAG = "SIMID";
    /**
     * The JSON text is inserted as a script object literal, so JSON.stringify turns it back into a
     * string before it is posted to every origin.
     */
    private static final String EVAL_POST_MESSAGE_FORMAT = "window.postMessage(JSON.stringify(%s), '*')"; // Formats a message to send to the creative

    /**
     * Player area in the parent's own coordinates; null means it has not been measured yet, and
     * applyParentLayout then measures the parent.
     */
    private SIMIDDimensions videoDimensions;
    /**
     * Area the creative asked for via requestResize; null means the creative simply takes the
     * video area, as applyCreativeLayout does.
     */
    private SIMIDDimensions creativeDimensions;

    /**
     * Player callbacks; most of their boolean results decide whether the creative gets a resolve
     * or a reject. It is used without a null check, so it must be set before the page loads or any
     * creative message arrives.
     */
    public SIMIDListener listener;
    private VastAd vastAd;
    /**
     * Empty means no session: sendToCreative drops everything until handleCreateSession stores the
     * creative's id, and clearState empties it again.
     */
    private String sessionId = "";
    /**
     * Id of the newest outgoing message; callers pre-increment it before building each message.
     */
    private long messageCounter = 0;

    /**
     * One entry per message type, so a later put replaces an earlier one. For player messages it
     * holds the id awaiting the creative's resolve; for fullscreen requests it holds the
     * creative's own message id awaiting a player state change.
     */
    private final HashMap<String, Long> pendingRequests = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Starts muted; the value is only read when the init message is built.
     */
    private boolean muted = true;
    /**
     * Starts unsupported, so fullscreen and exit-fullscreen requests are rejected until
     * setFullscreenState reports a real state.
     */
    private JalvilixPlayerUI.FullscreenState fullscreenState = JalvilixPlayerUI.FullscreenState.FULLSCREEN_UNSUPPORTED;

    public SIMIDView(Context context) {
        super(context);
        configureWebView();
    }

    public SIMIDView(Context context, AttributeSet attrs){
        super(context, attrs);
        configureWebView();
    }

    public SIMIDView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureWebView();
    }

    /**
     * Builds a transparent, script-enabled view with no HTTP cache and autoplay allowed, then
     * starts it with no session.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings wSettings = this.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSettings.setDomStorageEnabled(true);
        wSettings.setMediaPlaybackRequiresUserGesture(false);

        // jsBridge is already assigned here, because field initializers run right after super()
        // and before the constructor body. The page script sees it under the name parent, so
        // parent.postMessage(data, id) reaches JsBridge.
        addJavascriptInterface(jsBridge, "parent");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Failures of sub-resources are ignored; only a failed main document hands control
                // back to the content.
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) listener.resumePlayback(); // the creative page itself failed
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) listener.resumePlayback(); // the creative page itself failed
            }
        });

        // With sessionId empty, every send is dropped until the creative opens a session.
        clearState();
    }

    // If the activity paused, signal the creative
    @Override
    public void onPause() {
        // Sends nothing without a session; with no session, sendToCreative would also undo the
        // increment.
        if (!sessionId.isEmpty()) {
            messageCounter++;
            SIMIDPlayerMessage message = new SIMIDPlayerMessage(sessionId, messageCounter, "SIMID:Player:appBackgrounded");
            sendToCreative(message.toJsonString(messageCounter));
        }
        super.onPause();
    }

    // If the activity resumed, signal the creative
    @Override
    public void onResume() {
        super.onResume();
        // Same rule as onPause: the foreground signal goes out only while a session is open.
        if (!sessionId.isEmpty()) {
            messageCounter++;
            SIMIDPlayerMessage message = new SIMIDPlayerMessage(sessionId, messageCounter, "SIMID:Player:appForegrounded");
            sendToCreative(message.toJsonString(messageCounter));
        }
    }

    // Starts a new Ad
    public void startAd(VastAd vastAd) {
        ((View) getParent()).addOnLayoutChangeListener((v, left, top, right,
                                                 bottom, oldLeft, oldTop, oldRight,
                                                 oldBottom) -> SIMIDView.this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        // Kept for handleCreateSession and handleResolve, which read its interactive settings,
        // skip data, parameters and duration.
        this.vastAd = vastAd;
        // Posting defers the load until after the current call, on the main thread.
        handler.post(() -> SIMIDView.this.loadCreativeUrl(vastAd));
    }

    /**
     * Gets its layout from the view the listener is attached to, measured in that view's parent's
     * coordinates. A resize is sent only when the rectangle really changes, so repeated layout
     * passes with the same bounds send nothing. With no session, the pre-incremented id is handed
     * back by sendToCreative.
     */
    private void onLayoutChanged(View layout, int left, int top, int right,
                                 int bottom, int oldLeft, int oldTop, int oldRight,
                                 int oldBottom) {
        SIMIDDimensions newVideoDimensions = new SIMIDDimensions((long) layout.getX(), (long) layout.getY(), layout.getWidth(), layout.getHeight());
        if (videoDimensions == null || !videoDimensions.equals(newVideoDimensions)) {
            videoDimensions = newVideoDimensions;
            SIMIDPlayerResizeArgs args = new SIMIDPlayerResizeArgs(videoDimensions, creativeDimensions, fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON);
            SIMIDPlayerMessage message = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:resize", args);
            // Moves this view onto the new rectangle before the creative is told about it.
            applyParentLayout();
            sendToCreative(message.toJsonString(messageCounter));
        }
    }

    private void loadCreativeUrl(VastAd vastAd) {
        // Loads the creative page; the page's createSession message is what starts the session.
        this.loadUrl(vastAd.getInteractive().url);
    }

    /**
     * Posted so a hide triggered from a creative message runs after the current dispatch, on the
     * main thread.
     */
    private void postHide() {
        handler.post(this::hide);
    }

    private void hide() {
        this.setVisibility(INVISIBLE);
    }

    // Schedule a reset of state after an ad ends
    public void scheduleReset() {
        // Posted, so it runs after any replies queued earlier by the same handler.
        handler.post(this::reset);
    }

    // Reset state before loading a new ad
    private void reset() {
        // Hides the view, fits it to the player area and loads a blank page to unload the
        // creative. Session fields are left alone; handleResolve pairs this with clearState.
        this.setVisibility(INVISIBLE);
        applyParentLayout();
        loadUrl("about:blank");
    }

    /**
     * Measures the parent only when videoDimensions is null, so a rectangle stored by a resize or
     * layout change takes priority. The parent must be a View and this view must have layout
     * params.
     */
    private void applyParentLayout() {
        View parent = ((View) getParent());
        if (videoDimensions == null) {
            videoDimensions = new SIMIDDimensions((long) parent.getX(), (long) parent.getY(), parent.getWidth(), parent.getHeight());
        }
        this.setX(videoDimensions.x);
        this.setY(videoDimensions.y);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        // The long sizes are cast to int for the layout params.
        params.width = (int) videoDimensions.width;
        params.height = (int) videoDimensions.height;

        this.setLayoutParams(params);
    }

    /**
     * Puts every session field back to its starting value; the null dimensions make the next
     * applyParentLayout measure the parent again.
     */
    private void clearState() {
        this.vastAd = null;
        this.sessionId = "";
        this.messageCounter = 0;
        this.muted = true;
        this.pendingRequests.clear();
        this.videoDimensions = null;
        this.creativeDimensions = null;
    }

    // Periodically, update the playhead with the creative
    public void setVideoPlayhead(Bundle bundle) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> setVideoPlayhead(bundle)); return; } // messages are counted on the main thread
        // Skips building the update when no session is open.
        if (!sessionId.isEmpty()) {
            // ts is the timeline position in ms; adTsMs, when present, is the position inside the
            // ad and takes priority. For example, adTsMs 12500 becomes 12.5 s.
            long timelineTs = bundle.getLong("ts");
            long adTsInMillis = bundle.containsKey("adTsMs") ? bundle.getLong("adTsMs") : timelineTs;
            float adTsSecs = adTsInMillis / 1000f;

            SIMIDMediaTimeUpdateArgs args = new SIMIDMediaTimeUpdateArgs(adTsSecs);
            SIMIDMedia message = new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:timeupdate", args);

            sendToCreative(message.toJsonString(messageCounter));
        }
    }

    // Called by the client to send a stop ad message to the creative
    public void notifyAdStopped(int noOfAdsPlayed) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> notifyAdStopped(noOfAdsPlayed)); return; } // messages are counted on the main thread
        // Sends media ended first, then adStopped. The pending entry gets the same id that is
        // passed to toJsonString, so the creative's resolve of adStopped can be matched in
        // handleResolve.
        sendToCreative(new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:ended", null).toJsonString(messageCounter));
        SIMIDPlayerAdStoppedArgs args = new SIMIDPlayerAdStoppedArgs(noOfAdsPlayed);
        SIMIDPlayerMessage message = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:adStopped", args);
        pendingRequests.put("SIMID:Player:adStopped", ++messageCounter);
        sendToCreative(message.toJsonString(messageCounter));
    }

    // Send a pause message to the creative
    public void pauseMedia() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> pauseMedia()); return; } // messages are counted on the main thread
        sendToCreative(new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:pause").toJsonString(messageCounter));
    }

    // Send a play message to the creative
    public void playMedia() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> playMedia()); return; } // messages are counted on the main thread
        sendToCreative(new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:play").toJsonString(messageCounter));
    }

    // Stores whether the player is muted, reported to the creative on init
    public void setIsMuted(boolean isMuted) {
        // Only read at createSession; changes during the ad reach the creative through
        // notifyVolumeChange instead.
        muted = isMuted;
    }

    // Send a fatal playback error to the creative
    public void setPlaybackError(String description, int code) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> setPlaybackError(description, code)); return; } // messages are counted on the main thread
        // The fatal error is tracked as pending so that its resolve clears state and resets the
        // view; the media error follows with the next id. For example, from counter 7, fatalError
        // is 8 and pending, and the media error is 9.
        SIMIDPlayerFatalErrorArgs args = new SIMIDPlayerFatalErrorArgs((long) code, description);
        SIMIDPlayerMessage playerFatalError = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:fatalError", args);
        pendingRequests.put("SIMID:Player:fatalError", messageCounter);
        sendToCreative(playerFatalError.toJsonString(messageCounter));

        SIMIDMediaErrorArgs mediaErrorArgs = new SIMIDMediaErrorArgs(code, description);
        SIMIDMedia mediaError = new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:error", mediaErrorArgs);
        sendToCreative(mediaError.toJsonString(messageCounter));
    }

    // Send a volume message to the creative
    public void notifyVolumeChange(float volume, boolean isMuted) {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> notifyVolumeChange(volume, isMuted)); return; } // messages are counted on the main thread
        // Pushes a volume or mute change from the player to the creative.
        SIMIDVolumeChangeArgs args = new SIMIDVolumeChangeArgs(volume, isMuted);
        SIMIDMedia simidMedia = new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:volumechange", args);
        sendToCreative(simidMedia.toJsonString(messageCounter));
    }

    // Send a state message to the creative
    public void notifyPlaying() {
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> notifyPlaying()); return; } // messages are counted on the main thread
        sendToCreative(new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:playing").toJsonString(messageCounter));
    }

    // Gets the id of the message the creative is currently expecting a response for, when it is messageId
    private long takePendingId(String messageType, long messageId) {
        // Returns the removed id only when the stored id equals messageId; otherwise it returns -1
        // and leaves the entry in place. For example, with init pending as 3, a resolve for 3
        // returns 3 and clears it, while a resolve for 5 returns -1.
        try {
            // Lookup the pending id, next remove it if it is the one resolved
            Long pendingId = pendingRequests.get(messageType);
            // The Long is unboxed, so this compares values, not object identity.
            if (pendingId != null && pendingId == messageId)
                return pendingRequests.remove(messageType);
        } catch (Exception ignored) { }
        return -1;
    }

    // Creatives messages come into this endpoint
    private final JsBridge jsBridge = new JsBridge();
    private class JsBridge {
        @JavascriptInterface
        public boolean postMessage(String dataMessage, String id) {
            // Logged on the bridge thread before the hand-off.
            AnvtLog.d(TAG, "From-Creative: " + dataMessage);
            // The WebView calls this on its own thread: the message is handled on the main thread,
            // which keeps the message counter and the pending requests
            handler.post(() -> {
                try {
                    // Parse failures and exceptions thrown by handlers are swallowed, so a
                    // malformed message gets no reply.
                    JSONObject messageObj = new JSONObject(dataMessage);
                    SIMIDCreativeMessage message = new SIMIDCreativeMessage(messageObj);
                    dispatchCreativeMessage(message);
                } catch (Exception e) { }
            });
            // The return value is fixed; the reply to the creative goes through sendToCreative.
            return false;
        }
    }

    // Handles messages sent from the creative
    private void dispatchCreativeMessage(SIMIDCreativeMessage message) {
        // Only emptiness is checked here; createSession is what supplies the id the view later
        // uses.
        if (message.sessionId.isEmpty())
            return;    // No sessionId, ignore the message

        // Types not listed get no reply. requestChangeAdDuration is accepted but neither resolved
        // nor rejected.
        switch (message.type) {
            case "createSession": {
                handleCreateSession(message);
                break;
            }
            case "resolve": {
                handleResolve(message);
                break;
            }
            case "reject": {
                handleReject(message);
                break;
            }
            case "SIMID:Creative:requestSkip": {
                handleRequestSkip(message);
                break;
            }
            case "SIMID:Creative:requestPlay": {
                handleRequestPlay(message);
                break;
            }
            case "SIMID:Creative:requestPause": {
                handleRequestPause(message);
                break;
            }
            case "SIMID:Creative:requestStop": {
                handleRequestStop(message);
                break;
            }
            case "SIMID:Creative:requestResize": {
                handleRequestResize(message);
                break;
            }
            case "SIMID:Creative:expandNonlinear": {
                handleExpandNonlinear(message);
                break;
            }
            case "SIMID:Creative:collapseNonlinear": {
                handleCollapseNonlinear(message);
                break;
            }
            case "SIMID:Creative:getMediaState": {
                handleGetMediaState(message);
                break;
            }
            case "SIMID:Creative:fatalError": {
                handleFatalError(message);
                break;
            }
            case "SIMID:Creative:clickThru": {
                handleClickThru(message);
                break;
            }
            case "SIMID:Creative:requestFullscreen": {
                handleRequestFullscreen(message);
                break;
            }
            case "SIMID:Creative:requestExitFullscreen": {
                handleExitFullscreen(message);
                break;
            }
            case "SIMID:Creative:log": {
                AnvtLog.d(TAG, message.toString());
                break;
            }
            case "SIMID:Creative:requestNavigation": {
                handleNavigation(message);
                break;
            }
            case "SIMID:Creative:requestChangeVolume": {
                handleChangeVolume(message);
                break;
            }
            case "SIMID:Creative:reportTracking": {
                handleReportTracking(message);
                break;
            }
            case "SIMID:Creative:requestChangeAdDuration": {
                break;
            }
        }
    }

    /**
     * Publishes one ping event per tracking URL, tagged with a SIMID reason, then resolves. An
     * empty list just resolves.
     */
    private void handleReportTracking(SIMIDCreativeMessage message) {
        SIMIDCreativeReportTrackingArgs reportTrackingArgs = (SIMIDCreativeReportTrackingArgs) message.getArgs();
        for(int i =0; i < reportTrackingArgs.trackingUrls.length(); i++) {
            Bundle bundle = new Bundle();
            bundle.putString("reason", "SIMID_REQUEST");
            bundle.putString("url", reportTrackingArgs.trackingUrls.optString(i));
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_PING_REQUEST, bundle);
        }
        sendToCreative(message.toResolve(++messageCounter));
    }

    private void handleChangeVolume(SIMIDCreativeMessage message) {
        SIMIDVolumeChangeArgs volumeChangeArgs = (SIMIDVolumeChangeArgs) message.getArgs();
        // The listener applies the change, and its result picks resolve or reject.
        if (listener.changeVolume(volumeChangeArgs.volume, volumeChangeArgs.muted)) {
            sendToCreative(message.toResolve(++messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    private void handleNavigation(SIMIDCreativeMessage message) {
        SIMIDCreativeNavigationArgs args  = (SIMIDCreativeNavigationArgs) message.getArgs();
        // A null or empty URI is rejected. Otherwise the resolve is queued before the browsable
        // view intent is started.
        if (args.uri != null && !args.uri.isEmpty()) {
            sendToCreative(message.toResolve(++messageCounter));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.uri));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            getContext().startActivity(intent);
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    // Fullscreen state changed
    // We're waiting for the player to respond, in which case we respond to the creative
    public void setFullscreenState(JalvilixPlayerUI.FullscreenState state) {
        // Repeating the current state returns early, so a pending request is never resolved twice.
        if (fullscreenState == state) {
            return;
        }
        fullscreenState = state;
        switch (state) {
            case FULLSCREEN_ON:
                // The stored value is the creative's requestFullscreen id, and it is answered with
                // a resolve built on the player side. FULLSCREEN_UNSUPPORTED only updates the
                // field.
                Long pendingFullscreenId = pendingRequests.remove("SIMID:Creative:requestFullscreen");
                if (pendingFullscreenId != null) {
                    sendToCreative(new SIMIDPlayerMessage(sessionId, ++messageCounter, "resolve", new SIMIDCreativeResolveArgs(pendingFullscreenId)).toJsonString(messageCounter));
                }
                break;
            case FULLSCREEN_OFF:
                Long pendingFullscreenExitId = pendingRequests.remove("SIMID:Creative:requestExitFullscreen");
                if (pendingFullscreenExitId != null) {
                    sendToCreative(new SIMIDPlayerMessage(sessionId, ++messageCounter, "resolve", new SIMIDCreativeResolveArgs(pendingFullscreenExitId)).toJsonString(messageCounter));
                }
                break;
        }
    }

    private void handleExitFullscreen(SIMIDCreativeMessage message) {
        // Rejects at once when fullscreen is already off or unsupported. Otherwise it asks the
        // player to leave fullscreen and parks the creative's id until setFullscreenState reports
        // FULLSCREEN_OFF.
        if (fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_OFF || fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_UNSUPPORTED) {
            sendToCreative(message.toReject(++messageCounter));
        } else {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, null);
            pendingRequests.put(message.type, message.messageId);
        }
    }

    private void handleRequestFullscreen(SIMIDCreativeMessage message) {
        // Mirrors handleExitFullscreen: already on or unsupported is rejected, and otherwise the
        // request waits for FULLSCREEN_ON.
        if (fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON || fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_UNSUPPORTED) {
            sendToCreative(message.toReject(++messageCounter));
        } else {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, null);
            pendingRequests.put(message.type, message.messageId);
        }
    }

    private void handleCollapseNonlinear(SIMIDCreativeMessage message) {
        // Queues a layout back to the creative area, or the video area when none was requested.
        // The resize message carries the dimensions held now, and playback resumes before the
        // replies are sent.
        postResize();
        SIMIDPlayerResizeArgs resizeArgs = new SIMIDPlayerResizeArgs(videoDimensions, creativeDimensions, fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON);
        SIMIDPlayerMessage resize = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:resize", resizeArgs);
        listener.resumePlayback(); // restart playback
        sendToCreative(message.toResolve(++messageCounter));    // resolve the creative
        sendToCreative(resize.toJsonString(++messageCounter));    // send resize to the creative
    }

    private void handleExpandNonlinear(SIMIDCreativeMessage message) {
        // The layout change goes ahead only if the player actually paused; otherwise the reject
        // carries a numeric code and a reason text.
        if (listener.pausePlayback()) { // player able to pause, we can resize
            handler.post(() -> applyExpandedLayout(message));
        } else {
            SIMIDCreativeRejectArgs reject = new SIMIDCreativeRejectArgs(message.messageId, 1220, "Nonlinear expansion not possible due to problem pausing the media.");
            sendToCreative(message.toRejectWithArgs(++messageCounter, reject));
        }
    }

    private void applyExpandedLayout(SIMIDCreativeMessage message) {
        // Both dimension arguments are the video area, so the creative fills the player;
        // creativeDimensions itself is unchanged. The resolve carries the same area, followed by a
        // resize.
        applyParentLayout();
        SIMIDPlayerResizeArgs resizeArgs = new SIMIDPlayerResizeArgs(videoDimensions, videoDimensions, fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON); // resize args for signaling the creative
        SIMIDPlayerMessage resize = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:resize", resizeArgs);
        SIMIDPlayerResolveResizeArgs actualResizeArgs = new SIMIDPlayerResolveResizeArgs(videoDimensions); // we include the new dimensions to the resolve
        sendToCreative(message.toResolveWithArgs(++messageCounter, actualResizeArgs)); // resolve expand nonlinear
        sendToCreative(resize.toJsonString(++messageCounter)); // resize player DOM
    }

    private void handleClickThru(SIMIDCreativeMessage message) {
        SIMIDCreativeClickThruArgs clickThrough = (SIMIDCreativeClickThruArgs) message.getArgs();
        // An empty URL is rejected with a code and an Invalid URL message; otherwise a browsable
        // view intent opens it and the creative gets a resolve.
        if (clickThrough.url.isEmpty()) {
            SIMIDCreativeRejectArgs reject = new SIMIDCreativeRejectArgs(message.messageId, 1217, "Invalid URL");
            sendToCreative(message.toRejectWithArgs(++messageCounter, reject));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough.url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        getContext().startActivity(intent);
        sendToCreative(message.toResolve(++messageCounter));
    }

    private void handleFatalError(SIMIDCreativeMessage message) {
        // The creative's error code and message go to the player; the creative gets no reply.
        SIMIDCreativeRejectArgs fatalError = (SIMIDCreativeRejectArgs) message.getArgs();
        listener.onFatalError(fatalError.errorCode, fatalError.message);
    }

    private void handleGetMediaState(SIMIDCreativeMessage message) {
        // The resolve carries no media state arguments.
        sendToCreative(message.toResolve(++messageCounter)); // ah, resolve is all I need
    }

    private void handleRequestStop(SIMIDCreativeMessage message) {
        // When the player stops, the view is hidden and the creative gets a resolve and then
        // adStopped. No pending entry is recorded here, so a resolve of this adStopped matches
        // nothing in handleResolve.
        if (listener.stopAd()) {
            postHide();
            sendToCreative(message.toResolve(++messageCounter));
            SIMIDPlayerMessage simidPlayerAdStopped = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:adStopped");
            sendToCreative(simidPlayerAdStopped.toJsonString(messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    private void handleRequestPause(SIMIDCreativeMessage message) {
        // The player's pause result picks resolve or reject.
        if (listener.pausePlayback()) {
            sendToCreative(message.toResolve(++messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    private void handleRequestPlay(SIMIDCreativeMessage message) {
        // The player's resume result picks resolve or reject.
        if (listener.resumePlayback()) {
            sendToCreative(message.toResolve(++messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    private void handleRequestSkip(SIMIDCreativeMessage message) {
        // After the creative's request is resolved, adSkipped goes out with its id recorded as
        // pending, and its resolve later clears state and resets the view.
        if (listener.skipAd()) {
            sendToCreative(message.toResolve(++messageCounter));
            pendingRequests.put("SIMID:Player:adSkipped", ++messageCounter);
            SIMIDPlayerMessage skipAd = new SIMIDPlayerMessage(sessionId, messageCounter, "SIMID:Player:adSkipped", new SIMIDBaseArgs());
            sendToCreative(skipAd.toJsonString(messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    private void handleResolve(SIMIDCreativeMessage message) {
        // Each check removes an entry only on a match, so testing init first leaves the other
        // entries intact. For example, init sent as 3 and resolved with 3 sends startCreative as
        // 4. Resolving 4 sends the duration in seconds (30000 ms becomes 30.0), shows the view and
        // resumes playback.
        long messageId = ((SIMIDCreativeResolveArgs) message.getArgs()).messageId;
        // Only the pending entry that this resolve answers is taken
        if (takePendingId("SIMID:Player:init", messageId) == messageId) {
            SIMIDPlayerMessage startCreative = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:startCreative", new SIMIDBaseArgs());
            pendingRequests.put("SIMID:Player:startCreative", messageCounter);
            sendToCreative(startCreative.toJsonString(messageCounter));
        } else if (takePendingId("SIMID:Player:startCreative", messageId) == messageId) {
            SIMIDMediaDurationChangeArgs args = new SIMIDMediaDurationChangeArgs(vastAd.getDuration() / 1000f);
            sendToCreative(new SIMIDMedia(sessionId, ++messageCounter, "SIMID:Media:durationchange", args).toJsonString(messageCounter));
            handler.post(SIMIDView.this::show); // Show the view
            listener.resumePlayback();
        } else if (takePendingId("SIMID:Player:fatalError", messageId) == messageId
                || takePendingId("SIMID:Player:adSkipped", messageId) == messageId
                || takePendingId("SIMID:Player:adStopped", messageId) == messageId) {
            // A resolved fatalError, adSkipped or adStopped ends the ad: the fields are cleared
            // now, and the view is hidden and blanked later on the main thread.
            clearState();
            scheduleReset();
        }
    }

    private void show() {
        this.setVisibility(VISIBLE);
    }

    private void handleReject(SIMIDCreativeMessage message) {
        // Any reject from the creative ends its part: the view is reset and the content resumes.
        SIMIDCreativeRejectArgs rejectionArgs = (SIMIDCreativeRejectArgs) message.getArgs();
        AnvtLog.d(TAG, "Reject: " + message.type + " reason: " + rejectionArgs.toString());
        scheduleReset();
        listener.resumePlayback();
    }

    private void handleCreateSession(SIMIDCreativeMessage message) {
        // Stored before the resolve; otherwise sendToCreative would drop the resolve for lack of a
        // session.
        this.sessionId = message.sessionId;
        sendToCreative(message.toResolve(++messageCounter));
        // The init rectangle is measured fresh from the parent.
        videoDimensions = getParentDimension();

        boolean isFullscreen = fullscreenState == JalvilixPlayerUI.FullscreenState.FULLSCREEN_ON;
        boolean isVariableDuration = vastAd.getInteractive().variableDuration;
        // Skippable ads let the creative handle skipping; others are declared not skippable.
        SIMIDSkippableState skipState = vastAd.isSkippable ? SIMIDSkippableState.adHandles : SIMIDSkippableState.notSkippable;
        SIMIDEnvironmentData environmentData = new SIMIDEnvironmentData(videoDimensions, creativeDimensions, isFullscreen, true, isVariableDuration, skipState, "1.1");
        SIMIDCreativeData creativeData = new SIMIDCreativeData(vastAd.getAdParameters(), vastAd.getClickThroughUrl());
        SIMIDPlayerInitArgs args = new SIMIDPlayerInitArgs(environmentData, creativeData);

        // Sets if ad is muted
        args.environmentData.muted = muted;

        // Sets appId
        args.environmentData.appId = getContext().getPackageName();

        // Sets skip offset time
        if (vastAd.skipOffsetSec > -1) {
            // Any offset of 0 or more is sent, formatted as hours, minutes and seconds.
            args.environmentData.skippOffset = formatSkipOffset(vastAd.skipOffsetSec);
        }

        SIMIDPlayerMessage simidPlayerInit = new SIMIDPlayerMessage(sessionId, ++messageCounter, "SIMID:Player:init", args);
        // Recorded so that the creative's resolve of init triggers startCreative.
        pendingRequests.put("SIMID:Player:init", messageCounter);
        sendToCreative(simidPlayerInit.toJsonString(messageCounter));
    }

    private String formatSkipOffset(int skipOffsetSec) {
        // Splits the seconds into whole units. For example, 3725 gives 1 hour, leaves 125, then 2
        // minutes and 5 seconds.
        int hour = skipOffsetSec / 3600;
        skipOffsetSec %= 3600;
        int min = skipOffsetSec / 60;
        int sec = skipOffsetSec % 60;

        return String.format(getContext().getString(R.string.skippFormatString), hour, min, sec);
    }

    // Handles normal resizing requests (expand nonlinear has its own)
    private void handleRequestResize(SIMIDCreativeMessage message) {
        // Both rectangles are stored before the check, so a rejected request still leaves them in
        // place. The resize is applied only when creativeDimensions.canResize accepts the video
        // area.
        this.videoDimensions = ((SIMIDCreativeRequestResizeArgs)message.getArgs()).videoDimensions;
        this.creativeDimensions = ((SIMIDCreativeRequestResizeArgs)message.getArgs()).creativeDimensions;

        if (creativeDimensions.canResize(videoDimensions)) {
            postResize();
            sendToCreative(message.toResolve(++messageCounter));
        } else {
            sendToCreative(message.toReject(++messageCounter));
        }
    }

    // Sends off a task to UI thread for resize
    private void postResize() {
        // Posted because creative messages are handled while other replies are being queued.
        handler.post(() -> applyCreativeLayout());
    }

    // Uses creative dimensions to size and position the creative view
    private void applyCreativeLayout() {
        if (creativeDimensions == null) { // no size requested: the creative takes the video's size
            applyParentLayout();
            return;
        }
        // x and y are taken in the parent's coordinates, and the long sizes are cast to int.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int) creativeDimensions.width;
        params.height = (int) creativeDimensions.height;
        setX(creativeDimensions.x);
        setY(creativeDimensions.y);
        setLayoutParams(params);
    }

    // Passes js code to webView to evaluate in creative
    private void sendToCreative(String dataMessage) {
        if (sessionId == null || sessionId.isEmpty()) {
            --messageCounter; // No session yet, so the message isn't sent; undo the counter increment
            return;
        }
        try {
            // Time updates are not logged because they are sent repeatedly.
            if (!dataMessage.contains("SIMID:Media:timeupdate")) {
                AnvtLog.d(TAG, "To-Creative: " + dataMessage);
            }
            handler.post(() -> runScript(dataMessage)); // Send messages to creative using the main thread
        } catch (Throwable t) {
            listener.resumePlayback();
            AnvtLog.e(TAG, t.getMessage());
        }
    }

    // Executes a script by the webview
    private void runScript(String dataMessage) {
        try {
            // The JSON is inserted into the script unescaped. The script's result is ignored, and
            // any failure is swallowed.
            String jsCode = String.format(EVAL_POST_MESSAGE_FORMAT, dataMessage);
            evaluateJavascript(jsCode, null);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Rectangle of the parent in its own parent's coordinates, with float positions truncated to
     * long.
     */
    private SIMIDDimensions getParentDimension() {
        View parent = ((View) getParent());
        return new SIMIDDimensions((long) parent.getX(), (long) parent.getY(), parent.getWidth(), parent.getHeight());
    }
}
