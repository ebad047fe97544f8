/*
 * Binds the synthesizer to the shared effect service: it creates SynthesizerInstance objects and
 * SynthesizerPresets for the base class, allows more than one instance, and registers the volume
 * key actions.
 */
package com.samsung.audiosuite.synthesizer;

import com.samsung.android.sdk.professionalaudio.SapaService;
import com.samsung.android.sdk.professionalaudio.app.SapaAppService;
import com.samsung.audiosuite.fxbase.FxAction;
import com.samsung.audiosuite.fxbase.FxBaseService;
import com.samsung.audiosuite.fxbase.FxInstance;
import com.samsung.audiosuite.fxbase.presets.Presets;
import com.samsung.audiosuite.synthesizer.volume.VolumeDownAction;
import com.samsung.audiosuite.synthesizer.volume.VolumeUpAction;

import java.util.Collection;

public class SynthesizerService extends FxBaseService {

	/**
	 * Constructs a synthesizer service
	 */
	public SynthesizerService() {
		// "synth" is the effect name passed to the base class.
		super("synth");
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseService#createInstance(com.samsung.audiosuite.fxbase.FxBaseService, com.samsung.android.sdk.professionalaudio.SapaService, com.samsung.android.sdk.professionalaudio.app.SapaAppService, java.lang.String)
	 */
	@Override
	protected FxInstance createInstance(
			final FxBaseService service, final SapaService sapa, 
			final SapaAppService sapaApp, final String effectName) {
		// Every instance this service creates is a SynthesizerInstance, which the activity depends
		// on when it casts the active instance.
		return new SynthesizerInstance(service, sapa, sapaApp, effectName);
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseService#createPresets()
	 */
	@Override
	public Presets createPresets() {
		return new SynthesizerPresets();
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseService#registerVolumeKeys(java.util.Collection)
	 */
	@Override
	protected void registerVolumeKeys(Collection<FxAction> actions) {
		// Both actions take the package name and a key string read from resources at the moment
		// the base service calls this method.
		final VolumeUpAction volumeUp = new VolumeUpAction(getPackageName(), getString(R.string.volume_up_key));
		final VolumeDownAction volumeDown = new VolumeDownAction(getPackageName(), getString(R.string.volume_down_key));
		// Each action points at the other through setNext, which forms a two-element cycle between
		// up and down.
		volumeUp.setNext(volumeDown);
		volumeDown.setNext(volumeUp);

		actions.add(volumeDown);
		actions.add(volumeUp);
	}

	/* (non-Javadoc)
	 * @see com.samsung.audiosuite.fxbase.FxBaseService#isSingleInstance()
	 */
	@Override
	public boolean isSingleInstance() {
		// Returning false means the synthesizer is not limited to a single instance.
		return false;
	}
}
