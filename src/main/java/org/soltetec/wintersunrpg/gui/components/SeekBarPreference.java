/*
 * Stacks the standard preference view over a SeekBar, then on each bind loads the stored value
 * into the bar as an offset from min and copies user drags back into value. setValue calls
 * notifyChanged so the bar is rebound to values set in code.
 */
package org.soltetec.wintersunrpg.gui.components;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference row with a SeekBar under its title, from min to max (0 to 100 unless given).
 * Settings copies the value in and out itself, so the row does not persist it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private final int min;
    private final int max;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 100);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int min, int max) {
        super(context, attrs);
        this.min = min;
        this.max = max;
        setPersistent(false);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        notifyChanged();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        layout.addView(new SeekBar(getContext()));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Index 1 is the SeekBar, since onCreateView adds it after the standard view.
        SeekBar bar = (SeekBar) ((ViewGroup) view).getChildAt(1);
        bar.setOnSeekBarChangeListener(null);
        bar.setMax(max - min);
        // Progress is offset by min: with min 10, max 50 and value 30 the bar spans 0 to 40 and
        // sits at 20.
        bar.setProgress(value - min);
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Only user drags change value; progress set by code, as in onBindView, is ignored.
            value = min + progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
