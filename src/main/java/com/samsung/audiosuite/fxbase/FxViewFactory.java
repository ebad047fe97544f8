package com.samsung.audiosuite.fxbase;

import android.content.Context;
import android.view.View;

import com.samsung.audiosuite.fxbase.presets.Presets;
import com.talrivel.widgets.Control;
import com.talrivel.widgets.Panel;

import java.util.List;

/**
 * Creates the controls of an effect's screen for {@link FxBaseActivity}
 */
public interface FxViewFactory {

    /**
     * Finds and prepares the controls in the activity's content view
     */
    List<Control> createControls(View activityView);

    int getExtraResId();

    int getOptionsResId();

    Presets createPresets();

    int getHelpResId();

    Panel createPanel(Context context);

    Control getKeyboardToggle(View activityView);

    View getKeyboardLayout(View activityView);
}
