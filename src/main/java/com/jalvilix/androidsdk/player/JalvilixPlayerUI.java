/*
 * Builds the player's view tree in code, with no layout resource. An inner full-size layout stacks
 * the video frame, the captions view, an empty full-size frame and a bottom-aligned control bar,
 * so each later child draws over the earlier ones. PlayerView layers the surface, ad container,
 * SIMID view, buffering spinner, overlay button and ad fullscreen button. It keeps the overlay
 * icon in step with a playing flag that callers set. User taps are only turned into published SDK
 * events (tap on the video, play/pause toggle, fullscreen request), and those events' listeners
 * decide what happens.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.analytics.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

/**
 * The player's view: the video (player), the captions (cc, also ccUI) and the control bar. Its
 * tree is: a layout holding [video frame [player [surface frame [surface], ad container, SIMID
 * view, progress bar, overlay button, ad fullscreen button]], captions, message frame, control
 * bar].
 */
public class JalvilixPlayerUI extends RelativeLayout {

    public enum ClosedCaptionEdgeType {
        NONE,
        UNIFORM,
        DROP_SHADOW
    }

    public enum FullscreenState {
        FULLSCREEN_UNSUPPORTED,
        FULLSCREEN_ON,
        FULLSCREEN_OFF
    }

    /**
     * Picks which of the two overlay icons setOverlayButtonIcon replaces: the PLAY icon shows
     * while not playing, the PAUSE icon while playing.
     */
    public enum OverlayButtonTypes {
        PLAY,
        PAUSE
    }

    /**
     * The keys setButtonVisibility accepts; FULLSCREEN is the bar's only button.
     */
    public enum ControlBarButtons {
        FULLSCREEN
    }

    public final PlayerView player;
    public final ControlBar controlBar;
    /**
     * cc and ccUI are set to the same JalvilixCCUI instance in the constructor, so both names
     * reach the one captions view.
     */
    public final JalvilixCCUI cc;
    public final JalvilixCCUI ccUI;

    public JalvilixPlayerUI(Context context) {
        this(context, null);
    }

    public JalvilixPlayerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every child goes into this inner layout, each filling it. RelativeLayout draws later
        // children on top, so the add order below is the stacking order: video, captions, message
        // frame, bar.
        RelativeLayout viewLayout = new RelativeLayout(context);
        addView(viewLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoFrame = new FrameLayout(context);
        player = new PlayerView(context);
        videoFrame.addView(player, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewLayout.addView(videoFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        cc = new JalvilixCCUI(context);
        ccUI = cc;
        viewLayout.addView(cc, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A full-size empty frame above the captions; no field keeps it, so it is reachable only
        // through the view tree.
        viewLayout.addView(new FrameLayout(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controlBar = new ControlBar(context);
        // Full width but only as tall as its buttons, pinned to the bottom edge over the video.
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        viewLayout.addView(controlBar, barParams);
    }

    /**
     * Shared by the control bar's and the ad's fullscreen buttons. It only publishes the request
     * with no bundle; nothing in this class changes size or layout in response.
     */
    private static void requestFullscreen() {
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, null);
    }

    /**
     * The video: a tap publishes VIDEOVIEW_TABBED; the overlay button asks to toggle play and
     * pause.
     */
    public static class PlayerView extends FrameLayout {
        public final JalvilixSurfaceView surfaceView;
        public final FrameLayout adContainer;
        public final SIMIDView simidView;
        private final FrameLayout surfaceFrame;
        private final ProgressBar progressBar;
        private final ImageButton overlayButton;
        private final ImageButton adFullScreenButton;
        /**
         * The spinner's own drawable, captured before any setProgressBarIcon call so that passing
         * null can put it back.
         */
        private final Drawable defaultProgressIcon;
        private Drawable playIcon;
        private Drawable pauseIcon;
        /**
         * Selects the overlay icon: pause while true, play while false. Only setPlaying changes
         * it.
         */
        private boolean playing = false;

        public PlayerView(Context context) {
            super(context);
            // The surface sits in its own frame so setVideoViewSize can resize the frame, which
            // the surface fills, while it stays centered.
            surfaceFrame = new FrameLayout(context);
            surfaceView = new JalvilixSurfaceView(context);
            surfaceFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            addView(surfaceFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

            adContainer = new FrameLayout(context);
            addView(adContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            simidView = new SIMIDView(context);
            // Hidden until a SIMID creative is shown; INVISIBLE, unlike GONE, keeps it laid out at
            // full size.
            simidView.setVisibility(INVISIBLE);
            addView(simidView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            progressBar = new ProgressBar(context);
            // An indeterminate spinner, GONE until buffering makes it visible.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(GONE);
            defaultProgressIcon = progressBar.getIndeterminateDrawable();
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            overlayButton = new ImageButton(context);
            overlayButton.setOnClickListener(v -> JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_TOGGLE_PP, null));
            addView(overlayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Both calls with null load the platform play and pause icons, so playIcon and
            // pauseIcon are non-null before setPlaying reads them. Since playing starts false, the
            // play icon ends up shown.
            setOverlayButtonIcon(OverlayButtonTypes.PLAY, null);
            setOverlayButtonIcon(OverlayButtonTypes.PAUSE, null);

            adFullScreenButton = new ImageButton(context);
            adFullScreenButton.setOnClickListener(v -> requestFullscreen());
            addView(adFullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

            // Taps on the player that no child consumes publish VIDEOVIEW_TABBED; the two buttons
            // handle their own clicks.
            setOnClickListener(v -> JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, null));
        }

        public void setAdFullScreenButtonVisibility(int visibility) {
            adFullScreenButton.setVisibility(visibility);
        }

        public void setAdFullScreenButtonEnabled(boolean enabled) {
            adFullScreenButton.setEnabled(enabled);
        }

        /**
         * Sets the icon the overlay button shows while paused (PLAY) or playing (PAUSE); null
         * restores the default icon.
         */
        public void setOverlayButtonIcon(OverlayButtonTypes type, Drawable icon) {
            if (type == OverlayButtonTypes.PLAY) {
                playIcon = icon != null ? icon : getContext().getDrawable(android.R.drawable.ic_media_play);
            } else {
                pauseIcon = icon != null ? icon : getContext().getDrawable(android.R.drawable.ic_media_pause);
            }
            // Refreshes the shown icon whichever type changed, so replacing the currently visible
            // icon takes effect at once.
            overlayButton.setImageDrawable(playing ? pauseIcon : playIcon);
        }

        /**
         * Only swaps the icon; it neither starts nor pauses playback.
         */
        public void setPlaying(boolean playing) {
            this.playing = playing;
            overlayButton.setImageDrawable(playing ? pauseIcon : playIcon);
        }

        /**
         * The icon of the buffering indicator; null restores the default.
         */
        public void setProgressBarIcon(Drawable icon) {
            progressBar.setIndeterminateDrawable(icon != null ? icon : defaultProgressIcon);
        }

        public void setProgressBarVisibility(int visibility) {
            progressBar.setVisibility(visibility);
        }

        /**
         * Sizes the video surface, centered in the player.
         */
        public void setVideoViewSize(int width, int height) {
            // Replaces the frame's params with an exact size and centre gravity. Because the
            // values go straight into LayoutParams, MATCH_PARENT or WRAP_CONTENT also work.
            surfaceFrame.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
            requestLayout();
        }
    }

    /**
     * A horizontal row aligned to the end edge, holding a single fullscreen button.
     */
    public static class ControlBar extends LinearLayout {
        private final ImageButton fullscreenButton;

        public ControlBar(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.END);
            fullscreenButton = new ImageButton(context);
            fullscreenButton.setOnClickListener(v -> requestFullscreen());
            addView(fullscreenButton);
        }

        /**
         * Only FULLSCREEN maps to a view; visibility is a View constant such as VISIBLE or GONE.
         */
        public void setButtonVisibility(ControlBarButtons button, int visibility) {
            if (button == ControlBarButtons.FULLSCREEN) {
                fullscreenButton.setVisibility(visibility);
            }
        }
    }
}
