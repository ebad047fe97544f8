package com.samsung.audiosuite.synthesizer;

import com.samsung.audiosuite.fxbase.presets.PresetsContentProvider;

/**
 * Synthesizer specific {@link PresetsContentProvider}
 */
public class SynthesizerContentProvider extends PresetsContentProvider {

	/**
	 * Constructs a synthesizer content provider
	 */
	public SynthesizerContentProvider() {
		 // Presets come from SynthesizerPresets.
		 super(new SynthesizerPresets());
	}
}
