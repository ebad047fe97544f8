/*
 * Raises the synthesizer gain parameter by one step per press, never above 48.
 */
package com.samsung.audiosuite.synthesizer.volume;

import android.util.Log;

import com.samsung.audiosuite.fxbase.FxCommander;
import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.synthesizer.R;
import com.samsung.audiosuite.synthesizer.SynthesizerInstance;

public class VolumeUpAction extends VolumeAction {

    public VolumeUpAction(String packageName, String id) {
        super(packageName, id, R.drawable.button_up);
    }

    @Override
    public void perform(FxInstance synthFx) {
        SynthesizerInstance synth = (SynthesizerInstance) synthFx;
        float gain = synth.getVolume();

        // Steps up by 1 and clamps at 48. A gain of 47.5 becomes 48, and at 48 or above nothing is
        // sent.
        if (gain < 48.0F) {
            try {
                // A rejected command is only logged, leaving the gain unchanged.
                synthFx.setParam("synth_PAD1_ENV1_ENV1_gain", Math.min(gain + 1.0F,
                        48.0F));
            } catch (FxCommander.CommandException e) {
                Log.e("fxbase:j:FxVolUpAction", "Failed to increase volume", e);
            }
        }
    }

    @Override
    public boolean isEnabled(SynthesizerInstance synthFx) {
        // Enabled only strictly below the ceiling, so the button turns off once gain reaches 48,
        // matching the guard in perform.
        return synthFx.getVolume() < 48.0F;
    }
}
