/*
 * Ties an effect's screen to the instance that its service makes active. Binding the service in
 * onCreate yields the InstanceBinder. The activity registers an observer on it, and on every
 * change moves its param listener from the old instance to the new one, saving the old instance's
 * settings and showing the new one's params. Setting the content view rebuilds the widget map from
 * the view factory, and a widget commit writes the param of the same name into the active
 * instance. activeInstance is shared by the binder callbacks, the param listener and the commit
 * path, and is null until the service connects.
 */
package com.samsung.audiosuite.fxbase;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;

import com.talrivel.widgets.Control;
import com.talrivel.widgets.FxWidget;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen of a SAPA-FX effect: binds the effect's service, builds the controls of the
 * {@link FxViewFactory} once the content view is set, and joins them to the active instance.
 */
public abstract class FxBaseActivity extends Activity implements Control.Listener, FxWidget.ValueListener {
    private static final String LOG_TAG = "fxbase:j:FxBaseActivity";

    /**
     * Null until the service connects, and null again after it disconnects.
     */
    private FxBaseService.InstanceBinder binder;
    private FxInstance activeInstance;
    /**
     * Widgets of the content view by name, which is the param each one sets
     */
    private final Map<String, FxWidget> widgets = new HashMap<>();

    private final FxBaseService.InstanceProvider instanceProvider = new FxBaseService.InstanceProvider() {
        @Override
        public FxInstance getActiveInstance() {
            return activeInstance;
        }
    };

    private final Runnable activeInstanceObserver = new Runnable() {
        @Override
        public void run() {
            // Runs from the service's setActiveInstance, so it re-reads the instance from the
            // binder instead of receiving it as an argument.
            changeInstance(binder.getActiveInstance());
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when the bound service returns its InstanceBinder, as
            // FxBaseService.onBind does. The observer is added before the instance is read, so a
            // change made in between still reaches the activity.
            binder = (FxBaseService.InstanceBinder) service;
            binder.addObserver(activeInstanceObserver);
            changeInstance(binder.getActiveInstance());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            // Clearing the instance saves its configuration through onInstanceChanged and detaches
            // the param listener.
            changeInstance(null);
        }
    };

    private final FxInstance.InstanceListener paramListener = new FxInstance.InstanceListener() {
        @Override
        public void onParamChanged(FxInstance fxInstance, final String paramId, final String paramValue) {
            // showParam reads and changes widgets, so it is posted to the UI thread whatever
            // thread reports the change.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showParam(paramId, paramValue);
                }
            });
        }

        @Override
        public void onInstanceDead(FxInstance fxInstance) {
        }

        @Override
        public void onActionAdded(FxInstance fxInstance, FxAction action) {
        }
    };

    protected abstract FxViewFactory createViewFactory();

    protected abstract Class<? extends FxBaseService> getServiceClass();

    protected abstract int getActionBarMenuId();

    /**
     * Called after the active instance changed, to read how many notes it can play at once
     */
    protected void refreshPolyphony() {
    }

    /**
     * Saves the activity's state for the instance that stops being active
     */
    protected void onFxInstanceSave(Bundle bundle) {
    }

    /**
     * Restores the activity's state for the instance that becomes active
     */
    protected void onFxInstanceRestore(Bundle bundle) {
    }

    /**
     * Called with each message a control sends
     */
    protected void onMidiMessage(Control view, String midiString) {
    }

    public FxBaseService.InstanceProvider getInstanceProvider() {
        return instanceProvider;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running; the service's onCreate then
        // connects to the SAPA host.
        bindService(new Intent(this, getServiceClass()), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (binder != null) {
            binder.removeObserver(activeInstanceObserver);
        }
        // Unbinding does not call onServiceDisconnected, so the instance is cleared here to save
        // it and drop the param listener.
        unbindService(connection);
        changeInstance(null);
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Each content change builds fresh controls, so widgets of the previous layout are dropped
        // first. If two widgets share a name, only the later one stays in the map.
        widgets.clear();
        for (Control control : createViewFactory().createControls(findViewById(android.R.id.content))) {
            control.setListener(this);
            if (control instanceof FxWidget) {
                final FxWidget widget = (FxWidget) control;
                // A widget both sends messages and holds a value, so it gets both listeners.
                widget.setValueListener(this);
                widgets.put(widget.getName(), widget);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(getActionBarMenuId(), menu);
        return true;
    }

    /**
     * Saves the settings of the old instance, then shows the new one's settings and params.
     */
    public void onInstanceChanged(FxInstance oldInstance, FxInstance newInstance) {
        if (oldInstance != null) {
            // The activity's state is written into the old instance's bundle before being replaced
            // from the new one's.
            onFxInstanceSave(oldInstance.getSettings());
            oldInstance.saveConfiguration();
        }
        if (newInstance != null) {
            onFxInstanceRestore(newInstance.getSettings());
            // Every stored param is pushed to the widget of the same name; showParam skips params
            // that have no widget.
            for (Map.Entry<String, String> param : newInstance.getParams().entrySet()) {
                showParam(param.getKey(), param.getValue());
            }
        }
        refreshPolyphony();
    }

    private void changeInstance(FxInstance instance) {
        final FxInstance oldInstance = activeInstance;
        // A repeat of the current instance does nothing, so observers may fire again without
        // triggering a second save and restore.
        if (instance == oldInstance) {
            return;
        }
        if (oldInstance != null) {
            // The listener leaves the old instance before the field changes, so that instance's
            // later param updates no longer reach the widgets.
            oldInstance.removeListener(paramListener);
        }
        activeInstance = instance;
        if (instance != null) {
            instance.addListener(paramListener);
        }
        onInstanceChanged(oldInstance, instance);
    }

    private void showParam(String paramId, String value) {
        final FxWidget widget = widgets.get(paramId);
        if (widget != null) {
            widget.setValue(value);
        }
    }

    @Override
    public void onControlMessage(Control control, String message) {
        onMidiMessage(control, message);
    }

    /**
     * A widget's value is the value of the param named after it
     */
    @Override
    public void commitValue(FxWidget widget, String value) {
        // With no instance, for example before the service connects, the value is only logged and
        // dropped.
        if (activeInstance == null) {
            Log.w(LOG_TAG, "No active instance for " + widget.getName() + " = " + value);
            return;
        }
        try {
            // A knob named cutoff that commits 64 sets param cutoff to "64".
            activeInstance.setParam(widget.getName(), value);
        } catch (FxCommander.CommandException e) {
            Log.e(LOG_TAG, "Failed to set " + widget.getName(), e);
        }
    }

    @Override
    public void saveValue() {
        if (activeInstance != null) {
            // Knob calls this right after commitValue, so each committed value is stored in the
            // instance's configuration.
            activeInstance.saveConfiguration();
        }
    }
}
