/*
 * Hosts the synthesizer screen on the shared effect activity and routes control messages: keyboard
 * MIDI arriving through a MidiController goes to the active SynthesizerInstance, and anything else
 * goes to the view factory. The keyboard's scroll position is saved into and restored from the
 * instance bundle. The keyboard is reset when the active instance changes, its polyphony follows
 * that instance, and a panic menu item calls panic on the active instance.
 */
package com.samsung.audiosuite.synthesizer;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.talrivel.widgets.Control;
import com.talrivel.widgets.Keyboard;
import com.talrivel.widgets.MidiController;
import com.samsung.audiosuite.fxbase.FxBaseActivity;
import com.samsung.audiosuite.fxbase.FxBaseService;
import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.fxbase.FxViewFactory;

public class SynthesizerActivity extends FxBaseActivity {
	
	private static final String logTag = "Synthesizer:j:" + SynthesizerActivity.class.getSimpleName();
	
	private final SynthesizerViewFactory viewFactory = new SynthesizerViewFactory();
	private final Handler handler = new Handler();

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#onFxInstanceSave(android.os.Bundle)
	 */
	@Override
	protected void onFxInstanceSave(final Bundle bundle) {
		super.onFxInstanceSave(bundle);
		// Stored under "synth_keyboard_pos", the key onFxInstanceRestore reads back; the base
		// class has already written its own entries.
		bundle.putInt("synth_keyboard_pos",
				findViewById(R.id.keyboard).getScrollX());
		Log.d(logTag, "onFxInstanceSave: " + bundle);
	}

	@Override
	protected void onMidiMessage(Control view, String midiString) {
		super.onMidiMessage(view, midiString);
		if (view instanceof MidiController) {
			final SynthesizerInstance instance = (SynthesizerInstance) getInstanceProvider().getActiveInstance();
			if (instance != null) {
				instance.sendMidi(midiString);
			} else {
				Log.e(logTag, "Failed to send MIDI " + midiString + ", no active instance");
			}
			return;
		}
		// Other controls go to the factory, which forwards only the envelope knobs it mapped;
		// createControls must have run first, since it builds that map.
		viewFactory.dispatchMidi(view, midiString);
	}
	
	@Override
    public void onInstanceChanged(final FxInstance oldInstance, final FxInstance newInstance) {
    	super.onInstanceChanged(oldInstance, newInstance);
    	final Keyboard keyboard = findViewById(R.id.keyboard);
    	if (keyboard != null) {
			keyboard.reset();
		}
    }

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#onFxInstanceRestore(android.os.Bundle)
	 */
	@Override
	protected void onFxInstanceRestore(final Bundle bundle) {
		super.onFxInstanceRestore(bundle);
		Log.d(logTag, "onFxInstanceRestore:" + bundle);
		// getInt yields 0 when the key is absent, so a missing entry and a scroll of 0 both leave
		// the keyboard's default position; for example, 0 is skipped and 240 is applied.
		final int keyboardX = bundle.getInt("synth_keyboard_pos");
		if (keyboardX > 0) {
			((Keyboard) findViewById(R.id.keyboard)).setDefaultScrollX(keyboardX);
		}
	}

	@Override
	protected void refreshPolyphony() {
		final Keyboard keyboard = findViewById(R.id.keyboard);
		final SynthesizerInstance instance = (SynthesizerInstance) getInstanceProvider().getActiveInstance();
		if (instance != null) {
			// Takes the engine's reported maximum, which getMaxPolyphony replaces with 4 on any
			// failure; with no active instance the keyboard keeps its current limit.
			keyboard.setMaxPolyphony(instance.getMaxPolyphony());
		}
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#createViewFactory()
	 */
	@Override
	protected FxViewFactory createViewFactory() {
		// The same factory object is handed out each time, so dispatchMidi uses the controller map
		// built by its own createControls.
		return viewFactory;
	}
	
	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#getServiceClass()
	 */
	@Override
	protected Class<? extends FxBaseService> getServiceClass() {
		return SynthesizerService.class;
	}
	
	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#getActionBarMenuId()
	 */
	@Override
	protected int getActionBarMenuId() {
		return R.menu.synthesizer_actionbar_options;
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.effect_main_layout);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue =  super.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			final MenuItem item = menu.getItem(i);
			switch (item.getItemId()) {
			case R.id.menu_item_panic_button:
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						final SynthesizerInstance instance = (SynthesizerInstance) getInstanceProvider().getActiveInstance();
						if (instance != null) {
							instance.panic();
						}
						// Returning false leaves the click unconsumed, so the normal options-item
						// handling still runs after panic.
						return false;
					}
				});
				break;
			}
		}
		
		return retValue;
	}
}
