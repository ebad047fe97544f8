/*
 * Stand-in for the professional-audio host framework's app service, which is not served by any
 * registry. It plays the host in-process: an effect app connects with a Client, the host asks it
 * to create, deactivate and release instances and calls their actions, and it tells the state
 * listeners when an app is made active or inactive.
 */
package com.samsung.android.sdk.professionalaudio.app;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SapaAppService {

    /** What the host asks of the effect app connected to it. */
    public interface Client {
        void onCreateInstance(SapaAppInfo info);

        void onCallAction(SapaApp app, String actionId);

        void onDeactivateInstance(SapaApp app);

        void onReleaseInstance(SapaApp app);
    }

    private static final Map<String, SapaAppService> connected = new HashMap<>();

    private final String packageName;
    private Client client;
    private final Set<SapaAppStateListener> listeners = new CopyOnWriteArraySet<>();
    private final Map<String, SapaAppInfo> apps = new HashMap<>();
    private final Set<String> activeApps = new HashSet<>();
    private int lastInstance;

    public SapaAppService(Context context) {
        packageName = context.getPackageName();
    }

    /** Host side: the app service the given package is connected with, or null. */
    public static SapaAppService getConnected(String packageName) {
        return connected.get(packageName);
    }

    public void connect(Client client) {
        this.client = client;
        connected.put(packageName, this);
    }

    public void disconnect() {
        client = null;
        connected.remove(packageName, this);
    }

    private void checkConnected() throws SapaConnectionNotSetException {
        if (client == null) {
            throw new SapaConnectionNotSetException("Not connected to the host");
        }
    }

    public void addAppStateListener(SapaAppStateListener listener) {
        listeners.add(listener);
    }

    public void removeAppStateListener(SapaAppStateListener listener) {
        listeners.remove(listener);
    }

    /** Host side: whether a state listener is still registered. */
    public boolean isListening(SapaAppStateListener listener) {
        return listeners.contains(listener);
    }

    public void changeAppInfo(SapaAppInfo info) throws SapaConnectionNotSetException {
        checkConnected();
        final String id = info.getApp().getInstanceId();
        apps.put(id, info);
        if (activeApps.contains(id)) {
            for (SapaAppStateListener listener : listeners) {
                listener.onAppChanged(info.getApp());
            }
        }
    }

    public void addActiveApp(SapaAppInfo info) throws SapaConnectionNotSetException {
        checkConnected();
        final String id = info.getApp().getInstanceId();
        if (!apps.containsKey(id)) {
            throw new IllegalArgumentException("Unknown app " + id);
        }
        apps.put(id, info);
        activeApps.add(id);
        for (SapaAppStateListener listener : listeners) {
            listener.onAppActivated(info.getApp());
        }
    }

    public void removeFromActiveApps(SapaApp app) throws SapaConnectionNotSetException {
        checkConnected();
        if (activeApps.remove(app.getInstanceId())) {
            for (SapaAppStateListener listener : listeners) {
                listener.onAppDeactivated(app);
            }
        }
    }

    public SapaAppInfo getActiveApp(SapaApp app) throws SapaConnectionNotSetException {
        checkConnected();
        return activeApps.contains(app.getInstanceId()) ? apps.get(app.getInstanceId()) : null;
    }

    /** Host side: the last app info the host holds for an instance, active or not. */
    public SapaAppInfo getAppInfo(SapaApp app) {
        return apps.get(app.getInstanceId());
    }

    /**
     * Host side: a new instance of the connected app is created, with the configuration the host
     * saved for it (null for a new one).
     */
    public SapaApp createInstance(Bundle configuration) {
        final SapaApp app = new SapaApp(packageName + "#" + (++lastInstance));
        final SapaAppInfo info = new SapaAppInfo(app);
        info.setConfiguration(configuration);
        apps.put(app.getInstanceId(), info);
        client.onCreateInstance(info);
        return app;
    }

    /** Host side: the user calls an action of an instance. */
    public void callAction(SapaApp app, String actionId) {
        client.onCallAction(app, actionId);
    }

    /** Host side: an instance is deactivated. */
    public void deactivateInstance(SapaApp app) {
        client.onDeactivateInstance(app);
    }

    /** Host side: an instance is released. */
    public void releaseInstance(SapaApp app) {
        client.onReleaseInstance(app);
    }
}
