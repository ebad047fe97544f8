/*
 * Stand-in for the professional-audio host framework's action description, which is not served
 * by any registry: an action the host shows for an app instance.
 */
package com.samsung.android.sdk.professionalaudio.app;

public class SapaActionInfo {

    private final String id;
    private final int icon;
    private final String name;
    private boolean visible = true;
    private boolean enabled = true;

    public SapaActionInfo(String id, int icon, String name) {
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public int getIcon() {
        return icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
