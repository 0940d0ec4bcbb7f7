/*
 * Settings panel that turns input from two color spinners, three radio groups and two seek bars
 * into calls on a JalvilixCCUI. initView inflates cc_settings, builds spinner adapters that show
 * colors only, and registers this object as the listener for every control. Each handler then
 * routes by view id to one setter on the caption view. The target is held weakly and supplied by
 * setPlayerUI, which has to run before any control fires, because every handler dereferences ccUI.
 * Colors are sent as "#" plus a hex string, while sizes and opacities are sent as plain ints.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class JalvilixCCConfigUI extends LinearLayout implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String logTag = "JalvilixCCConfigUI";
    private RadioGroup fontGroup;
    private RadioGroup edgeGroup;
    private RadioGroup fontSizeGroup;
    private SeekBar opacitySeekBar;
    private SeekBar backgroundOpacitySeekBar;
    /**
     * A weak reference keeps this panel from holding the caption view in memory, and get() returns
     * null once that view has been collected.
     */
    private WeakReference<JalvilixCCUI> ccUI;
    /**
     * Position i in txtSpinner selects textColors[i], so the order here is the order shown in the
     * spinner.
     */
    private int[] textColors = {
            Color.WHITE,
            Color.BLUE,
            Color.RED,
            Color.DKGRAY,
            Color.CYAN,
            Color.MAGENTA };
    /**
     * Position i in bgSpinner selects backgroundColors[i].
     */
    private int[] backgroundColors = {
            Color.BLACK,
            Color.RED,
            Color.BLUE,
            Color.GREEN,
            Color.YELLOW,
            Color.MAGENTA };

    // Spinner adapter that paints each item's background with its color
    private class ColorSpinnerAdapter extends ArrayAdapter<String> {
        /**
         * Parallel to the adapter's items by position; any position at or beyond colors.length
         * keeps the default background.
         */
        int[] colors = null;

        public ColorSpinnerAdapter(Context context, int textViewResourceId,
                                   List<String> objects, int[] colors) {
            super(context, textViewResourceId, objects);
            this.colors = colors;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Spinner views can be recycled through convertView, so the background is set on every
            // call; otherwise a reused view would keep the previous position's color.
            View v = super.getDropDownView(position, convertView, parent);
            if (colors != null & colors.length > position) {
                v.setBackgroundColor(colors[position]);
                v.invalidate();
            }
            return v;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = super.getView(pos, convertView, parent);
            if (colors != null & colors.length > pos) {
                v.setBackgroundColor(colors[pos]);
                v.invalidate();
            }
            return v;
        }
    }

    public JalvilixCCConfigUI(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView(context);
    }

    public JalvilixCCConfigUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public JalvilixCCConfigUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public JalvilixCCConfigUI(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        LinearLayout parentLayout=(LinearLayout)mInflater.inflate(R.layout.cc_settings, null);
        addView(parentLayout);

        // findViewById on this view finds the spinner only because parentLayout was added just
        // above.
        Spinner colorSpinner = findViewById(R.id.bgSpinner);
        List<String> list = new ArrayList<String>();
        // The item count has to equal the color array length, because the adapter colors each
        // position from that array.
        for (int i = 0; i < backgroundColors.length; ++i) {
            // only background on spinner, no need for text
            list.add("");
        }
        ArrayAdapter<String> dataAdapter = new ColorSpinnerAdapter(context,
                android.R.layout.simple_spinner_item, list, backgroundColors);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(dataAdapter);
        colorSpinner.setOnItemSelectedListener(this);

        // A new list is built because the first one now belongs to the bgSpinner adapter.
        list = new ArrayList<String>();
        for (int i = 0; i < textColors.length; ++i) {
            // only background on spinner, no need for text
            list.add("");
        }
        colorSpinner = findViewById(R.id.txtSpinner);
        dataAdapter = new ColorSpinnerAdapter(context,
                android.R.layout.simple_spinner_item, list, textColors);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinner.setAdapter(dataAdapter);
        colorSpinner.setOnItemSelectedListener(this);

        // The remaining controls are looked up on the inflated layout directly.
        fontGroup = parentLayout.findViewById(R.id.fontSelection);
        fontGroup.setOnCheckedChangeListener(this);

        edgeGroup = parentLayout.findViewById(R.id.edgeSelection);
        edgeGroup.setOnCheckedChangeListener(this);
        fontSizeGroup = parentLayout.findViewById(R.id.fontSizeSelection);
        fontSizeGroup.setOnCheckedChangeListener(this);

        opacitySeekBar = parentLayout.findViewById(R.id.opacitySeekbar);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        backgroundOpacitySeekBar = parentLayout.findViewById(R.id.backgroundOpacitySeeker);
        backgroundOpacitySeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Captures playerUI.ccUI as it is now, so it has to be set before this call, and a later
     * replacement of that field is not seen here.
     */
    public void setPlayerUI(JalvilixPlayerUI playerUI) {
        this.ccUI = new WeakReference<JalvilixCCUI>(playerUI.ccUI);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Integer.toHexString turns the ARGB int into hex; for example, Color.BLUE (0xFF0000FF)
        // becomes "#ff0000ff". Each listed color is fully opaque, so the string is always eight
        // digits.
        if (parent.getId() == R.id.txtSpinner) {
            ccUI.get().setClosedCaptionTextColor("#"
                    + Integer.toHexString(textColors[position]));
        } else if (parent.getId() == R.id.bgSpinner) {
            ccUI.get().setClosedCaptionBackgroundColor("#"
                    + Integer.toHexString(backgroundColors[position]));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Groups are told apart by id, and a checkedId that matches no known button, such as -1
        // when the group is cleared, changes nothing.
        if (group.getId() == fontGroup.getId()) {
            if (checkedId == R.id.Serif) {
                ccUI.get().setClosedCaptionTypeFace(Typeface.SERIF);
            }
            if (checkedId == R.id.SansSerif) {
                ccUI.get().setClosedCaptionTypeFace(Typeface.SANS_SERIF);
            }
            if (checkedId == R.id.Monospace) {
                ccUI.get().setClosedCaptionTypeFace(Typeface.MONOSPACE);
            }
        } else if (group.getId() == edgeGroup.getId()) {
            // The edge color is fixed to "black" for every edge type.
            if (checkedId == R.id.None) {
                ccUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.NONE,"black");
            }
            if (checkedId == R.id.Uniform) {
                ccUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.UNIFORM,"black");
            }
            if (checkedId == R.id.Shadow) {
                ccUI.get().setClosedCaptionEdgeStyle(JalvilixPlayerUI.ClosedCaptionEdgeType.DROP_SHADOW,"black");
            }
        } else if (group.getId() == fontSizeGroup.getId()) {
            if (checkedId == R.id.small_font) {
                // Sizes 10, 20 and 30 differ from the 12/18/24 steps used by JalvilixCCSettingsUI.
                ccUI.get().setClosedCaptionTextSize(10);
            }
            if (checkedId == R.id.medium_font) {
                ccUI.get().setClosedCaptionTextSize(20);
            }
            if (checkedId == R.id.largefont) {
                ccUI.get().setClosedCaptionTextSize(30);
            }
        }
    }

    /**
     * Opacity is sent only when the touch ends, in onStopTrackingTouch, so dragging does not push
     * intermediate values.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The raw progress value is passed on, so its range is set by the seek bar's max in the
        // layout.
        if (seekBar.getId() == opacitySeekBar.getId()) {
            AnvtLog.e("jdoe","setting highlight Opacity");
            ccUI.get().setClosedCaptionTextOpacity(opacitySeekBar.getProgress());
        }else if (seekBar.getId() == backgroundOpacitySeekBar.getId()) {
            AnvtLog.e("jdoe","setting background Opacity");
            ccUI.get().setClosedCaptionBackgroundOpacity(backgroundOpacitySeekBar.getProgress());
        }
    }

}
