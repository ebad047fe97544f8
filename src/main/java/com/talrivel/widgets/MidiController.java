/*
 * Named Control that forwards each MIDI string from sendMidi to its listener unchanged; strings
 * sent before a listener is set are dropped.
 */
package com.talrivel.widgets;

/**
 * Control relaying the MIDI strings of a keyboard to its listener
 */
public class MidiController implements Control {

    private final String name;
    private Listener listener;

    public MidiController(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void sendMidi(String midiString) {
        if (listener != null) {
            listener.onControlMessage(this, midiString);
        }
    }
}
