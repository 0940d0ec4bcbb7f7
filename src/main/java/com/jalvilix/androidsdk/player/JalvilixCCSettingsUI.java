/*
 * Caption settings menu that reads and writes the caption typeface and font size through a
 * JalvilixCCUI.CaptionSettingsListener. The menu view is inflated on the first show and reused
 * after that. Each show stores the listener, syncs the controls to its current values, then
 * attaches the change listeners and adds the menu. hide detaches the listeners before removing the
 * menu. Syncing before attaching keeps the check and setCurrentStep calls made in code from being
 * sent back to the listener as user changes.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.R;

import java.util.ArrayList;

public class JalvilixCCSettingsUI extends RelativeLayout implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, JalvilixSteppedSeekBarUI.StepChangeListener {
    private Context context;
    private JalvilixCCUI.CaptionSettingsListener listener;
    private View menuView;
    private JalvilixSteppedSeekBarUI fontScaleSeekBar;
    private JalvilixSteppedSeekBarUI textOpacitySeekBar;
    private JalvilixSteppedSeekBarUI backgroundOpacitySeekBar;
    private RadioGroup typefaceGroup;
    /**
     * The step reached on the font scale bar indexes fontSizes in onStepChanged, so steps have to
     * stay within that array's bounds.
     */
    private final int fontScaleSteps = 2;
    private final int textOpacitySteps = 2;
    private final int backgroundOpacitySteps = 2;
    /**
     * typefaces, typefaceNames and typefaceIds are parallel by index: index i corresponds to the
     * RadioButton typeface_i.
     */
    private final Typeface[] typefaces = new Typeface[] {
            Typeface.DEFAULT,
            Typeface.SERIF,
            Typeface.SANS_SERIF,
            Typeface.MONOSPACE
    };
    private final String[] typefaceNames = new String[] {
            "Default",
            "Serif",
            "Sans Serif",
            "Monospace"
    };
    private final int[] fontSizes = new int[] {
            12, 18, 24
    };
    /**
     * Filled once in buildMenu, and the menuBuilt flag keeps later shows from adding the ids
     * again.
     */
    private final ArrayList<Integer> typefaceIds = new ArrayList<Integer>();
    private boolean menuBuilt = false;

    public JalvilixCCSettingsUI(Context context) {
        super(context);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public JalvilixCCSettingsUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void buildMenu() {
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        menuView=mInflater.inflate(R.layout.cc_settings_menu, null);

        typefaceGroup = menuView.findViewById(R.id.typeface);
        typefaceIds.add(Integer.valueOf(R.id.typeface_0));
        typefaceIds.add(Integer.valueOf(R.id.typeface_1));
        typefaceIds.add(Integer.valueOf(R.id.typeface_2));
        typefaceIds.add(Integer.valueOf(R.id.typeface_3));

        fontScaleSeekBar = menuView.findViewById(R.id.font_scale_seekbar);
        fontScaleSeekBar.init(fontScaleSteps);

        textOpacitySeekBar = menuView.findViewById(R.id.text_opacity_seekbar);
        textOpacitySeekBar.init(textOpacitySteps);

        backgroundOpacitySeekBar = menuView.findViewById(R.id.background_opacity_seekbar);
        backgroundOpacitySeekBar.init(backgroundOpacitySteps);

        ImageView backgroundView = menuView.findViewById(R.id.background_image);
        backgroundView.setOnClickListener(this);

        setTypefaceLabels();
        menuBuilt = true;
    }

    private void setTypefaceLabels() {
        for(int i = 0; i < typefaces.length; ++i) {
            // Assumes the group's first four children are the radio buttons, in typeface order.
            RadioButton button = (RadioButton)typefaceGroup.getChildAt(i);
            button.setText(typefaceNames[i]);
        }
    }

    private void syncWithSettings() {
        // A null typeface selects the Default button, while a typeface not found in the array
        // leaves the earlier selection as it was.
        Typeface typeface = listener.getTypeface();
        if(typeface != null) {
            for(int i = 0; i < typefaces.length; ++i) {
                if (typefaces[i].equals(typeface)) {
                    typefaceGroup.check(typefaceIds.get(i).intValue());
                }
            }
        }
        else {
            typefaceGroup.check(typefaceIds.get(0).intValue());
        }

        int fontSize = listener.getFontSize();
        int scaleStep;
        // This reverses the fontSizes mapping; for example, 20 gives step 1 (18), and the size 10
        // from JalvilixCCConfigUI gives step 0.
        if (fontSize >= 24) {
            scaleStep = 2;
        } else if (fontSize >= 18) {
            scaleStep = 1;
        } else {
            scaleStep = 0;
        }
        fontScaleSeekBar.setCurrentStep(scaleStep);
    }

    private void attachListeners() {
        typefaceGroup.setOnCheckedChangeListener(this);
        fontScaleSeekBar.setOnStepChangeListener(this);
    }

    private void detachListeners() {
        typefaceGroup.setOnCheckedChangeListener(null);
        fontScaleSeekBar.setOnStepChangeListener(null);
    }

    public void show(JalvilixCCUI.CaptionSettingsListener listener) {
        if(!menuBuilt) {
            buildMenu();
        }
        this.listener = listener;
        syncWithSettings();
        attachListeners();
        addView(menuView);
        menuView.bringToFront();
    }

    public void hide() {
        detachListeners();
        removeView(menuView);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == R.id.background_image) {
            hide();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int groupId = group.getId();
        if(groupId == typefaceGroup.getId()) {
            // The checked button id is mapped back to its position in typefaceIds, which is also
            // its index into typefaces.
            int index = typefaceIds.indexOf(Integer.valueOf(checkedId));
            listener.setTypeface(typefaces[index]);
        }
    }

    @Override
    public void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int newStep) {
        int seekBarId = seekBar.getId();
        if(seekBarId == fontScaleSeekBar.getId()) {
            // Step 0 sets 12, step 1 sets 18, and step 2 sets 24.
            listener.setFontSize(fontSizes[newStep]);
        }
    }
}
