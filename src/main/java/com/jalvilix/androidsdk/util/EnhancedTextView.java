package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextView that can draw its text with outer shadows and an outline (stroke), as caption edge
 * styles need.
 */
public class EnhancedTextView extends TextView {
    private final ArrayList<Shadow> outerShadows = new ArrayList<>();
    private float strokeWidth = 0;
    private int strokeColor;
    private Paint.Join strokeJoin = Paint.Join.MITER;
    private float strokeMiter = 10;
    // While drawing the extra layers, colour changes must not schedule another draw.
    private boolean frozen = false;

    public EnhancedTextView(Context context) {
        super(context);
    }

    public EnhancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addOuterShadow(float r, float dx, float dy, int color) {
        // A zero radius would disable the shadow layer.
        outerShadows.add(new Shadow(r == 0 ? 0.0001f : r, dx, dy, color));
        invalidate();
    }

    public void clearOuterShadows() {
        outerShadows.clear();
        invalidate();
    }

    public void setStroke(float width, int color, Paint.Join join, float miter) {
        strokeWidth = width;
        strokeColor = color;
        strokeJoin = join;
        strokeMiter = miter;
        invalidate();
    }

    public void setStroke(float width, int color) {
        setStroke(width, color, Paint.Join.MITER, 10);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        int textColor = getCurrentTextColor();
        frozen = true;

        for (Shadow shadow : outerShadows) {
            paint.setShadowLayer(shadow.r, shadow.dx, shadow.dy, shadow.color);
            super.onDraw(canvas);
        }
        paint.clearShadowLayer();

        if (strokeWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(strokeJoin);
            paint.setStrokeMiter(strokeMiter);
            setTextColor(strokeColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColor);
        }

        frozen = false;
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!frozen) super.invalidate();
    }

    @Override
    public void requestLayout() {
        if (!frozen) super.requestLayout();
    }

    private static class Shadow {
        final float r;
        final float dx;
        final float dy;
        final int color;

        Shadow(float r, float dx, float dy, int color) {
            this.r = r;
            this.dx = dx;
            this.dy = dy;
            this.color = color;
        }
    }
}
