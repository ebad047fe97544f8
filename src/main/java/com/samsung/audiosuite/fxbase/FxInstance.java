package com.samsung.audiosuite.fxbase;

import android.os.Bundle;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.SapaService;
import com.samsung.android.sdk.professionalaudio.app.SapaActionInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.android.sdk.professionalaudio.app.SapaAppStateListener;
import com.samsung.android.sdk.professionalaudio.app.SapaConnectionNotSetException;

import com.samsung.audiosuite.fxbase.actions.BypassAction;
import com.samsung.audiosuite.fxbase.presets.PresetCodec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class responsible for managing an instance of an effect, i.e. holding references to
 * the {@link SapaAppInfo} instance, the {@link SapaService} instance, and setting up
 * and releasing the effect instance. There is exactly one FxInstance instance for each
 * effect instance.
 */
public class FxInstance implements SapaAppStateListener {
    private static final String LOG_TAG = "fxbase:j:FxInstance";

    private final FxBaseService service;
    private final SapaService sapaService;
    private final SapaAppService appService;
    /**
     * Name of the effect loaded by this instance
     */
    private String effectName;
    /**
     * Current instance of SapaProcessor (available during active state)
     */
    private SapaProcessor processor;
    /**
     * Current SapaAppInfo being installed or activated
     */
    private SapaAppInfo appInfo;
    /**
     * Instance settings
     */
    private final Bundle settings = new Bundle();

    /**
     * Current parameters being desired
     */
    protected final Map<String, String> params = new HashMap<>();

    /**
     * Manages the effect during {@link SapaService} processing (i.e. from init to teardown)
     */
    protected FxCommander commander;
    private final Set<InstanceListener> instanceListeners = new CopyOnWriteArraySet<>();

    /**
     * Creates a new FxInstance instance, used by {@link FxBaseService} when a new instance of
     * a SAPA-FX effect is created. Initialization is done through {@link #setup(SapaAppInfo, Collection)}
     * after calling the constructor.
     */
    public FxInstance(FxBaseService service, SapaService sapaService, SapaAppService appService, String effectName) {
        this.service = service;
        this.sapaService = sapaService;
        this.appService = appService;
        this.effectName = effectName;
    }

    /**
     * Notifies all {@link InstanceListener}s about a parameter change
     */
    private void notifyParamChanged(String param, String value) {
        for (InstanceListener l : instanceListeners) {
            l.onParamChanged(this, param, value);
        }
    }

    /**
     * Includes the configuration given by SAPA and the settings stored in the preferences.
     *
     * @return a bundle that is the result of putting the settings bundle and the
     *         provided SAPA app info configuration. The settings bundle overrides the
     *         SAPA app info configuration values under conflict.
     */
    public synchronized Bundle getSettings() {
        Bundle result;
        if (appInfo == null) {
            result = settings;
        } else {
            final Bundle config = appInfo.getConfiguration();
            if (config == null) {
                result = settings;
            } else {
                // Making sure settings take precedence over the config bundle
                final Bundle settings = new Bundle(this.settings);
                // Config values are copied in first and the saved copy is written over them, so
                // settings win on any clash. The merge changes the settings field itself, so later
                // calls return that same merged bundle.
                this.settings.putAll(config);
                this.settings.putAll(settings);
                result = this.settings;
            }
        }
        return result;
    }

    /**
     * Returns an action with the given ID, if it exists.
     *
     * @param id the ID of the action
     * @return the action associated with the ID, or <code>null</code> if no such ID exists
     */
    public synchronized FxAction getAction(String id) {
        return actions.get(id);
    }

    /**
     * Map of actions registered with this SAPA service
     */
    protected final ArrayMap<String, FxAction> actions = new ArrayMap<>();

    /**
     * Initializes this effect instance with a {@link SapaAppInfo} object as well as
     * {@link FxAction}s, and loads the given instance.
     *
     * @param appInfo the {@link SapaAppInfo} object containing basic initialization information
     * @param actions the actions to add to SAPA service
     * @throws FxInstanceException an error occurred while installing or loading the instance
     */
    synchronized void setup(SapaAppInfo appInfo, Collection<FxAction> actions) throws FxInstanceException {
        Log.d(LOG_TAG, "Setup for " + appInfo.getApp().getInstanceId());
        // The processor is created before registration. If either registration or effect loading
        // fails, processor is reset to null so activate and deactivate refuse to run.
        processor = new SapaProcessor(this.service, null, statusListener);
        try {
            sapaService.register(processor);
        } catch (InstantiationException e) {
            processor = null;
            throw new FxInstanceException("Failed to instantiate SAPA processor for " + effectName, e);
        }
        commander = new FxCommander(processor);
        // Both messages share one listener, which tells them apart by their exact text.
        commander.addListener("shutdown", commandListener);
        commander.addListener("pong", commandListener);
        // load effect
        try {
            commander.loadEffect(effectName);
        } catch (FxCommander.CommandException e) {
            // A failed load undoes the registration above. The commander keeps a reference to the
            // processor that is now unregistered.
            sapaService.unregister(processor);
            processor = null;
            throw new FxInstanceException("Failed to load effect " + effectName, e);
        }

        // appInfo is set only after loading succeeds, so a failed setup leaves the instance
        // looking inactive to the setters that check appInfo.
        this.appInfo = appInfo;
        // Only use our settings when SAPA provides no configuration
        if (this.appInfo.getConfiguration() == null) {
            Log.d(LOG_TAG, "Null SAPA App configuration");
            this.appInfo.setConfiguration(getSettings());
        }
        int counter = 0;
        SparseArray<SapaActionInfo> actionInfos = new SparseArray<>();
        for (FxAction action : actions) {
            action.setInstance(this);
            this.actions.put(action.getId(), action);
            Log.d(LOG_TAG, String.format("setupInfo: new SapaActionInfo(%s, %d, %s)", action.getId(), action.getIcon(), action.getName()));
            // The action index is its position in the given collection, counting from 0.
            actionInfos.put(counter, new SapaActionInfo(action.getId(), action.getIcon(), action.getName()));
            counter++;
        }
        appInfo.setActions(actionInfos);
        // Listening for app state begins only after setup completes, which lets activation trigger
        // the first ping.
        appService.addAppStateListener(this);
    }

    /**
     * Notifies all {@link InstanceListener}s about an {@link FxAction} added to this instance
     */
    void notifyActionAdded(FxAction action) {
        for (InstanceListener listener : instanceListeners) {
            listener.onActionAdded(this, action);
        }
    }

    /**
     * Updates an action's visibility.
     * <p/>
     * <b>Warning</b>: This method updates the state ({@link SapaAppInfo}) of the SAPA service
     * external to this app. As such, updating actions to fast may result in unexpected behavior
     * in external apps.
     *
     * @param action the action to update visibility for
     * @param visible the new visibility state (<code>true</code> shows the action UI,
     *                <code>false</code> hides it
     * @throws FxInstanceException if this app does not contain an action with the
     *                             provided action ID (i.e. {@link FxAction#getId()})
     */
    public synchronized void setActionVisible(FxAction action, boolean visible) throws FxInstanceException {
        if (appInfo == null) {
            throw new IllegalStateException("Tried to set action visibility on inactive SAPA app");
        }
        SapaActionInfo ai = appInfo.getActionInfo(action.getId());
        if (ai == null) {
            // The message says visibility even when the call comes from setActionEnabled.
            throw new FxInstanceException("Tried to set visibility for action " + action.getId() + " not registered for instance " + getInstanceId());
        }
        ai.setVisible(visible);
        try {
            appService.changeAppInfo(appInfo);
        } catch (SapaConnectionNotSetException e) {
            throw new FxInstanceException("Failed to update SAPA App info action " + action.getId());
        }
    }

    private FxCommander.CommandListener commandListener = new FxCommander.CommandListener() {
        @Override
        public void onMessage(String message) {
            if (message.equals("shutdown")) {
                Log.d(LOG_TAG, "Received shutdown notification from native side for " + getInstanceId());
                for (InstanceListener listener : instanceListeners) {
                    listener.onInstanceDead(FxInstance.this);
                }
            } else if (message.equals("pong")) {
                // A pong cancels the pending timeout and schedules the next ping 2 s later. The 5
                // s timeout is armed again only when that ping is actually sent.
                final Handler handler = service.getHandler();
                handler.removeCallbacks(pingTimeout);
                handler.postDelayed(pingSender, 2000L);
            }
        }
    };

    protected final PingTimeout pingTimeout = new PingTimeout();
    private class PingTimeout implements Runnable {
        @Override
        public void run() {
            // No pong arrived within 5 s of the ping, so the instance is reported dead.
            Log.e(LOG_TAG, "Ping timeout in instance " + getInstanceId());
            for (InstanceListener listener : instanceListeners) {
                listener.onInstanceDead(FxInstance.this);
            }
        }
    }

    protected void sendPing() {
        final Handler h = service.getHandler();
        // The timeout is armed before sending, so a missing commander or a failed send still ends
        // in a dead-instance report once the 5 s pass.
        h.postDelayed(pingTimeout, 5000L);
        if (commander == null) {
            Log.e(LOG_TAG, "Cannot send ping for instance " + getInstanceId() + ", not initialized");
        } else {
            try {
                commander.sendCommand("ping");
            } catch (FxCommander.CommandException e) {
                Log.e(LOG_TAG, "Sending ping failed for instance " + getInstanceId(), e);
            }
        }
    }

    protected final PingSender pingSender = new PingSender();
    private class PingSender implements Runnable {
        @Override
        public void run() {
            sendPing();
        }
    }

    /**
     * Listener used in {@link #setup(SapaAppInfo, Collection)} to notify
     * the service about when the effect dies.
     */
    private SapaProcessor.StatusListener statusListener = new SapaProcessor.StatusListener() {
        @Override
        public void onKilled() {
            Log.d(LOG_TAG, "onKilled for " + getInstanceId());
            for (InstanceListener listener : instanceListeners) {
                listener.onInstanceDead(FxInstance.this);
            }
        }
    };

    /**
     * Activates this effect with the currently provided instance
     *
     * @throws FxInstanceException if the {@link #setup(SapaAppInfo, Collection)} method hasn't
     *         been run for this instance or if activating fails
     */
    synchronized void activate() throws FxInstanceException {
        if (processor == null || appInfo == null) {
            throw new IllegalStateException("Programmer error! Called activate after setup failed or " +
                "after teardown!");
        }
        Log.d(LOG_TAG, "Activate " + appInfo.getApp().getInstanceId());
        processor.activate();
        appInfo.setPortFromSapaProcessor(processor);
        try {
            appService.addActiveApp(appInfo);
        } catch (SapaConnectionNotSetException | IllegalArgumentException e) {
            throw new FxInstanceException("Failed to activate service for " + effectName, e);
        }
    }

    /**
     * Deactivates this effect instance without releasing it. Also see {@link #release()}.
     *
     * @throws IllegalStateException if any of the fields required for SAPA to be initialized are
     *                               <code>null</code> (only possible if setup failed or after release)
     */
    synchronized void deactivate() {
        if (processor == null || appInfo == null) {
            throw new IllegalStateException("Programmer error! Called deactivate after setup failed or " +
                "after teardown!");
        }
        // Remove the active app, even if the service is deactivated
        try {
            // Removal from the active apps is only logged on failure, so the processor below is
            // always deactivated.
            appService.removeFromActiveApps(appInfo.getApp());
        } catch (SapaConnectionNotSetException e) {
            Log.e(LOG_TAG, "Failed to remove SAPA service", e);
        }
        processor.deactivate();
    }

    /**
     * Releases all information and information-holding objects related to this instance, including
     * all SAPA-related objects (such as {@link SapaProcessor}).
     * <p/>
     * After running this method, you can restart the SAPA instance by calling the
     * {@link #setup(SapaAppInfo, Collection)} method.
     */
    synchronized void release() {
        if (processor != null) {
            // After onAppDeactivated has cleared appInfo the app is no longer active, so only the
            // processor is deactivated.
            if (appInfo != null) {
                deactivate();
            } else {
                processor.deactivate();
            }
            sapaService.unregister(processor);
            processor = null;
        }
        // The state listener is removed even when no processor exists, so calling release after a
        // failed setup is allowed.
        appService.removeAppStateListener(this);
    }

    /**
     * Tries to load the persisted or default preset for this effect
     */
    void restorePreset() {
        String configPreset = getSettings().getString("current_preset");
        if (configPreset == null || configPreset.isEmpty()) {
            // An empty stored preset counts as missing, and so does an empty default.
            configPreset = service.getDefaultPreset();
        }

        if (configPreset != null && !configPreset.isEmpty()) {
            loadPreset(configPreset);
        } else {
            Log.d(LOG_TAG, "No preset to load.");
        }
    }

    /**
     * Stores the current preset as part of the configuration Bundle for this SAPA app.
     */
    public synchronized void saveConfiguration() {
        if (appInfo != null) {
            Bundle config = getSettings();
            // The preset is saved as the encoded current params, not the name of a preset.
            config.putString("current_preset", PresetCodec.encode(params));
            appInfo.setConfiguration(config);
            try {
                appService.changeAppInfo(appInfo);
            } catch (SapaConnectionNotSetException e) {
                Log.e(LOG_TAG, "Failed to notify about SAPA configuration change", e);
            }
        } else {
            Log.w(LOG_TAG, "Configuration not saved, instance not initialized");
        }
    }

    public void setParam(String id, float value) throws FxCommander.CommandException {
        setParam(id, String.valueOf(value));
    }

    /**
     * Sets a parameter for the effect.
     *
     * @param id The ID of the parameter value to set
     * @param value The String value that represents the float value of the parameter being set
     * @throws FxCommander.CommandException Setting the parameter failed
     */
    public void setParam(String id, String value) throws FxCommander.CommandException {
        // The value is stored and listeners are told before the send, so params show the new value
        // even when sending fails or no commander exists.
        storeParam(id, value);
        if (commander != null) {
            String command = "setparam:" + id + ":" + value;
            try {
                commander.sendCommand(command);
            } catch (FxCommander.CommandException e) {
                Log.e(LOG_TAG, "Failed to setParameter " + id + " to " + value + " for " + effectName, e);
                throw e;
            }
        } else {
            Log.e(LOG_TAG, "Tried to setParameter on a dead/uninitialized FxInstance for " + effectName + "!");
        }
    }

    public void setBypass(boolean bypassOn) {
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            final String id = entry.getKey();
            if (id.contains("bypass_on")) {
                // Bypass is driven through the first param whose id contains "bypass_on", and only
                // if that param is already present in params. The outcome of the send is ignored.
                final float value = (bypassOn) ? 1.0f : 0.0f;
                try {
                    setParam(id, value);
                } catch (FxCommander.CommandException e) {}
                break;
            }
        }
    }

    public boolean addListener(InstanceListener listener) {
        return instanceListeners.add(listener);
    }

    public interface InstanceListener {

        void onParamChanged(FxInstance fxInstance, String paramId, String paramValue);

        void onInstanceDead(FxInstance fxInstance);

        void onActionAdded(FxInstance fxInstance, FxAction action);

    }

    public class FxInstanceException extends Exception {
        public FxInstanceException(String message) {
            super(message);
        }

        public FxInstanceException(String message, Throwable t) {
            super(message, t);
        }
    }

    public String getInstanceId() {
        return (appInfo != null) ? appInfo.getApp().getInstanceId()  : "";
    }

    public String getParam(String id) {
        return params.get(id);
    }

    /**
     * Updates an action's enabled state.
     * <p/>
     * <b>Warning</b>: This method updates the state ({@link SapaAppInfo}) of the SAPA service
     * external to this app. As such, updating actions to fast may result in unexpected behavior
     * in external apps.
     *
     * @param action the action to update the enabled state for
     * @param enabled the new enabled state of the action
     * @throws FxInstanceException if this app does not contain an action with the
     *                             provided action ID (i.e. {@link FxAction#getId()})
     */
    public synchronized void setActionEnabled(FxAction action, boolean enabled) throws FxInstanceException {
        if (appInfo == null) {
            throw new IllegalStateException("Tried to set action visibility on inactive SAPA app");
        }

        SapaActionInfo ai = appInfo.getActionInfo(action.getId());
        if (ai == null) {
            throw new FxInstanceException("Tried to set visibility for action " + action.getId() + " not registered for instance " + getInstanceId());
        }
        ai.setEnabled(enabled);
        try {
            appService.changeAppInfo(appInfo);
        } catch (SapaConnectionNotSetException e) {
            throw new FxInstanceException("Failed to update SAPA App info action " + action.getId());
        }
    }

    protected void storeParam(String id, String value) {
        final String prev = params.get(id);
        params.put(id, value);
        // Listeners are told only when the value actually changes or appears for the first time.
        if (prev == null || !prev.equals(value)) {
            notifyParamChanged(id, value);
        }

        if (id.contains("bypass_on")) {
            updateBypassActions();
        }
    }

    public boolean removeListener(InstanceListener listener) {
        return instanceListeners.remove(listener);
    }

    /**
     * Loads a new preset onto the backend by executing a number of setParameter calls. This method
     * uses {@link PresetCodec#decode(String)} to convert the provided presetString into a <code>String-to-String</code>
     * map to pass on to the lower level processing code.
     * <p/>
     * Each entry of the decoded map is passed to the {@link #setParam(String, String)} method.
     * <p/>
     * Notice that the provided preset doesn't update any parameters not included in the passed-in
     * preset String.
     */
    public synchronized void loadPreset(String presetString) {
        Log.d(LOG_TAG, "loadPreset(" + presetString + ")");
        Map<String, String> decodedPreset = PresetCodec.decode(presetString);
        // params is cleared first, so after the load it holds only the keys of the preset,
        // although parameters missing from the preset keep their earlier values on the native
        // side.
        params.clear();
        for (Map.Entry<String, String> entry : decodedPreset.entrySet()) {
            String param = entry.getKey();
            String value = entry.getValue();
            try {
                setParam(param, value);
            } catch (FxCommander.CommandException e) {
                // There's been an error debug message already, continue
                continue;
            }
        }
        updateBypassActions();
    }

    public boolean isBypassOn() {
        boolean result = false;
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            final String id = entry.getKey();
            final String value = entry.getValue();
            if (id.contains("bypass_on")) {
                // Only an exact value of 1.0 counts as on. A value that is not a number throws
                // NumberFormatException.
                result = Float.valueOf(value) == 1.0f;
                break;
            }
        }
        return result;
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public String getPresetString() {
        return PresetCodec.encode(params);
    }

    public void updateBypassActions() {
        // With several ids containing "bypass_on", the one found first in the HashMap's iteration
        // order decides the result.
        final boolean bypassOn = isBypassOn();

        // Break early if not using bypass support
        if (!service.hasBypassSupport()) return;

        Log.d(LOG_TAG, "Updating bypass actions, bypassOn: " + bypassOn);

        // The action looked up matches the current state: the bypass_on string when on, the
        // bypass_off string when off.
        final BypassAction bypassAction = (BypassAction) getAction(
            (bypassOn)
                ? service.getString(R.string.bypass_on)
                : service.getString(R.string.bypass_off)
        );
        // Set the action back to enabled
        if (bypassAction != null) {
            bypassAction.setEnabled(true);
        }
    }

    @Override
    public void onAppActivated(SapaApp app) {
        if (app == null) return;

        final String id = getInstanceId();
        // An empty id, used before setup or after deactivation, only matches an app whose instance
        // id is also empty.
        if (id.equals(app.getInstanceId())) {
            sendPing();
        }
    }

    @Override
    public void onAppChanged(SapaApp app) {
        if (app == null) return;

        if (appInfo == null) return;

        final String id = appInfo.getApp().getInstanceId();
        if (id.equals(app.getInstanceId())) {
            try {
                // appInfo is replaced with the service's current copy for this app.
                appInfo = appService.getActiveApp(appInfo.getApp());
            } catch (SapaConnectionNotSetException e) {
                Log.e(LOG_TAG, "SAPA connection failed while updating SAPA App Info", e);
            }
        }
    }

    @Override
    public void onAppDeactivated(SapaApp app) {
        if (app == null) return;

        final String id = getInstanceId();
        if (id.equals(app.getInstanceId())) {
            final Handler h = service.getHandler();
            h.removeCallbacks(pingSender);
            h.removeCallbacks(pingTimeout);
            // Clearing appInfo makes the action setters, activate and deactivate refuse to run
            // until setup is done again. It also stops the ping loop, because both pending
            // runnables were removed above.
            appInfo = null;
        }
    }

    @Override
    public void onAppUninstalled(SapaApp app) {

    }

    @Override
    public void onAppInstalled(SapaApp app) {

    }

    @Override
    public void onTransportMasterChanged(SapaApp app) {

    }
}
