/*
 * Wraps SeekBar so callers work in steps: init sets the maximum and setCurrentStep sets the
 * position. The bar registers itself as its own change listener and forwards each progress value
 * to one StepChangeListener.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that moves in whole steps, from 0 to the number of steps given to init, and tells
 * its listener of each new step.
 */
public class JalvilixSteppedSeekBarUI extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface StepChangeListener {
        void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int newStep);
    }

    /**
     * At most one listener; a later call replaces it, and null stops the callbacks.
     */
    private StepChangeListener listener;

    public JalvilixSteppedSeekBarUI(Context context) {
        super(context);
        // SeekBar keeps one change listener, so an outside setOnSeekBarChangeListener would
        // replace this one and cut off step callbacks.
        setOnSeekBarChangeListener(this);
    }

    public JalvilixSteppedSeekBarUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void init(int steps) {
        setMax(steps);
    }

    public void setCurrentStep(int step) {
        setProgress(step);
    }

    public void setOnStepChangeListener(StepChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so changes made through setCurrentStep are reported too.
        if (listener != null) listener.onStepChanged(this, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
