/*
 * Exercises the synthesizer activity through its views, with the service bound and host instances
 * present. The inputs are taps on keyboard keys, drags on knob seek bars, clicks on the VCA and
 * Filter options, and the panic menu item. Each is checked against the commands the engine records
 * or against view state. Touches are synthesized as single MotionEvents at the view's vertical
 * middle. MIDI traffic is read back by filtering the engine's command log for the midi: prefix.
 */
package com.samsung.audiosuite.synthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.samsung.android.sdk.professionalaudio.SapaProcessor;
import com.samsung.android.sdk.professionalaudio.app.SapaApp;
import com.samsung.audiosuite.synthesizer.view.AdsrPanel;
import com.samsung.audiosuite.synthesizer.view.AdsrScreen;
import com.talrivel.widgets.Keyboard;
import com.talrivel.widgets.Knob;
import com.talrivel.widgets.SRadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen as the user plays it, with the service bound and the host's instances.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SynthesizerActivityTest {
    /**
     * Knob ids the main-screen test expects to find as Knob views and shown on screen.
     */
    private static final int[] KNOBS = {R.id.synth_PAD1_OSC1_vco1_type, R.id.synth_PAD1_OSC1_OSC1b_vco1_detune,
            R.id.synth_PAD1_OSC1_OSC1b_vco1_width, R.id.synth_PAD1_OSC4_vco2_type, R.id.synth_PAD1_OSC4_OSC2_vco2_detune,
            R.id.synth_PAD1_OSC4_OSC2_vco2_semitone, R.id.synth_PAD1_OSC4_OSC2_vco2_octave,
            R.id.synth_PAD1_OSC4_OSC2_vco2_width, R.id.synth_PAD1_ENV1_ENV1_balance, R.id.synth_PAD1_ENV1_ENV1_gain,
            R.id.synth_PAD2_ENV_ENV1_attack, R.id.synth_PAD2_ENV_ENV1_decay, R.id.synth_PAD2_ENV_ENV1_sustain,
            R.id.synth_PAD2_ENV_ENV1_release, R.id.synth_PAD3_LFO_lfo_type, R.id.synth_PAD3_LFO_LFO1_lfo_freq,
            R.id.synth_PAD3_LFO_LFO1_lfo_amp_depth, R.id.synth_PAD3_LFO_LFO1_lfo_freq_depth,
            R.id.synth_PAD3_LFO_LFO1_lfo_pwm_depth, R.id.synth_PAD3_FILTER_filter_type,
            R.id.synth_PAD3_FILTER_ENVF1_cutoff, R.id.synth_PAD3_FILTER_ENVF1_res, R.id.synth_PAD3_FILTER_ENVF1_env,
            R.id.synth_PAD3_FILTER_ENVF1_lfo_filter_depth};

    /**
     * A new fixture per test, because JUnit creates a fresh instance of the class for each test
     * method.
     */
    private final Hosted hosted = new Hosted();

    private static void touch(View view, int action, float x) {
        // The down and event times are both 0, and metaState is 0; y is half the view's height, so
        // the touch lands inside the view whatever x is.
        final MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // Returned to the pool once dispatched, since nothing keeps the event.
        event.recycle();
    }

    private static View key(SynthesizerActivity activity, int index) {
        // Keys are the children of the keyboard's first child, in index order. In these tests, key
        // index i at scroll 0 plays note 36 + i: index 24 gives 60 (0x3C) and index 2 gives 38
        // (0x26).
        return ((ViewGroup) ((Keyboard) activity.findViewById(R.id.keyboard)).getChildAt(0)).getChildAt(index);
    }

    /** Drags a knob's bar to a fraction of its width and lets go. */
    private static SeekBar turn(SynthesizerActivity activity, int knobId, float fraction) {
        final SeekBar bar = activity.findViewById(knobId).findViewById(R.id.knob);
        // x is the fraction of the track between the paddings; with 10 px of padding on each side
        // of a 120 px bar, 0.25 gives 10 + 0.25 × 100 = 35.
        final float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(bar, MotionEvent.ACTION_DOWN, x);
        // A move after the down gives the bar a drag to follow; the release happens where the move
        // ended.
        touch(bar, MotionEvent.ACTION_MOVE, x + 1);
        touch(bar, MotionEvent.ACTION_UP, x + 1);
        return bar;
    }

    private static List<String> midi(SapaProcessor engine) {
        final List<String> midi = new ArrayList<>();
        // Commands that are not MIDI, such as loadfx, ping and setparam, are dropped.
        for (String command : engine.getCommands()) {
            if (command.startsWith("midi:")) {
                midi.add(command);
            }
        }
        return midi;
    }

    @Test
    public void mainScreenShowsKeyboardControlsAdsrPanelAndPanic() {
        hosted.createInstance();
        final SynthesizerActivity activity = hosted.startActivity();
        assertTrue(activity.findViewById(R.id.keyboard).isShown());
        for (int id : KNOBS) {
            final View knob = activity.findViewById(id);
            assertTrue(knob instanceof Knob);
            // The resource entry name is the failure message, so a failure names the knob that is
            // not shown.
            assertTrue(activity.getResources().getResourceEntryName(id), knob.isShown() || isFilterKnob(id));
        }
        final AdsrScreen screen = activity.findViewById(R.id.screen);
        assertTrue(screen.isShown());
        // The envelope screen starts on the VCA envelope with an attack of 0.3.
        assertEquals("VCA", screen.getAdsrModel().getName());
        assertEquals(0.3, screen.getAdsrModel().getAttack(), 1e-9);
        final ArrayList<View> panic = new ArrayList<>();
        // Found by its text rather than by an id; FIND_VIEWS_WITH_TEXT matches views whose text
        // contains the string, ignoring case.
        activity.getWindow().getDecorView().findViewsWithText(panic, "Panic", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(panic.get(0).isShown());
    }

    private static boolean isFilterKnob(int id) {
        return id == R.id.synth_PAD3_FILTER_ENVF1_attack || id == R.id.synth_PAD3_FILTER_ENVF1_decay
                || id == R.id.synth_PAD3_FILTER_ENVF1_sustain || id == R.id.synth_PAD3_FILTER_ENVF1_release;
    }

    @Test
    public void keysSendNoteOnAndOffToTheActiveInstance() {
        // The activity starts before any instance exists, so key presses have nowhere to go and
        // only leave log entries under the activity's tag.
        final SynthesizerActivity lonely = hosted.startActivity();
        touch(key(lonely, 24), MotionEvent.ACTION_DOWN, 1);
        touch(key(lonely, 24), MotionEvent.ACTION_UP, 1);
        assertFalse(ShadowLog.getLogsForTag("Synthesizer:j:SynthesizerActivity").isEmpty());

        // Once an instance is created, the same activity routes notes to it without being
        // restarted.
        final SapaProcessor engine = hosted.engine(hosted.createInstance());
        touch(key(lonely, 24), MotionEvent.ACTION_DOWN, 1);
        touch(key(lonely, 24), MotionEvent.ACTION_UP, 1);
        final List<String> expected = new ArrayList<>();
        // Note on is status 0x90 on the first channel with note 0x3C and velocity 0x7F; the
        // matching note off on 0x80 carries velocity 0.
        expected.add("midi:90 3C 7F");
        expected.add("midi:80 3C 0");
        assertEquals(expected, midi(engine));
    }

    @Test
    public void heldKeysNeverExceedTheEnginePolyphony() {
        final SapaProcessor engine = hosted.engine(hosted.createInstance());
        // Set before the activity starts and ahead of any key press.
        engine.setAnswer("get_max_polyphony", "2");
        final SynthesizerActivity activity = hosted.startActivity();
        for (int i = 0; i < 3; i++) {
            touch(key(activity, i), MotionEvent.ACTION_DOWN, 1);
        }
        // With three keys held and a limit of 2, only two note-ons are sent; the third press sends
        // nothing.
        assertEquals(2, midi(engine).size());
        touch(key(activity, 0), MotionEvent.ACTION_UP, 1);
        touch(key(activity, 2), MotionEvent.ACTION_DOWN, 1);
        // After key 0 is released (its note off is entry 2), pressing key 2 again fits under the
        // limit. Its note on, for note 0x26, becomes entry 3.
        assertEquals("midi:90 26 7F", midi(engine).get(3));
    }

    @Test
    public void knobsSetParamsAndFollowParamChanges() throws Exception {
        final SapaProcessor engine = hosted.engine(hosted.createInstance());
        final SynthesizerActivity activity = hosted.startActivity();
        final SeekBar cutoff = turn(activity, R.id.synth_PAD3_FILTER_ENVF1_cutoff, 0.25f);
        // Allows a slack of 2 because the touch lands on a pixel, not on an exact progress value.
        assertEquals(25, cutoff.getProgress(), 2);
        // The last command is the parameter write, carrying the bar's progress as its value.
        assertEquals("setparam:synth_PAD3_FILTER_ENVF1_cutoff:" + cutoff.getProgress(),
                engine.getCommands().get(engine.getCommands().size() - 1));

        // The change is made on the instance rather than through the view; it must reach the knob
        // once the main looper drains.
        hosted.active().setParam("synth_PAD1_ENV1_ENV1_gain", -12f);
        Hosted.idle();
        final SeekBar gain = activity.findViewById(R.id.synth_PAD1_ENV1_ENV1_gain).findViewById(R.id.knob);
        // The gain bar's progress takes the parameter value directly, here a negative one.
        assertEquals(-12, gain.getProgress());
    }

    @Test
    public void adsrKnobsUpdateTheirEnvelopeAndOptionsSwitchIt() {
        hosted.createInstance();
        final SynthesizerActivity activity = hosted.startActivity();
        final AdsrScreen screen = activity.findViewById(R.id.screen);
        // Rendered before the change, so the drawing can be compared after the attack moves.
        final Bitmap before = draw(screen);
        final SeekBar attack = turn(activity, R.id.synth_PAD2_ENV_ENV1_attack, 0.8f);
        // The envelope's attack is the knob's progress divided by 100; for example, progress 80
        // gives 0.8.
        assertEquals(attack.getProgress() / 100.0, screen.getAdsrModel().getAttack(), 1e-9);
        assertFalse(before.sameAs(draw(screen)));

        // Switching to Filter changes both the envelope shown and the container of knobs.
        activity.findViewById(R.id.filter).performClick();
        Hosted.idle();
        assertEquals("Filter", screen.getAdsrModel().getName());
        // The VCA container is GONE, not just invisible, so it takes no space.
        assertEquals(View.GONE, activity.findViewById(R.id.vca_container).getVisibility());
        assertTrue(activity.findViewById(R.id.filter_container).isShown());
        // Turned only after the switch, since a knob in a gone container has zero width for turn
        // to aim at; 0.2 of the track gives about 20.
        final SeekBar release = turn(activity, R.id.synth_PAD3_FILTER_ENVF1_release, 0.2f);
        assertEquals(20, release.getProgress(), 2);
        assertEquals(release.getProgress() / 100.0, screen.getAdsrModel().getRelease(), 1e-9);
    }

    @Test
    public void adsrPanelRejectsAnUnknownKnob() {
        hosted.createInstance();
        final SynthesizerActivity activity = hosted.startActivity();
        final AdsrPanel panel = activity.findViewById(R.id.adsr);
        try {
            // Cutoff is a Knob but not one the panel's envelope handles, so commitValue throws an
            // IllegalStateException whose message names the knob.
            panel.commitValue((Knob) activity.findViewById(R.id.synth_PAD3_FILTER_ENVF1_cutoff), "5");
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("synth_PAD3_FILTER_ENVF1_cutoff"));
        }
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, because its current width and height size the bitmap.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void panicSendsAllSoundOff() {
        final SapaProcessor engine = hosted.engine(hosted.createInstance());
        final SynthesizerActivity activity = hosted.startActivity();
        // Triggers the options-menu item by its id, as if the user chose it from the menu.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_item_panic_button, 0);
        // B0 78 0 is control change 120 (0x78), All Sound Off, on the first channel.
        assertEquals("midi:B0 78 0", engine.getCommands().get(engine.getCommands().size() - 1));
    }

    @Test
    public void eachInstanceKeepsItsKeyboardScrollAndSwitchingClearsHeldKeys() {
        final SapaApp first = hosted.createInstance();
        final SynthesizerActivity activity = hosted.startActivity();
        final Keyboard keyboard = activity.findViewById(R.id.keyboard);
        // This scroll position of 300 belongs to the first instance.
        keyboard.scrollTo(300, 0);

        final SapaApp second = hosted.createInstance();
        // Creating a second instance stores the first one's keyboard scroll in its host
        // configuration under synth_keyboard_pos.
        assertEquals(300, hosted.host.getAppInfo(first).getConfiguration().getInt("synth_keyboard_pos"));
        // The scroll is reset for the second instance; the key pressed next sends exactly one note
        // on, to the second engine only.
        keyboard.scrollTo(0, 0);
        touch(key(activity, 30), MotionEvent.ACTION_DOWN, 1);
        assertEquals(1, midi(hosted.engine(second)).size());

        // Releasing the second instance makes the first active again and restores its scroll of
        // 300.
        hosted.host.releaseInstance(second);
        Hosted.idle();
        assertEquals(300, keyboard.getScrollX());
        // The release comes after the switch; the first engine must have received no MIDI at all,
        // because the held key was let go when the instance changed.
        touch(key(activity, 30), MotionEvent.ACTION_UP, 1);
        assertTrue("the key was let go when the instance changed", midi(hosted.engine(first)).isEmpty());
    }

    @Test
    public void optionButtonsDrawTheirButtonInBothStates() {
        hosted.createInstance();
        final SynthesizerActivity activity = hosted.startActivity();
        final View vca = activity.findViewById(R.id.vca);
        final View filter = activity.findViewById(R.id.filter);
        // VCA starts checked and Filter unchecked, so their fill pixels differ.
        final int checked = fill(vca);
        final int unchecked = fill(filter);
        assertNotEquals(checked, unchecked);
        filter.performClick();
        // After Filter is clicked the two states swap, and each button draws the other's former
        // colour.
        assertEquals(checked, fill(filter));
        assertEquals(unchecked, fill(vca));

        // a button narrower than the widget leaves the rest of the width to the label
        final SRadioButton labeled = new SRadioButton(activity);
        final ShapeDrawable button = new ShapeDrawable();
        // A button 20 px wide inside a widget 200 px wide.
        button.setIntrinsicWidth(20);
        labeled.setButtonDrawable(button);
        labeled.setText("VCA");
        labeled.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        labeled.layout(0, 0, 200, 40);
        // The left compound padding is the padding plus the 20 px button, so the label starts
        // right after the button.
        assertEquals(labeled.getPaddingLeft() + 20, labeled.getCompoundPaddingLeft());
    }

    /** A pixel of the button's fill, above the word drawn on it. */
    private static int fill(View view) {
        // Row 2 at half the width, near the top edge and above the label text in the middle.
        return draw(view).getPixel(view.getWidth() / 2, 2);
    }
}
