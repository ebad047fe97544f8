/*
 * Holds one named envelope's attack, decay, sustain and release values as doubles, logging each
 * set. AdsrPanel fills them with knob fractions, which are progress over max, and AdsrScreen reads
 * them when it sizes and draws the curve segments. Values are stored exactly as given.
 */
package com.samsung.audiosuite.synthesizer.view;

import android.util.Log;

public class AdsrModel {
    private static final String TAG = AdsrModel.class.getSimpleName();

    private final String name;
    /**
     * All four start at 0.0 until a setter runs, so a fresh model draws zero-width attack, decay
     * and release segments.
     */
    private double attack;
    private double decay;
    private double sustain;
    private double release;

    public AdsrModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAttack(double attack) {
        Log.d(TAG, "setAttackPercentage(" + attack + ")");
        this.attack = attack;
    }

    public double getAttack() {
        return attack;
    }

    public void setDecay(double decay) {
        Log.d(TAG, "setDecayPercentage(" + decay + ")");
        this.decay = decay;
    }

    public double getDecay() {
        return decay;
    }

    public void setSustain(double sustain) {
        Log.d(TAG, "setSustainPercentage(" + sustain + ")");
        this.sustain = sustain;
    }

    public double getSustain() {
        return sustain;
    }

    public void setRelease(double release) {
        Log.d(TAG, "setReleasePercentage(" + release + ")");
        this.release = release;
    }

    public double getRelease() {
        return release;
    }
}
