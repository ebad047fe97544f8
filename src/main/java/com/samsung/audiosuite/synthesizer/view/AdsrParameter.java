/*
 * Selects which of the four model setters a knob binding writes in AdsrPanel.applyKnob.
 */
package com.samsung.audiosuite.synthesizer.view;

public enum AdsrParameter {
    Attack,
    Decay,
    Sustain,
    Release
}
