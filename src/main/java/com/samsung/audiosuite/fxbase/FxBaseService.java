/*
 * Keeps the effect instances the SAPA host asks for and chooses which one the activity edits.
 * onCreate builds the presets, then connects to the host as a SapaAppService client. Each create
 * request makes an instance through createInstance, adds the volume and bypass actions, registers
 * the service as its listener, then sets it up, restores its preset and activates it. Instances
 * are keyed by the host's instance ID, and the host's action, deactivate and release calls look
 * them up there. The active instance reaches the activity through InstanceBinder, and every change
 * goes through setActiveInstance, which runs the binder's observers.
 */
package com.samsung.audiosuite.fxbase;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.professionalaudio.SapaService;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;

import com.samsung.audiosuite.fxbase.actions.BypassAction;
import com.samsung.audiosuite.fxbase.presets.Presets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Service of a SAPA-FX effect: connects to the SAPA host, creates an {@link FxInstance} whenever
 * the host asks for one, runs the actions the host calls, and hands the active instance to the
 * effect's activity through its binder.
 */
public abstract class FxBaseService extends Service implements SapaAppService.Client, FxInstance.InstanceListener {
    private static final String LOG_TAG = "fxbase:j:FxBaseService";

    /**
     * Gives the activity the instance it edits; the instance may be null.
     */
    public interface InstanceProvider {
        FxInstance getActiveInstance();
    }

    /**
     * Binder handed to the activity; observers run when the active instance changes.
     */
    public class InstanceBinder extends Binder implements InstanceProvider {
        @Override
        public FxInstance getActiveInstance() {
            return activeInstance;
        }

        public void addObserver(Runnable observer) {
            // The observers live in a CopyOnWriteArraySet: adding the same observer twice keeps
            // one entry, and an observer may remove itself while the observers are being run.
            observers.add(observer);
        }

        public void removeObserver(Runnable observer) {
            observers.remove(observer);
        }
    }

    private final String effectName;
    /**
     * Main-thread handler that subclasses and instances reach through getHandler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InstanceBinder binder = new InstanceBinder();
    private final Set<Runnable> observers = new CopyOnWriteArraySet<>();
    /**
     * Instances by the host's instance ID, oldest first
     */
    private final Map<String, FxInstance> instances = new LinkedHashMap<>();
    private FxInstance activeInstance;
    private SapaService sapaService;
    private SapaAppService appService;
    private Presets presets;

    /**
     * @param effectName name of the effect the native side loads for each instance
     */
    public FxBaseService(String effectName) {
        this.effectName = effectName;
    }

    protected abstract FxInstance createInstance(FxBaseService service, SapaService sapa,
                                                 SapaAppService sapaApp, String effectName);

    public abstract Presets createPresets();

    /**
     * Adds the volume key actions of the effect, if it has any
     */
    protected void registerVolumeKeys(Collection<FxAction> actions) {
    }

    /**
     * True by default, so a second create request is refused while any instance is kept; override
     * to allow several.
     */
    public boolean isSingleInstance() {
        return true;
    }

    public boolean hasBypassSupport() {
        return false;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getDefaultPreset() {
        // presets is set in onCreate, so this needs the service to be created first. It returns
        // null when no default row is stored.
        return presets.getDefaultPreset(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        presets = createPresets();
        sapaService = new SapaService();
        appService = new SapaAppService(this);
        appService.connect(this);
    }

    @Override
    public void onDestroy() {
        // Iterates a copy because removeInstance removes entries from instances. Each removal may
        // move the active instance to the newest remaining one, and the last removal leaves it
        // null.
        for (FxInstance instance : new ArrayList<>(instances.values())) {
            removeInstance(instance);
        }
        appService.disconnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreateInstance(SapaAppInfo info) {
        final String id = info.getApp().getInstanceId();
        // In the default single-instance mode, a host that asks again while an instance exists
        // gets nothing.
        if (isSingleInstance() && !instances.isEmpty()) {
            Log.w(LOG_TAG, "Refused instance " + id + ", " + effectName + " runs a single instance");
            return;
        }
        final FxInstance instance = createInstance(this, sapaService, appService, effectName);
        final List<FxAction> actions = new ArrayList<>();
        registerVolumeKeys(actions);
        if (hasBypassSupport()) {
            // One class serves both actions: the first turns bypass on and the second turns it
            // off, each keyed by its label string.
            actions.add(new BypassAction(getPackageName(), getString(R.string.bypass_on), true));
            actions.add(new BypassAction(getPackageName(), getString(R.string.bypass_off), false));
        }
        // The listener and the map entry come before setup, so a failure or death during setup can
        // still find and remove the instance.
        instance.addListener(this);
        instances.put(id, instance);
        try {
            instance.setup(info, actions);
            instance.restorePreset();
            instance.activate();
        } catch (FxInstance.FxInstanceException e) {
            Log.e(LOG_TAG, "Failed to create instance " + id, e);
            // Removal releases the half-built instance; it was never made active, so the active
            // one is left alone.
            removeInstance(instance);
            return;
        }
        // Only a fully set-up instance becomes active, and the newer instance replaces the one the
        // activity edits.
        setActiveInstance(instance);
    }

    @Override
    public void onCallAction(SapaApp app, String actionId) {
        final FxInstance instance = instances.get(app.getInstanceId());
        // An unknown instance ID and an unknown action ID both end in the warning below.
        final FxAction action = (instance == null) ? null : instance.getAction(actionId);
        if (action == null) {
            Log.w(LOG_TAG, "No action " + actionId + " for instance " + app.getInstanceId());
            return;
        }
        action.perform(instance);
    }

    @Override
    public void onDeactivateInstance(SapaApp app) {
        final FxInstance instance = instances.get(app.getInstanceId());
        if (instance != null) {
            // Deactivation keeps the instance in the map; only release removes it.
            instance.deactivate();
        }
    }

    @Override
    public void onReleaseInstance(SapaApp app) {
        final FxInstance instance = instances.get(app.getInstanceId());
        if (instance != null) {
            removeInstance(instance);
        }
    }

    @Override
    public void onParamChanged(FxInstance fxInstance, String paramId, String paramValue) {
    }

    @Override
    public void onInstanceDead(FxInstance fxInstance) {
        Log.w(LOG_TAG, "Dropping dead instance " + fxInstance.getInstanceId());
        // A dead instance is dropped like a released one, so the active instance falls back to the
        // newest survivor.
        removeInstance(fxInstance);
    }

    @Override
    public void onActionAdded(FxInstance fxInstance, FxAction action) {
    }

    /**
     * Releases an instance and forgets it; the newest remaining instance becomes the active one.
     */
    private void removeInstance(FxInstance instance) {
        // Removing through values() drops the first entry holding this instance and returns false
        // when none does, so a second removal, such as dead and then released, does nothing.
        if (!instances.values().remove(instance)) {
            return;
        }
        instance.removeListener(this);
        instance.release();
        if (instance == activeInstance) {
            FxInstance newest = null;
            // LinkedHashMap iterates in insertion order, so the last value seen is the newest
            // instance: with A, B and C kept and C removed, B becomes active.
            for (FxInstance remaining : instances.values()) {
                newest = remaining;
            }
            setActiveInstance(newest);
        }
    }

    private void setActiveInstance(FxInstance instance) {
        activeInstance = instance;
        // Observers run on the caller's thread; the activity's observer re-reads getActiveInstance
        // from the binder.
        for (Runnable observer : observers) {
            observer.run();
        }
    }
}
