/*
 * Wraps one synthesizer engine instance, forwarding MIDI strings, a panic message and polyphony
 * queries through the inherited commander, and reading the gain parameter as the volume. Each call
 * first checks that commander exists, and it logs rather than throws when commander is absent or a
 * command fails. Storing the gain parameter can refresh the volume-down action's enabled state.
 */
package com.samsung.audiosuite.synthesizer;

import android.util.Log;

import com.samsung.android.sdk.professionalaudio.SapaService;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.audiosuite.fxbase.FxBaseService;
import com.samsung.audiosuite.fxbase.FxCommander;
import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.synthesizer.volume.VolumeAction;

/**
 * Synthesizer specific {@link FxInstance}
 */
public class SynthesizerInstance extends FxInstance {


	private static final String LOG_TAG = "Synthesizer:j:" + SynthesizerInstance.class.getSimpleName();

	/**
	 * Constructs a synthesizer instance
	 */
	public SynthesizerInstance(final FxBaseService baseService_, final SapaService sapa_, final SapaAppService sapaApp_, final String effectName_) {
		super(baseService_, sapa_, sapaApp_, effectName_);
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxInstance#storeParam(java.lang.String, java.lang.String)
	 */
	@Override
	protected void storeParam(String name_, String value_) {
		// Gain is read both before and after the store because the check below compares the two;
		// for any other parameter, oldGain stays 0 and is not used.
		float oldGain = 0;
		if (name_.equals("synth_PAD1_ENV1_ENV1_gain")) {
			oldGain = getVolume();
		}
		
		super.storeParam(name_, value_);
		
		if (name_.equals("synth_PAD1_ENV1_ENV1_gain")) {
			float newGain = getVolume();
			// Only a change that starts or ends at or beyond ±48 refreshes volume_down: 47 to 48
			// or 48 to 47 triggers it, while 10 to 20 does not.
			if (newGain <= -48f || newGain >= 48f || oldGain <= -48f || oldGain >= 48f) {
				((VolumeAction)actions.get("volume_down")).updateEnabled(this);
			}
		}
	}

	/**
	 * Sends a MIDI string to the instance
	 */
	public void sendMidi(final String midiString) {
		if (commander == null) {
			Log.e(LOG_TAG, "Cannot send MIDI command " + midiString + " to an uninitialized instance " + getInstanceId());
		} else {
			try {
				commander.sendMidi(midiString);
			} catch (final FxCommander.CommandException exception) {
				Log.e(LOG_TAG, "Failed to send MIDI " + midiString + " to instance " + getInstanceId(), exception);
			}
		}
	}
	
	public float getVolume() {
	    float val = 0;
	    
	    try {
	        // A missing parameter makes parseFloat throw NullPointerException and unparsable text
	        // throws NumberFormatException; both leave the result at 0.
	        val = Float.parseFloat(params.get("synth_PAD1_ENV1_ENV1_gain"));
	    } catch(NullPointerException | NumberFormatException e) {
	        Log.w(LOG_TAG, "No volume set in instance " + getInstanceId(), e);
	    }
	    
	    return val;
	}
	
	public void panic() 
	{
		if (commander == null) {
			Log.e(LOG_TAG, "Cannot send panic button command to an uninitialized instance " + getInstanceId());
		} else {
			try {
				// Formats to "B0 78 0" and sends it along the same commander path as sendMidi.
				commander.sendMidi(String.format("%s %s 0", "B0", "78")); 
			} catch (final FxCommander.CommandException exception) {
				Log.e(LOG_TAG, "Failed to send panic button for instance " + getInstanceId(), exception);
			}
		}
	}

	public int getMaxPolyphony() {
		if (commander != null) {
			try {
				return Integer.valueOf(commander
						.simpleQuery("get_max_polyphony"));
			} catch (final FxCommander.CommandException exception) {
				Log.e(LOG_TAG, "Could not get maximum polyphony for instance "
						+ getInstanceId(), exception);
			} catch (final NumberFormatException exception) {
				Log.e(LOG_TAG, "Could not get maximum polyphony for instance "
						+ getInstanceId(), exception);
			}
		} else {
			Log.e(LOG_TAG,
					"Could not get maximum polyphony for uninitialized instance "
							+ getInstanceId());
		}
		// Fallback of 4 for a missing commander, a failed query or a non-numeric reply.
		return 4;
	}

}
