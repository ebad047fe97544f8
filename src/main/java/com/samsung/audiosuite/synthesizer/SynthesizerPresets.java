/*
 * Configures the shared Presets base with the synthesizer's package and name strings.
 */
package com.samsung.audiosuite.synthesizer;

import com.samsung.audiosuite.fxbase.presets.Presets;

public class SynthesizerPresets extends Presets {
	
	public SynthesizerPresets() {
		super("com.samsung.audiosuite.synthesizer", "synthesizer");
	}
}
