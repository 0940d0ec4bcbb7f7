/*
 * Shows up to 15 caption rows and applies one caption style to all of them at once. Every
 * constructor calls initView, which inflates the closed_caption_608 layout and fills the parallel
 * layouts and rows arrays by child position. The styling setters then loop over those arrays, so
 * they depend on initView having completed. Text styling goes to the inner EnhancedTextView rows,
 * while background color goes to their enclosing RelativeLayouts.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.EnhancedTextView;

public class JalvilixCC608UI extends LinearLayout {
    private static final String logTag = "AnvatoCC608UI";

    private LinearLayout parentLayout;
    /**
     * Index i of layouts and rows always refers to the same caption row, and both arrays are fixed
     * at 15 entries.
     */
    private RelativeLayout[] layouts = new RelativeLayout[15];
    private EnhancedTextView[] rows = new EnhancedTextView[15];
    private Context context;

    public JalvilixCC608UI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public JalvilixCC608UI(Context context) {
        super(context);
        initView(context);
    }

    public JalvilixCC608UI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and attached by addView at the end of initView.
        parentLayout=(LinearLayout)mInflater.inflate(R.layout.closed_caption_608, null);
        // Expects at least 15 RelativeLayout children in order, each holding an EnhancedTextView
        // as its first child; a shorter layout or a different child type makes this loop throw.
        for(int i = 0; i < 15; ++i) {
            layouts[i]=(RelativeLayout)parentLayout.getChildAt(i);
            rows[i]=(EnhancedTextView)layouts[i].getChildAt(0);
        }
        addView(parentLayout);
    }
    public LinearLayout getParentLayout(){
        return parentLayout;
    }

    /**
     * Hands out the internal array itself, typed as TextView, so callers can restyle single rows
     * directly.
     */
    public TextView[] getRows(){
        return rows;
    }

    public RelativeLayout[] getLayouts(){
        return layouts;
    }


    // CC608 Settings menu settings
    public void setTypeface(Typeface typeface) {
        for(int i=0; i<15; ++i) {
            rows[i].setTypeface(typeface);
        }
    }

    /**
     * Thresholds match fontSizes in JalvilixCCSettingsUI: 24 and up is large, 18 to 23 medium, below
     * 18 small.
     */
    public void setTextSize(int fontSize) {
        // For example, 20 is below 24 but at least 18, so it selects TextAppearance_Medium.
        if (fontSize >= 24) {
            setTextAppearance(android.R.style.TextAppearance_Large);
        } else if (fontSize >= 18) {
            setTextAppearance(android.R.style.TextAppearance_Medium);
        } else {
            setTextAppearance(android.R.style.TextAppearance_Small);
        }
    }

    /**
     * Applies the style resource to each row through the context saved in initView; attributes the
     * style defines replace earlier per-row settings, so call order relative to the other setters
     * matters.
     */
    public void setTextAppearance(int resid) {
        for(int i=0; i<15; ++i) {
            rows[i].setTextAppearance(context, resid);
        }
    }

    public void setTextColor(int color) {
        for(int i=0; i<15; ++i) {
            rows[i].setTextColor(color);
        }
    }

    /**
     * Colors the 15 row containers instead of this view, so this LinearLayout's own background is
     * left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        for(int i=0; i<15; ++i) {
            layouts[i].setBackgroundColor(color);
        }
    }

    /**
     * Paints the text views themselves, which sit on top of the container color set by
     * setBackgroundColor.
     */
    public void setHighlightColor(int color) {
        for(int i=0; i<15; ++i) {
            rows[i].setBackgroundColor(color);
        }
    }

    /**
     * Forwards the shadow parameters unchanged to each row's EnhancedTextView.
     */
    public void addOuterShadow(int r, int dx, int dy, int color) {
        for(int i=0; i<15; ++i) {
            rows[i].addOuterShadow(r, dx, dy, color);
        }
    }

    public void setStroke(int width, int color, Paint.Join join, int miter) {
        for(int i=0; i<15; ++i) {
            rows[i].setStroke(width, color, join, miter);
        }
    }

    public void setStroke(int width, int color) {
        for(int i=0; i<15; ++i) {
            rows[i].setStroke(width, color);
        }
    }

    public void clearOuterShadows() {
        for(int i=0; i<15; ++i) {
            rows[i].clearOuterShadows();
        }
    }
}
