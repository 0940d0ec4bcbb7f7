/*
 * Shows captions in one of two child views, a row grid for 608 captions and a bottom-centred text
 * view for others, and keeps both styled alike. The constructor builds the grid hidden and the
 * text view above it; showCaption switches which one is in use. Colour and opacity setters only
 * update fields, and applyStyle then merges them into both children, while size, typeface and edge
 * setters write to both children directly. The settings listener routes the menu through the same
 * setters, so both paths leave the fields and the views in step.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.EnhancedTextView;

/**
 * The caption view of the player UI: a text view (R.id.ccRawText) for text captions and the
 * 15-row grid for 608 captions, with the style the caption settings choose.
 */
public class JalvilixCCUI extends FrameLayout {

    /**
     * What the caption settings menu reads and changes.
     */
    public interface CaptionSettingsListener {
        Typeface getTypeface();

        int getFontSize();

        void setTypeface(Typeface typeface);

        void setFontSize(int fontSize);
    }

    private final EnhancedTextView textView;
    private final JalvilixCC608UI cc608;
    private final CaptionSettingsListener settingsListener = new SettingsListener();
    private Typeface typeface = null;
    private int fontSize = 18;
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.TRANSPARENT;
    /**
     * These scale the colours' own alpha; 255 keeps it unchanged.
     */
    private int textOpacity = 255;
    private int backgroundOpacity = 255;

    public JalvilixCCUI(Context context) {
        this(context, null);
    }

    public JalvilixCCUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        cc608 = new JalvilixCC608UI(context);
        cc608.setVisibility(GONE);
        // Added before the text view, so the FrameLayout draws the text view on top of the grid.
        addView(cc608, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textView = new EnhancedTextView(context);
        textView.setId(R.id.ccRawText);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        applyStyle();
    }

    /**
     * The listener through which the settings menu reads and sets this view's style.
     */
    public CaptionSettingsListener getCaptionSettingsListener() {
        return settingsListener;
    }

    /**
     * Shows a caption: 608 captions go to the row grid (one line per row), others to the text
     * view.
     */
    public void showCaption(String caption, boolean is608) {
        if (is608) {
            // caption must not be null here. Lines past the grid's row count are dropped and
            // unused rows are blanked: "a\nb" fills rows 0 and 1 and clears the rest.
            String[] lines = caption.split("\n");
            for (int i = 0; i < cc608.getRows().length; i++) {
                cc608.getRows()[i].setText(i < lines.length ? lines[i] : "");
            }
            cc608.setVisibility(VISIBLE);
            textView.setText("");
        } else {
            // The grid is hidden but its rows keep their text; clearCaption empties both views
            // without changing visibility.
            textView.setText(caption);
            cc608.setVisibility(GONE);
        }
    }

    public void clearCaption() {
        textView.setText("");
        for (int i = 0; i < cc608.getRows().length; i++) {
            cc608.getRows()[i].setText("");
        }
    }

    public void setClosedCaptionVisibitility(int visibility) {
        setVisibility(visibility);
    }

    public void setClosedCaptionTextSize(int size) {
        fontSize = size;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        cc608.setTextSize(size);
    }

    public void setClosedCaptionTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for an unknown string before the field
        // changes, so the old colour stays.
        textColor = Color.parseColor(color);
        applyStyle();
    }

    public void setClosedCaptionBackgroundColor(String color) {
        backgroundColor = Color.parseColor(color);
        applyStyle();
    }

    public void setClosedCaptionTypeFace(Typeface typeface) {
        this.typeface = typeface;
        textView.setTypeface(typeface);
        cc608.setTypeface(typeface);
    }

    public void setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType edgeType, String color) {
        int edgeColor = Color.parseColor(color);
        // Edges are cleared first so switching styles does not stack a stroke and a shadow; edge
        // types other than the two below end with no edge.
        textView.clearOuterShadows();
        textView.setStroke(0, edgeColor);
        cc608.clearOuterShadows();
        cc608.setStroke(0, edgeColor);
        switch (edgeType) {
            case UNIFORM:
                textView.setStroke(2, edgeColor);
                cc608.setStroke(2, edgeColor);
                break;
            case DROP_SHADOW:
                textView.addOuterShadow(2, 2, 2, edgeColor);
                cc608.addOuterShadow(2, 2, 2, edgeColor);
                break;
            default:
                break;
        }
    }

    /**
     * Opacity from 0 (clear) to 255 (opaque).
     */
    public void setClosedCaptionTextOpacity(int opacity) {
        // Clamped, so 300 becomes 255 and -5 becomes 0.
        textOpacity = Math.max(0, Math.min(255, opacity));
        applyStyle();
    }

    public void setClosedCaptionBackgroundOpacity(int opacity) {
        backgroundOpacity = Math.max(0, Math.min(255, opacity));
        applyStyle();
    }

    private void applyStyle() {
        int text = withAlpha(textColor, textOpacity);
        int background = withAlpha(backgroundColor, backgroundOpacity);
        textView.setTextColor(text);
        textView.setBackgroundColor(background);
        cc608.setTextColor(text);
        cc608.setHighlightColor(background);
    }

    private static int withAlpha(int color, int opacity) {
        // The opacity scales the colour's alpha: white (alpha 255) at opacity 128 gives 255 * 128
        // / 255 = 128. A colour with alpha 0, such as the default transparent background, stays
        // clear at any opacity.
        return Color.argb(Color.alpha(color) * opacity / 255, Color.red(color), Color.green(color), Color.blue(color));
    }

    private class SettingsListener implements CaptionSettingsListener {
        @Override
        public Typeface getTypeface() {
            return typeface;
        }

        @Override
        public int getFontSize() {
            return fontSize;
        }

        @Override
        public void setTypeface(Typeface typeface) {
            // Goes through the outer setter so the field and both child views change together.
            setClosedCaptionTypeFace(typeface);
        }

        @Override
        public void setFontSize(int fontSize) {
            setClosedCaptionTextSize(fontSize);
        }
    }
}
