/*
 * Stand-in for the professional-audio host framework's app handle, which is not served by any
 * registry: one instance of an effect app, known by its instance id.
 */
package com.samsung.android.sdk.professionalaudio.app;

public class SapaApp {

    private final String instanceId;

    public SapaApp(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
