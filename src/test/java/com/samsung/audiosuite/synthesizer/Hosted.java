/*
 * Builds the fixture the tests start from: a SynthesizerService set up by Robolectric, registered
 * so that binding an intent for that service class returns that service's own binder, and the
 * audio host's service connected for this package. Instances are created through the host and
 * activities through the launch intent. Both steps drain the main looper afterwards, so work
 * posted during them has run before a test looks. The service must exist before the host connects
 * and before any activity binds, so the constructor does all three in that order.
 */
package com.samsung.audiosuite.synthesizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.audiosuite.fxbase.FxBaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's and the audio host's part for a run: creates the effect service, lets the
 * activity's binding reach its binder, has the host create instances, and starts the activity.
 */
final class Hosted {
    final Application app = RuntimeEnvironment.getApplication();
    final SynthesizerService service;
    final SapaAppService host;

    Hosted() {
        this(SynthesizerService.class);
    }

    Hosted(Class<? extends SynthesizerService> serviceClass) {
        // setupService runs the service's creation lifecycle, so the service is live before
        // anything binds to it.
        service = Robolectric.setupService(serviceClass);
        // The intent always names SynthesizerService, even when a subclass such as a test variant
        // is running, so a binding by the base class still reaches the subclass's binder.
        final Intent bind = new Intent(app, SynthesizerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SynthesizerService.class), service.onBind(bind));
        host = SapaAppService.getConnected(app.getPackageName());
    }

    SapaApp createInstance() {
        // Passes null as the configuration, so the instance starts with no saved state.
        return createInstance(null);
    }

    SapaApp createInstance(Bundle configuration) {
        final SapaApp instance = host.createInstance(configuration);
        // Drained so that messages posted to the main looper during creation, such as the engine's
        // reply to a ping, have been delivered before the caller checks anything.
        idle();
        return instance;
    }

    SapaProcessor engine(SapaApp instance) {
        // Yields null when the host gave the instance no processor, as for a refused second
        // instance of a single-instance service.
        return host.getAppInfo(instance).getProcessor();
    }

    SynthesizerInstance active() {
        // The binder is cast to FxBaseService.InstanceBinder to reach the instance the service
        // currently treats as active; the tests expect null once every instance is released.
        return (SynthesizerInstance) ((FxBaseService.InstanceBinder) service.onBind(null)).getActiveInstance();
    }

    SynthesizerActivity startActivity() {
        // The launch intent comes from the package manager, so the activity starts as a launcher
        // would start it.
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and its first layout.
        final SynthesizerActivity activity = Robolectric.buildActivity(SynthesizerActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock, so delayed
        // work such as later pings stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
