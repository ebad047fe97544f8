/*
 * Stand-in for the professional-audio host framework's listener of app states, which is not
 * served by any registry.
 */
package com.samsung.android.sdk.professionalaudio.app;

public interface SapaAppStateListener {
    void onAppInstalled(SapaApp app);

    void onAppUninstalled(SapaApp app);

    void onAppActivated(SapaApp app);

    void onAppDeactivated(SapaApp app);

    void onAppChanged(SapaApp app);

    void onTransportMasterChanged(SapaApp app);
}
