package com.samsung.audiosuite.fxbase.actions;

import com.samsung.audiosuite.fxbase.FxAction;
import com.samsung.audiosuite.fxbase.FxInstance;

/**
 * Turns the effect's bypass on or off. The action is disabled until the instance stores the new
 * bypass param, which enables it again.
 */
public class BypassAction extends FxAction {

    private final boolean bypass;

    public BypassAction(String packageName, String id, boolean bypass) {
        // Icon resource 0, so bypass actions have no icon.
        super(packageName, id, 0);
        this.bypass = bypass;
    }

    @Override
    public void perform(FxInstance instance) {
        // Disabled first, so the host does not offer the action again until something re-enables
        // it.
        setEnabled(false);
        instance.setBypass(bypass);
    }
}
