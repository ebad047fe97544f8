package com.talrivel.widgets;

/**
 * A named control that sends messages to its listener
 */
public interface Control {

    String getName();

    void setListener(Listener listener);

    interface Listener {
        /**
         * A Knob sends its value here, a MidiController its MIDI strings.
         */
        void onControlMessage(Control control, String message);
    }
}
