/*
 * Names the two envelopes the panel can show, each with the label its model gets.
 */
package com.samsung.audiosuite.synthesizer.view;

enum AdsrOption {
    Vca("VCA"), Filter("Filter");

    private final String label;
    AdsrOption(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
