package com.quarinia.audio.rest.model;

/**
 * One band of an equalizer preset as Gson reads it: frequency in Hz, gain in dB and Q.
 */
public class EqualizerBand {

    /**
     * Boxed, so a field missing from the JSON stays null. Check for null before unboxing.
     */
    Float frequency;
    Float gain;
    Float q;

    public Float getFrequency() {
        return frequency;
    }

    public Float getGain() {
        return gain;
    }

    public Float getQ() {
        return q;
    }

    @Override
    public String toString() {
        return "{\"frequency\":" + frequency + ", \"gain\":" + gain + ", \"q\":" + q + '}';
    }
}
