/*
 * Stand-in for the professional-audio host framework's app description, which is not served by
 * any registry: the app, its configuration, its actions and the processor of its port.
 */
package com.samsung.android.sdk.professionalaudio.app;

import android.os.Bundle;
import android.util.SparseArray;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;

public class SapaAppInfo {

    private final SapaApp app;
    private Bundle configuration;
    private SparseArray<SapaActionInfo> actions = new SparseArray<>();
    private SapaProcessor processor;

    public SapaAppInfo(SapaApp app) {
        this.app = app;
    }

    public SapaApp getApp() {
        return app;
    }

    public Bundle getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Bundle configuration) {
        this.configuration = configuration;
    }

    public void setActions(SparseArray<SapaActionInfo> actions) {
        this.actions = actions;
    }

    public SapaActionInfo getActionInfo(String id) {
        for (int i = 0; i < actions.size(); i++) {
            if (actions.valueAt(i).getId().equals(id)) {
                return actions.valueAt(i);
            }
        }
        return null;
    }

    public void setPortFromSapaProcessor(SapaProcessor processor) {
        this.processor = processor;
    }

    /** Host side: the processor whose audio the host plays for this app. */
    public SapaProcessor getProcessor() {
        return processor;
    }
}
