package com.samsung.audiosuite.fxbase;

import android.util.Log;

/**
 * An action the SAPA host shows for an effect instance, such as a volume button. The ID is the
 * key the instance stores the action under; the host calls {@link #perform(FxInstance)}.
 */
public abstract class FxAction {
    private static final String LOG_TAG = "fxbase:j:FxAction";

    /**
     * Package holding the action's icon resource
     */
    private final String packageName;
    private final String id;
    private final int iconResId;
    /**
     * Null until setInstance is called; until then setEnabled only logs.
     */
    private FxInstance instance;

    public FxAction(String packageName, String id, int iconResId) {
        this.packageName = packageName;
        this.id = id;
        this.iconResId = iconResId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return id;
    }

    public int getIcon() {
        return getIconResId();
    }

    protected int getIconResId() {
        return iconResId;
    }

    void setInstance(FxInstance instance) {
        this.instance = instance;
    }

    /**
     * Runs the action on the instance the host called it for
     */
    public abstract void perform(FxInstance instance);

    /**
     * Enables or disables the action in the host, through the instance it was set up with
     */
    public void setEnabled(boolean enabled) {
        // Without an instance there is nowhere to send the state, so the call only logs a warning.
        if (instance == null) {
            Log.w(LOG_TAG, "Action " + id + " of " + packageName + " has no instance");
            return;
        }
        try {
            instance.setActionEnabled(this, enabled);
        } catch (FxInstance.FxInstanceException e) {
            Log.e(LOG_TAG, "Failed to update action " + id + " of " + packageName, e);
        }
    }
}
