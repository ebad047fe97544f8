/*
 * Collects the synthesizer's controls from the inflated activity view and records which of them
 * the ADSR panel must also hear. createControls walks the oscillator, envelope, LFO and filter
 * groups, attaching the activity view to every knob. It gathers each control, plus a
 * MidiController wired to the keyboard, into the returned list. The eight attack, decay, sustain
 * and release knobs, four in the ENV group and four in the filter group, are keyed by name to the
 * ADSR panel, and dispatchMidi later forwards messages only for those names. The remaining getters
 * return 0, null, the presets or the help resource.
 */
package com.samsung.audiosuite.synthesizer;

import android.content.Context;
import android.view.View;

import com.talrivel.widgets.Control;
import com.talrivel.widgets.FxWidget;
import com.talrivel.widgets.Keyboard;
import com.talrivel.widgets.Knob;
import com.talrivel.widgets.MidiController;
import com.talrivel.widgets.Panel;
import com.samsung.audiosuite.fxbase.FxViewFactory;
import com.samsung.audiosuite.fxbase.presets.Presets;
import com.samsung.audiosuite.synthesizer.view.AdsrPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the synthesizer UI controls and routes their messages to the ADSR panel
 */
public class SynthesizerViewFactory implements FxViewFactory {

	/**
	 * Name-to-listener map: it is null until createControls runs and is an unmodifiable view
	 * afterwards, so dispatchMidi must not be called before createControls.
	 */
	private Map<String, FxWidget.ValueListener> controllers;
	private Keyboard keyboard;

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#createControls(android.view.View)
	 */
	@Override
	public List<Control> createControls(View activityView) {
		List<Control> views = new ArrayList<Control>();
		// Built locally and assigned to the field only at the end, so the field only ever holds
		// the finished map; the initial capacity of 8 matches the eight envelope knobs put into
		// it.
		Map<String, FxWidget.ValueListener> controllers = new HashMap<String, FxWidget.ValueListener>(8);

		// The same panel is the listener for all eight envelope knobs, and commitValue receives
		// the knob itself along with the message.
		AdsrPanel adsrPanel = activityView.findViewById(R.id.adsr);

		{
			{
				// Type selectors are added as found; only the Knob views get setControlView.
				views.add(activityView.findViewById(R.id.synth_PAD1_OSC1_vco1_type));

				Knob knob = activityView.findViewById(R.id.synth_PAD1_OSC1_OSC1b_vco1_detune);
				// Each knob is given the activity view before it is listed, and the same two steps
				// repeat for every knob below.
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD1_OSC1_OSC1b_vco1_width);
				knob.setControlView(activityView);
				views.add(knob);
			}

			{
				views.add(activityView.findViewById(R.id.synth_PAD1_OSC4_vco2_type));
				Knob knob = activityView.findViewById(R.id.synth_PAD1_OSC4_OSC2_vco2_detune);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD1_OSC4_OSC2_vco2_semitone);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD1_OSC4_OSC2_vco2_octave);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD1_OSC4_OSC2_vco2_width);
				knob.setControlView(activityView);
				views.add(knob);
			}

			{
				Knob knob = activityView.findViewById(R.id.synth_PAD1_ENV1_ENV1_balance);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD1_ENV1_ENV1_gain);
				knob.setControlView(activityView);
				views.add(knob);
			}
		}

		{
			{
				Knob knob = activityView.findViewById(R.id.synth_PAD2_ENV_ENV1_attack);
				knob.setControlView(activityView);
				views.add(knob);
				// Keyed by the knob's name, which is what dispatchMidi looks up; a second knob
				// with the same name would replace the earlier entry.
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD2_ENV_ENV1_decay);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD2_ENV_ENV1_sustain);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD2_ENV_ENV1_release);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);
			}
		}

		{
			{
				views.add(activityView.findViewById(R.id.synth_PAD3_LFO_lfo_type));

				Knob knob = activityView.findViewById(R.id.synth_PAD3_LFO_LFO1_lfo_freq);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_LFO_LFO1_lfo_amp_depth);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_LFO_LFO1_lfo_freq_depth);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_LFO_LFO1_lfo_pwm_depth);
				knob.setControlView(activityView);
				views.add(knob);
			}

			{
				views.add(activityView.findViewById(R.id.synth_PAD3_FILTER_filter_type));

				Knob knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_cutoff);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_res);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_env);
				knob.setControlView(activityView);
				views.add(knob);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_lfo_filter_depth);
				knob.setControlView(activityView);
				views.add(knob);
			}

			{
				Knob knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_attack);
				knob.setControlView(activityView);
				views.add(knob);
				// The filter group's four envelope knobs map to the same panel as the four above.
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_decay);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_sustain);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);

				knob = activityView.findViewById(R.id.synth_PAD3_FILTER_ENVF1_release);
				knob.setControlView(activityView);
				views.add(knob);
				controllers.put(knob.getName(), adsrPanel);
			}
		}

		{
			// Created with an empty name and never put in the map; the activity sends
			// MidiController messages to the instance rather than to dispatchMidi.
			final MidiController midiController = new MidiController("");
			keyboard = activityView.findViewById(R.id.keyboard);
			keyboard.setMIDIController(midiController);
			views.add(midiController);
		}

		this.controllers = Collections.unmodifiableMap(controllers);
		
		return views;
	}
	
	public void dispatchMidi(Control view, String midiString) {
	    // Controls that are not in the map, such as the oscillator, LFO and filter-shape knobs,
	    // are ignored without any logging.
	    FxWidget.ValueListener controller = controllers.get(view.getName());
	    if (controller != null) {
	        controller.commitValue((FxWidget) view, midiString);
	    }
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#getExtraResId()
	 */
	@Override
	public int getExtraResId() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#getOptionsResId()
	 */
	@Override
	public int getOptionsResId() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#createPresets()
	 */
	@Override
	public Presets createPresets() {
		return new SynthesizerPresets();
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#getHelpResId()
	 */
	@Override
	public int getHelpResId() {
		return R.xml.synthesizer_help;
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxViewFactory#createPanel(android.content.Context)
	 */
	@Override
	public Panel createPanel(Context context) {
		// No panel, keyboard toggle or keyboard layout is supplied here; the keyboard comes from
		// the main layout through createControls.
		return null;
	}

	@Override
	public Control getKeyboardToggle(final View activityView) {
		return null;
	}

	@Override
	public View getKeyboardLayout(final View activityView) {
		return null;
	}
}
