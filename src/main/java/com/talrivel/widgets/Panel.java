package com.talrivel.widgets;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A panel of controls an effect may add to its screen
 */
public class Panel extends LinearLayout {

    /**
     * With only a Context constructor, a Panel is made in code rather than inflated from layout
     * XML.
     */
    public Panel(Context context) {
        super(context);
    }
}
