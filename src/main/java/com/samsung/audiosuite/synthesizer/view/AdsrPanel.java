/*
 * Builds the envelope editor panel by inflating a layout that holds a display screen, a radio
 * group choosing the VCA or filter envelope, and eight knobs, four per envelope. Each knob is
 * bound by its widget name to an envelope, a parameter and a view ID. Knob commits read the knob's
 * progress fraction into that envelope's model. The radio group swaps which knob container is
 * visible and which model the screen draws. init must give the screen its model before checking
 * the default button, and then pulls every knob's current value into the models.
 */
package com.samsung.audiosuite.synthesizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talrivel.widgets.FxWidget;
import com.samsung.android.jamutilities.logger.Log;
import com.samsung.audiosuite.synthesizer.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class AdsrPanel extends LinearLayout implements FxWidget.ValueListener {

    private static final String TAG = AdsrPanel.class.getSimpleName();
    private AdsrScreen screen;
    /**
     * Keyed by the name FxWidget.getName returns, so a committed widget whose name is not here
     * makes commitValue throw.
     */
    private Map<String, KnobBinding> knobs;
    /**
     * One model per option, created in init and never replaced, so the screen and the knobs share
     * the same instances.
     */
    private Map<AdsrOption, AdsrModel> optionModels;
    private AdsrOption defaultOption = AdsrOption.Vca;
    /**
     * Option whose model the screen shows; commitValue compares against it to decide whether to
     * redraw.
     */
    private AdsrOption currentOption;

    /**
     * Ties one knob to the envelope it edits, the parameter it sets and the view ID used to read
     * its value.
     */
    private static class KnobBinding {
        final AdsrOption option;
        final AdsrParameter parameter;
        final int resId;

        KnobBinding(AdsrOption option, AdsrParameter parameter, int resId) {
            this.option = option;
            this.parameter = parameter;
            this.resId = resId;
        }
    }

    public AdsrPanel(Context context) {
        super(context);
        init(inflateLayout(context));
    }


    public AdsrPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(inflateLayout(context));
    }

    public AdsrPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(inflateLayout(context));
    }

    /**
     * Returns progress over max of the inner ProgressBar inside the container with the given ID;
     * progress 30 of max 120 gives 0.25. Because the division is in doubles, a max of zero yields
     * NaN or infinity instead of throwing.
     */
    private double getKnobFraction(int knobResId) {
        View container = findViewById(knobResId);
        // ProgressBar expected as inner widget
        ProgressBar bar = container.findViewById(R.id.knob);
        if (bar != null) {
            return (double) bar.getProgress() / (double) bar.getMax();
        } else {
            throw new IllegalArgumentException("Knob's inner widget not found for");
        }
    }

    private View inflateLayout(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.adsrpanel, this, true);
    }

    /**
     * Runs once from each constructor, after the layout is inflated into this panel.
     */
    private void init(View layoutView) {
        // Maps each radio button's view ID to the option it selects; a button whose ID is not
        // listed here gets a null tag.
        SparseArray<AdsrOption> adsrOptions = new SparseArray<>(AdsrOption.values().length);
        adsrOptions.put(R.id.vca, AdsrOption.Vca);
        adsrOptions.put(R.id.filter, AdsrOption.Filter);

        EnumMap<AdsrOption, AdsrModel> tmpOptionModelMap = new EnumMap<>(AdsrOption.class);
        for (AdsrOption adsrOption : AdsrOption.values()) {
            tmpOptionModelMap.put(adsrOption, new AdsrModel(adsrOption.getLabel()));
        }
        optionModels = Collections.unmodifiableMap(tmpOptionModelMap);

        // Sized for two options times four parameters, which is eight bindings.
        Map<String, KnobBinding> tmpKnobs = new HashMap<>(
                AdsrOption.values().length * AdsrParameter.values().length);
        tmpKnobs.put("synth_PAD2_ENV_ENV1_attack", new KnobBinding(AdsrOption.Vca,
                AdsrParameter.Attack, R.id.synth_PAD2_ENV_ENV1_attack));
        tmpKnobs.put("synth_PAD2_ENV_ENV1_decay", new KnobBinding(AdsrOption.Vca,
                AdsrParameter.Decay, R.id.synth_PAD2_ENV_ENV1_decay));
        tmpKnobs.put("synth_PAD2_ENV_ENV1_sustain", new KnobBinding(AdsrOption.Vca,
                AdsrParameter.Sustain, R.id.synth_PAD2_ENV_ENV1_sustain));
        tmpKnobs.put("synth_PAD2_ENV_ENV1_release", new KnobBinding(AdsrOption.Vca,
                AdsrParameter.Release, R.id.synth_PAD2_ENV_ENV1_release));

        tmpKnobs.put("synth_PAD3_FILTER_ENVF1_attack", new KnobBinding(AdsrOption.Filter,
                AdsrParameter.Attack, R.id.synth_PAD3_FILTER_ENVF1_attack));
        tmpKnobs.put("synth_PAD3_FILTER_ENVF1_decay", new KnobBinding(AdsrOption.Filter,
                AdsrParameter.Decay, R.id.synth_PAD3_FILTER_ENVF1_decay));
        tmpKnobs.put("synth_PAD3_FILTER_ENVF1_sustain", new KnobBinding(AdsrOption.Filter,
                AdsrParameter.Sustain, R.id.synth_PAD3_FILTER_ENVF1_sustain));
        tmpKnobs.put("synth_PAD3_FILTER_ENVF1_release", new KnobBinding(AdsrOption.Filter,
                AdsrParameter.Release, R.id.synth_PAD3_FILTER_ENVF1_release));
        knobs = Collections.unmodifiableMap(tmpKnobs);
        // set initial value prior displays
        currentOption = defaultOption;

        // NOTE: The screen and its model must be set before the RadioGroup check method is
        // called, because it leads to an onCheckedChangeListener call that uses the screen
        screen = layoutView.findViewById(R.id.screen);
        screen.setAdsrModel(getModel(currentOption));

        RadioGroup options = layoutView.findViewById(R.id.options);
        // Zero marks that no button for the current option was found; it is checked once the
        // listener is installed.
        int defaultId = 0;
        for (int index = 0, count = options.getChildCount(); index < count; index++) {
            View child = options.getChildAt(index);
            // Children that are not RadioButtons are skipped and get no tag.
            if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                final int tmpId = rb.getId();
                AdsrOption optionToAttach = adsrOptions.get(tmpId);
                rb.setTag(optionToAttach);

                if (optionToAttach == currentOption) {
                    defaultId = tmpId;
                }
            }
        }

        // Installed before check() below, so the default selection also runs onOptionChanged and
        // sets the containers' visibility.
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every tagged button is a RadioButton, so the lookup gives one for any button
                // registered above.
                RadioButton rb = group.findViewById(checkedId);
                AdsrOption option = (AdsrOption) rb.getTag();

                if (option != null) {
                    onOptionChanged(option);
                } else {
                    throw new IllegalStateException(
                            "Button of ID: " + checkedId
                                    + " has no AdsrOption tag set. Add one in init(View) method");
                }
            }
        });

        // Fails when no button in the group maps to the default option.
        if (defaultId == 0) {
            throw new IllegalStateException(
                    "No button registered for option " + currentOption.name());
        }
        // setup default selection
        options.check(defaultId);
        // for all added knobs, pull values from views to models
        refreshKnobs();
    }

    /**
     * Reads the knob's fraction and writes it to the one model field matching the parameter; every
     * AdsrParameter constant has a case.
     */
    private void applyKnob(AdsrModel model, AdsrParameter parameterToApply, int resId) {
        double knobValue = getKnobFraction(resId);
        switch (parameterToApply) {
            case Attack:
                model.setAttack(knobValue);
                break;
            case Decay:
                model.setDecay(knobValue);
                break;
            case Sustain:
                model.setSustain(knobValue);
                break;
            case Release:
                model.setRelease(knobValue);
                break;
        }
    }

    /**
     * Shows only the chosen option's knob container and points the screen at that option's model;
     * setAdsrModel also requests a redraw.
     */
    private void onOptionChanged(AdsrOption option) {
        Log.d(TAG, "onAdsrOptionChanged: " + option.name());
        currentOption = option;

        findViewById(R.id.vca_container).setVisibility(
                option.equals(AdsrOption.Vca) ? View.VISIBLE : View.GONE);
        findViewById(R.id.filter_container).setVisibility(
                option.equals(AdsrOption.Filter) ? View.VISIBLE : View.GONE);

        screen.setAdsrModel(getModel(option));
    }

    private AdsrModel getModel(AdsrOption option) {
        return optionModels.get(option);
    }

    /**
     * Copies all eight knobs' positions into both models, not only the visible one, so the hidden
     * envelope is current when it is selected.
     */
    private void refreshKnobs() {
        for (KnobBinding binding : knobs.values()) {
            applyKnob(getModel(binding.option), binding.parameter, binding.resId);
        }
    }

    @Override
    public void saveValue() {
        // Saving values through this callback is not supported
        throw new IllegalStateException("Unhandled saveValue call!");
    }

    /**
     * The value string is ignored; the number is read again from the knob's progress bar through
     * the bound resource ID.
     */
    @Override
    public void commitValue(FxWidget viewToCommit, String value) {
        // retrieve binding
        KnobBinding binding = knobs.get(viewToCommit.getName());
        if (binding == null) {
            throw new IllegalStateException(
                    String.format("Could not found knob for widget name %s",
                            viewToCommit.getName()));
        }
        // get corresponding model
        AdsrModel model = optionModels.get(binding.option);
        applyKnob(model, binding.parameter, binding.resId);
        // only redraw if the affected model is also displayed
        if (currentOption == binding.option) {
            // The screen reads model values at draw time, so invalidating is enough to show the
            // change.
            screen.invalidate();
        }
    }
}
