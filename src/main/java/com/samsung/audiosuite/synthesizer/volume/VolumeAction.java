/*
 * Base for synthesizer volume buttons. Each subclass decides from the current volume whether it
 * can act, and updateEnabled pushes that state, plus the state of one optional linked action, to
 * the synthesizer instance. If setting either state fails, the error is logged and the rest of the
 * update is skipped.
 */
package com.samsung.audiosuite.synthesizer.volume;

import android.util.Log;

import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.fxbase.FxAction;
import com.samsung.audiosuite.synthesizer.SynthesizerInstance;

public abstract class VolumeAction extends FxAction {

    private int resId;

    /**
     * One linked action whose enabled state is refreshed together with this one; null means there
     * is none.
     */
    private VolumeAction next;

    public VolumeAction(String packageName, String id, int buttonResId) {
        super(packageName, id, buttonResId);
        this.resId = buttonResId;
    }

    @Override
    protected int getIconResId() {
        return resId;
    }

    public void setNext(VolumeAction next) {
        this.next = next;
    }

    public abstract boolean isEnabled(SynthesizerInstance synth);

    public void updateEnabled(SynthesizerInstance synthFx) {
        boolean curEnabled = isEnabled(synthFx);

        try {
            synthFx.setActionEnabled(this, curEnabled);

            // Only this one link is followed, so the linked action's own next is not refreshed.
            if (next != null) {
                boolean nextEnabled = next.isEnabled(synthFx);
                synthFx.setActionEnabled(next, nextEnabled);
            }
        } catch (FxInstance.FxInstanceException e) {
            Log.e("fxbase:j:FxVolumeAction", "Action enable update failed", e);
        }
    }
}
