/*
 * Drives the synthesizer service from the audio host's side and checks what reaches the engine. It
 * covers the instance lifecycle, refusal of a second instance, the volume and bypass actions, ping
 * health checks, preset restore, the presets provider, polyphony queries, settings merging and
 * action-state rules. Engine behaviour is read from the processor's recorded commands and its
 * active flag. Host-visible state is read from the app info the host keeps for each instance.
 * BypassService and SingleService each switch on one capability and run through their own Hosted.
 */
package com.samsung.audiosuite.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;
import com.samsung.android.sdk.professionalaudio.app.SapaAppInfo;
import com.samsung.audiosuite.fxbase.FxAction;
import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.fxbase.presets.Presets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/**
 * The service as the audio host drives it: instances, actions, health and presets.
 */
@RunWith(RobolectricTestRunner.class)
public class SynthesizerServiceTest {
    /**
     * The gain parameter used by the volume, preset and settings tests.
     */
    private static final String GAIN = "synth_PAD1_ENV1_ENV1_gain";

    /**
     * Reports bypass support, so the bypass_on and bypass_off actions can be exercised.
     */
    public static class BypassService extends SynthesizerService {
        @Override
        public boolean hasBypassSupport() {
            return true;
        }
    }

    /**
     * Reports single-instance, so a second createInstance can be refused.
     */
    public static class SingleService extends SynthesizerService {
        @Override
        public boolean isSingleInstance() {
            return true;
        }
    }

    private final Hosted hosted = new Hosted();

    private boolean enabled(SapaApp app, String action) {
        // Reads the enabled state from the host's copy of the action info, which is what the host
        // sees after the service updates it.
        return hosted.host.getAppInfo(app).getActionInfo(action).isEnabled();
    }

    @Test
    public void hostCreatesActivatesDeactivatesAndReleasesInstances() throws Exception {
        final SapaApp first = hosted.createInstance();
        final SapaProcessor engine = hosted.engine(first);
        // Creation sends loadfx:synth and then a ping; the pong arrives through the main looper
        // that createInstance drains.
        assertEquals(Arrays.asList("loadfx:synth", "ping"), engine.getCommands());
        assertTrue(engine.isActive());
        final SapaAppInfo info = hosted.host.getAppInfo(first);
        assertEquals(R.drawable.button_up, info.getActionInfo("volume_up").getIcon());
        assertEquals(R.drawable.button_down, info.getActionInfo("volume_down").getIcon());
        final SynthesizerInstance firstInstance = hosted.active();

        final SapaApp second = hosted.createInstance();
        final SynthesizerInstance secondInstance = hosted.active();
        // Each newly created instance becomes the one the binder reports as active.
        assertNotSame(firstInstance, secondInstance);
        assertNotNull(hosted.host.getActiveApp(second));
        assertNotNull(hosted.host.getActiveApp(first));

        // Deactivating stops the second engine and leaves the first one active.
        hosted.host.deactivateInstance(second);
        assertNull(hosted.host.getActiveApp(second));
        assertFalse(hosted.engine(second).isActive());
        // released after the host deactivated it: the service goes on
        hosted.host.releaseInstance(second);
        // After the release, the host stops listening to the released instance and the first
        // becomes the active one again.
        assertFalse(hosted.host.isListening(secondInstance));
        assertSame(firstInstance, hosted.active());
        hosted.host.releaseInstance(first);
        // With the last instance released, the binder reports no active instance and the first
        // engine is stopped.
        assertNull(hosted.active());
        assertNull(hosted.host.getActiveApp(first));
        assertFalse(engine.isActive());
    }

    @Test
    public void singleInstanceEffectsRefuseASecondInstance() throws Exception {
        final Hosted single = new Hosted(SingleService.class);
        final SapaApp first = single.createInstance();
        // The second request is refused: it gets no active app and no processor.
        final SapaApp second = single.createInstance();
        assertNotNull(single.host.getActiveApp(first));
        assertNull(single.host.getActiveApp(second));
        assertNull(single.engine(second));
    }

    @Test
    public void volumeActionsStepGainWithinLimits() throws Exception {
        final SapaApp app = hosted.createInstance();
        final SapaProcessor engine = hosted.engine(app);
        final SynthesizerInstance instance = hosted.active();

        // Volume moves in steps of 1, so -47.5 goes up to -46.5.
        instance.setParam(GAIN, -47.5f);
        hosted.host.callAction(app, "volume_up");
        assertEquals("setparam:" + GAIN + ":-46.5", last(engine));

        // From -47, a step down reaches -48.0, the floor, after which volume_down is disabled and
        // volume_up stays enabled.
        instance.setParam(GAIN, -47f);
        hosted.host.callAction(app, "volume_down");
        assertEquals("setparam:" + GAIN + ":-48.0", last(engine));
        assertFalse(enabled(app, "volume_down"));
        assertTrue(enabled(app, "volume_up"));
        // At the floor, a further volume_down sends no command at all.
        final int sent = engine.getCommands().size();
        hosted.host.callAction(app, "volume_down");
        assertEquals(sent, engine.getCommands().size());
        hosted.host.callAction(app, "volume_up");
        // Stepping up leaves the floor, and volume_down becomes enabled again.
        assertEquals("setparam:" + GAIN + ":-47.0", last(engine));
        assertTrue(enabled(app, "volume_down"));

        // From 47.5, a step up is clamped to the ceiling of 48.0 rather than 48.5, and volume_up
        // is then disabled.
        instance.setParam(GAIN, 47.5f);
        hosted.host.callAction(app, "volume_up");
        assertEquals("setparam:" + GAIN + ":48.0", last(engine));
        assertFalse(enabled(app, "volume_up"));
        assertTrue(enabled(app, "volume_down"));
    }

    private static String last(SapaProcessor engine) {
        return engine.getCommands().get(engine.getCommands().size() - 1);
    }

    @Test
    public void pingsEveryTwoSecondsAndDropsInstancesThatDie() throws Exception {
        final SapaApp silent = hosted.createInstance();
        final SapaApp shutdown = hosted.createInstance();
        final SapaApp killed = hosted.createInstance();
        final SapaProcessor engine = hosted.engine(silent);
        // Two seconds of looper time bring one more ping after the one sent at creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("loadfx:synth", "ping", "ping"), engine.getCommands());

        // Three ways to fail: silent stops answering pings, shutdown sends a shutdown message, and
        // killed dies through its status listener.
        engine.setResponding(false);
        hosted.engine(shutdown).sendMessage("shutdown");
        hosted.engine(killed).kill();
        // Shutdown and kill drop their instances at once; silent is still active because no ping
        // has yet gone unanswered.
        Hosted.idle();
        assertNotNull(hosted.host.getActiveApp(silent));
        assertNull(hosted.host.getActiveApp(shutdown));
        assertNull(hosted.host.getActiveApp(killed));

        // Seven more seconds without pongs make the service drop the silent instance too, leaving
        // no active instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(hosted.host.getActiveApp(silent));
        assertNull(hosted.active());
    }

    @Test
    public void savedPresetIsRestoredElseTheDefault() throws Exception {
        final ContentResolver resolver = hosted.app.getContentResolver();
        final ContentValues preset = new ContentValues();
        // Stored under the default name, so a new instance without a configuration loads it.
        preset.put(Presets.NAME, Presets.DEFAULT_NAME);
        preset.put(Presets.PRESET, "synth_PAD3_FILTER_ENVF1_res=0.25");
        resolver.insert(new SynthesizerPresets().getUri(), preset);

        final SapaApp app = hosted.createInstance();
        // The value from the saved default preset reaches the engine as a setparam.
        assertTrue(hosted.engine(app).getCommands().contains("setparam:synth_PAD3_FILTER_ENVF1_res:0.25"));

        hosted.active().setParam(GAIN, 3f);
        hosted.active().saveConfiguration();
        final Bundle saved = hosted.host.getAppInfo(app).getConfiguration();
        // Saved as name=value pairs joined by &, holding both the changed gain and the preset's
        // res.
        assertEquals(GAIN + "=3.0&synth_PAD3_FILTER_ENVF1_res=0.25", saved.getString("current_preset"));

        // A configuration carrying current_preset wins over the default preset: the new instance
        // gets only the gain, and res is never set.
        saved.putString("current_preset", GAIN + "=-6.0");
        final SapaApp restored = hosted.createInstance(saved);
        // Entry 1, right after loadfx, is the restored gain.
        assertEquals("setparam:" + GAIN + ":-6.0", hosted.engine(restored).getCommands().get(1));
        assertEquals("-6.0", hosted.active().getParam(GAIN));
        assertNull(hosted.active().getParam("synth_PAD3_FILTER_ENVF1_res"));
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesNamedPresets() {
        final ContentResolver resolver = hosted.app.getContentResolver();
        final Uri uri = new SynthesizerPresets().getUri();
        final ContentValues values = new ContentValues();
        values.put(Presets.NAME, "pad");
        values.put(Presets.PRESET, "a=1");
        assertNotNull(resolver.insert(uri, values));
        // Inserting a name that already exists returns null.
        assertNull("a name is stored once", resolver.insert(uri, values));

        values.put(Presets.PRESET, "a=2");
        // Updates match by name: one row changes for pad and none for an unknown name.
        assertEquals(1, resolver.update(uri, values, Presets.NAME + " = ?", new String[] {"pad"}));
        assertEquals(0, resolver.update(uri, values, Presets.NAME + " = ?", new String[] {"lead"}));
        try (Cursor cursor = resolver.query(uri, new String[] {Presets.PRESET}, Presets.NAME + " = ?",
                new String[] {"pad"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a=2", cursor.getString(0));
        }
        // Delete removes the one row, and the following query finds none.
        assertEquals(1, resolver.delete(uri, Presets.NAME + " = ?", new String[] {"pad"}));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void bypassActionsSetTheBypassParamAndComeBackEnabled() throws Exception {
        final Hosted bypassHosted = new Hosted(BypassService.class);
        final SapaApp app = bypassHosted.createInstance();
        final SynthesizerInstance instance = bypassHosted.active();
        // Starts from bypass off, so the action has something to change.
        instance.setParam("synth_bypass_on", 0f);

        bypassHosted.host.callAction(app, "bypass_on");
        assertEquals("setparam:synth_bypass_on:1.0", last(bypassHosted.engine(app)));
        assertTrue(instance.isBypassOn());
        // Unlike the volume actions at their limits, the bypass actions stay enabled after use.
        assertTrue(bypassHosted.host.getAppInfo(app).getActionInfo("bypass_on").isEnabled());

        bypassHosted.host.callAction(app, "bypass_off");
        assertFalse(instance.isBypassOn());
        assertTrue(bypassHosted.host.getAppInfo(app).getActionInfo("bypass_off").isEnabled());
    }

    @Test
    public void polyphonyFallsBackToFourVoices() {
        final SapaApp app = hosted.createInstance();
        // With no answer set, the query returns null and the polyphony falls back to 4; an answer
        // that is not a number gives 4 as well.
        assertEquals(4, hosted.active().getMaxPolyphony());
        hosted.engine(app).setAnswer("get_max_polyphony", "many");
        assertEquals(4, hosted.active().getMaxPolyphony());
        hosted.engine(app).setAnswer("get_max_polyphony", "6");
        // A numeric answer, read from the engine's ASCII buffer, is used as it stands.
        assertEquals(6, hosted.active().getMaxPolyphony());
    }

    @Test
    public void settingsWinOverTheHostConfiguration() {
        final SapaApp app = hosted.createInstance();
        final SynthesizerInstance instance = hosted.active();
        // A value put in the settings overrides the same key in the host configuration, while keys
        // found only in the configuration still show through.
        instance.getSettings().putInt("synth_keyboard_pos", 5);
        final Bundle config = new Bundle();
        config.putInt("synth_keyboard_pos", 9);
        config.putString("other", "config");
        hosted.host.getAppInfo(app).setConfiguration(config);
        assertEquals(5, instance.getSettings().getInt("synth_keyboard_pos"));
        assertEquals("config", instance.getSettings().getString("other"));
    }

    @Test
    public void actionStatesNeedARegisteredActionOfAnActiveInstance() throws Exception {
        final SapaApp app = hosted.createInstance();
        final SynthesizerInstance instance = hosted.active();
        // An action that was never registered with the instance.
        final FxAction stranger = new FxAction("com.samsung.audiosuite.synthesizer", "stranger", 0) {
            @Override
            public void perform(FxInstance instance) {
            }
        };
        try {
            // Changing the state of an unregistered action throws FxInstanceException with a
            // message naming the action.
            instance.setActionVisible(stranger, false);
            fail();
        } catch (FxInstance.FxInstanceException expected) {
            assertTrue(expected.getMessage().contains("stranger"));
        }
        // Once the instance is deactivated, changing even a registered action throws
        // IllegalStateException, and the host's enabled state is left as it was.
        hosted.host.deactivateInstance(app);
        try {
            instance.setActionEnabled(instance.getAction("volume_up"), false);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(enabled(app, "volume_up"));
        }
    }
}
