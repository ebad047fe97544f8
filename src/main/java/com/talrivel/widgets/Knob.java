/*
 * A labelled SeekBar that sends its value out only when the user lets go of the bar. XML
 * attributes give the label, range and start value. commit hands the value to the value listener,
 * the control listener and accessibility, while setValue moves the bar without any of these.
 */
package com.talrivel.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A labelled control turned by dragging its inner bar (id "knob") between android:min and
 * android:max. Its name is its id's entry name; it commits its value when the user lets go.
 */
public class Knob extends LinearLayout implements Control, FxWidget {

    /**
     * android:max, android:progress, android:text, android:min, in the ascending order
     * obtainStyledAttributes needs
     */
    private static final int[] ATTRS = {android.R.attr.max, android.R.attr.progress, android.R.attr.text,
            android.R.attr.min};

    private final SeekBar bar;
    private final TextView label;
    private Control.Listener listener;
    private ValueListener valueListener;
    /**
     * View the knob announces its committed values on
     */
    private View controlView;

    public Knob(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        label = new TextView(context);
        bar = new SeekBar(context);
        bar.setId(R.id.knob);
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        try {
            // Indices point into ATTRS: 2 is text, 3 is min (default 0), 0 is max (default 100)
            // and 1 is progress (default 0).
            label.setText(a.getText(2));
            bar.setMin(a.getInt(3, 0));
            bar.setMax(a.getInt(0, 100));
            bar.setProgress(a.getInt(1, 0));
        } finally {
            // The TypedArray is recycled even when reading an attribute throws.
            a.recycle();
        }
        addView(label);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging alone commits nothing; each release of the bar makes one commit.
                commit();
            }
        });
    }

    private void commit() {
        final String value = String.valueOf(bar.getProgress());
        if (valueListener != null) {
            // commitValue runs before saveValue so the saved configuration holds the new value.
            valueListener.commitValue(this, value);
            valueListener.saveValue();
        }
        if (listener != null) {
            listener.onControlMessage(this, value);
        }
        if (controlView != null) {
            // The spoken text joins the label and the value, for example "Cutoff 64".
            controlView.announceForAccessibility(label.getText() + " " + value);
        }
    }

    @Override
    public String getName() {
        // A knob with id @+id/cutoff is named cutoff; a knob without an id gets the empty name.
        return getId() == NO_ID ? "" : getResources().getResourceEntryName(getId());
    }

    @Override
    public void setListener(Control.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setValueListener(ValueListener listener) {
        valueListener = listener;
    }

    /**
     * Values that are not numbers are ignored
     */
    @Override
    public void setValue(String value) {
        try {
            // Rounds decimal strings, so "64.6" shows as 65. setProgress keeps the result within
            // the bar's range, and no commit is sent.
            bar.setProgress(Math.round(Float.parseFloat(value)));
        } catch (NumberFormatException e) {
            Log.w("talrivel:Knob", "Not a value for " + getName() + ": " + value);
        }
    }

    public void setControlView(View controlView) {
        this.controlView = controlView;
    }
}
