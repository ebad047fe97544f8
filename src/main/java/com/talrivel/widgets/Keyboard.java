/*
 * Draws 61 coloured key views in a horizontally scrolling row and turns touches into MIDI strings
 * passed to a MidiController. heldNotes is the state that press, release and reset share: press
 * adds a note only while fewer than maxPolyphony notes are held, release sends a note off only for
 * a note it holds, and reset empties the set. A default scroll position set before layout waits in
 * defaultScrollX until onLayout applies it.
 */
package com.talrivel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Scrollable piano keyboard of five octaves from C2. A pressed key sends a note on ("90 nn 7F",
 * hex) through the MIDI controller and its release a note off ("80 nn 0"); keys pressed while
 * the maximum polyphony is held are ignored.
 */
public class Keyboard extends HorizontalScrollView {

    /**
     * Key i plays note 36 + i, so the keys cover notes 36 to 96 and a key's child index is note -
     * FIRST_NOTE.
     */
    private static final int FIRST_NOTE = 36;
    private static final int KEY_COUNT = 61;
    private static final int WHITE = 0xFFF4F4F4;
    private static final int BLACK = 0xFF202020;
    private static final int HELD = 0xFF00BBFF;

    private final LinearLayout keys;
    private final Set<Integer> heldNotes = new HashSet<>();
    private MidiController controller;
    private int maxPolyphony = 4;
    private int defaultScrollX;

    public Keyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        keys = new LinearLayout(context);
        keys.setBackgroundColor(0xFF808080);
        // Keys are 40 dp wide; at density 2.0 each key is 80 px.
        final int width = (int) (40 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < KEY_COUNT; i++) {
            final int note = FIRST_NOTE + i;
            final View key = new View(context);
            key.setBackgroundColor(keyColor(note));
            key.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    final int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        press(view, note);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        release(view, note);
                    }
                    // Returning true claims the touch, so the key also receives its ACTION_UP or
                    // ACTION_CANCEL.
                    return true;
                }
            });
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
            // The 1 px side margins let the grey background show as gaps between keys.
            params.setMargins(1, 0, 1, 0);
            keys.addView(key, params);
        }
        addView(keys, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private static int keyColor(int note) {
        // Notes 1, 3, 6, 8 and 10 semitones above a C are black: 37 % 12 = 1 gives black, and 36 %
        // 12 = 0 gives white.
        switch (note % 12) {
            case 1: case 3: case 6: case 8: case 10:
                return BLACK;
            default:
                return WHITE;
        }
    }

    private void press(View key, int note) {
        // A key is refused when maxPolyphony notes are already held or its note is already held.
        // With the default of 4, a fifth key changes nothing and sends nothing.
        if (heldNotes.size() >= maxPolyphony || !heldNotes.add(note)) {
            return;
        }
        key.setBackgroundColor(HELD);
        // %X writes the note in upper-case hex: note 60 sends "90 3C 7F".
        send(String.format(Locale.US, "90 %X 7F", note));
    }

    private void release(View key, int note) {
        // Only notes that press accepted are released, so a refused key never sends a note off.
        if (heldNotes.remove(note)) {
            key.setBackgroundColor(keyColor(note));
            send(String.format(Locale.US, "80 %X 0", note));
        }
    }

    private void send(String midiString) {
        if (controller != null) {
            controller.sendMidi(midiString);
        }
    }

    public void setMIDIController(MidiController controller) {
        this.controller = controller;
    }

    public void setMaxPolyphony(int maxPolyphony) {
        this.maxPolyphony = maxPolyphony;
    }

    /**
     * Scrolls to x now, or once the keyboard is laid out
     */
    public void setDefaultScrollX(int x) {
        if (isLaidOut()) {
            scrollTo(x, 0);
        } else {
            defaultScrollX = x;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Zero means nothing is pending. The value is cleared after use so later layouts keep the
        // user's scroll position.
        if (defaultScrollX > 0) {
            scrollTo(defaultScrollX, 0);
            defaultScrollX = 0;
        }
    }

    /**
     * Releases every held key without sending note offs
     */
    public void reset() {
        for (int note : heldNotes) {
            keys.getChildAt(note - FIRST_NOTE).setBackgroundColor(keyColor(note));
        }
        heldNotes.clear();
    }
}
