/*
 * Holds one equalizer configuration: profile and selection numbers, reverb, pre-amp gain, four
 * status flags, and per-band frequency, Q and gain arrays sized by the band count. Each typed
 * setter checks its range and logs a rejected value instead of throwing, keeping the old value.
 * The hex setters other than setStatusHex parse a hex field, turn signed fields negative where
 * needed, and delegate to the typed setter. EqConverter fills an instance through the hex setters,
 * and AtCommands reads it back through the getters to build a command.
 */
package com.a.equalizer;

import com.quarinia.audio.util.Logger;

public class EqSettings {
    /**
     * Fixes the length of the three per-band arrays. The getters index those arrays directly, so a
     * band outside 0 to bandCount-1 throws ArrayIndexOutOfBoundsException.
     */
    private byte bandCount;
    private byte reverb; // fixed to 0
    private byte preAmpGain; // fixed to 0
    private byte profileNo;
    private byte selectionNo;
    /**
     * These flags hold bits 8, 4, 2 and 1 of the status byte. setStatusHex sets them, and
     * AtCommands ORs them back into the status byte it sends.
     */
    private boolean bit8Flag;
    private boolean bit4Flag;
    private boolean bit2Flag;
    private boolean bit1Flag;
    private int[] frequencies; // in Hz
    /**
     * Q is stored as a float but travels in hex as a count of 1/16 steps.
     */
    private float[] qFactors;
    private int[] gains; // in dB

    /**
     * bandCount is not checked, so a negative value makes the array creation throw
     * NegativeArraySizeException.
     */
    public EqSettings(byte bandCount)
    {
        this.bandCount = bandCount;
        this.frequencies = new int[bandCount];
        this.qFactors = new float[bandCount];
        this.gains = new int[bandCount];
        // Bands beyond the five defaults keep zero frequency, Q and gain.
        for (int i = 0; i < bandCount; ++i) {
            if (i < EqConstants.BAND_FREQUENCIES.length) {
                this.frequencies[i] = EqConstants.BAND_FREQUENCIES[i];
                this.qFactors[i] = EqConstants.BAND_Q_FACTORS[i];
                this.gains[i] = EqConstants.BAND_GAINS[i];
            }
        }

        this.reverb = 0;
        this.preAmpGain = 0;
        this.profileNo = 0;
        this.selectionNo = 0;
        this.bit8Flag = false;
        this.bit4Flag = false;
        this.bit2Flag = false;
        this.bit1Flag = false;
    }

    /**
     * Allocates new arrays and copies element by element, so later edits to the copy don't change
     * the source.
     */
    public EqSettings(EqSettings source) {
        this.bandCount = source.bandCount;
        this.reverb = source.reverb;
        this.preAmpGain = source.preAmpGain;
        this.profileNo = source.profileNo;
        this.selectionNo = source.selectionNo;
        this.bit8Flag = source.bit8Flag;
        this.bit4Flag = source.bit4Flag;
        this.bit2Flag = source.bit2Flag;
        this.bit1Flag = source.bit1Flag;

        this.frequencies = new int[bandCount];
        this.qFactors = new float[bandCount];
        this.gains = new int[bandCount];
        for (int i = 0; i < this.bandCount; i++) {
            this.frequencies[i] = source.frequencies[i];
            this.qFactors[i] = source.qFactors[i];
            this.gains[i] = source.gains[i];
        }
    }

    public byte getBandCount() {
        return bandCount;
    }

    public byte getReverb() {
        return reverb;
    }

    public byte getPreAmpGain() {
        return preAmpGain;
    }

    public byte getProfileNo() {
        return profileNo;
    }

    public byte getSelectionNo() {
        return selectionNo;
    }

    public boolean getBit8Flag() {
        return this.bit8Flag;
    }

    public boolean getBit4Flag() {
        return this.bit4Flag;
    }

    public boolean getBit2Flag() {
        return this.bit2Flag;
    }

    public boolean getBit1Flag() {
        return this.bit1Flag;
    }

    public int getFrequency(byte bandNo) {
        return this.frequencies[bandNo];
    }

    public float getQ(byte bandNo) {
        return this.qFactors[bandNo];
    }

    public int getGain(byte bandNo) {
        return this.gains[bandNo];
    }

    // 设置方法
    public void setReverb(byte val) {
        // Only 0 passes this check, so a nonzero reverb such as hex "05" is logged and dropped.
        if (val < 0 || val > 0) {
            Logger.error("EQ", "Invalid reverb: " + val);
        } else {
            reverb = val;
        }
    }

    public void setReverbHex(String hex) {
        byte reverbVal=0;
        try
        {
            reverbVal = (byte) Integer.parseInt(hex, 16);
        }
        catch (Exception exception)
        {
            Logger.error("EQ", "setGain: hexReverb=" + hex + ", exception=" + exception.getMessage());
            return;
        }


        setReverb(reverbVal);
    }

    public void setPreAmpGain(byte val) {
        if (val < 0 || val > 0) {
            Logger.error("EQ", "Invalid preAmpGain: " + val);
        } else {
            preAmpGain = val;
        }
    }

    public void setPreAmpGainHex(String hex) {
        byte preAmpGain=0;
        try
        {
            // The byte cast already makes hex 80 to FF negative, so "FF" gives -1, which
            // setPreAmpGain then rejects.
            preAmpGain = (byte) Integer.parseInt(hex, 16);
            if(preAmpGain>=128)
            {
                preAmpGain-=256;
            }

        }
        catch (Exception exception)
        {
            Logger.error("EQ", "setGain: hexPreAmpGain=" + hex + ", exception=" + exception.getMessage());
            return;
        }
        setPreAmpGain(preAmpGain);
    }

    public void setProfileAndSelection(byte profile, byte selection) {
        // Both parts must lie in 0 to 63; if either fails, neither is stored.
        if (profile < 0 || profile > 63) {
            Logger.error("EQ", "Invalid profileNo: " + profile);
        } else if (selection < 0 || selection > 63) {
            Logger.error("EQ", "Invalid selectionNo: " + selection);
        } else {
            this.profileNo = profile;
            this.selectionNo = selection;
        }
    }

    public void setProfileSelectionHex(String hex) {
        byte profileSelection = 0;
        try {
            profileSelection = (byte) Integer.parseInt(hex, 16);
        } catch (Exception exception) {
            Logger.error("EQ", "setGain: hexPresetNo=" + hex + ", exception=" + exception.getMessage());
            return;
        }
        // The high hex digit is the profile and the low digit is the selection: "23" gives profile
        // 2 and selection 3. Each comes out between 0 and 15.
        byte profileNo = (byte) ((profileSelection & 0xF0) >> 4);
        byte selectionNo = (byte) (profileSelection & 0xF);
        setProfileAndSelection(profileNo, selectionNo);
    }


    public void setBit2Flag(boolean bit2Flag) {
        this.bit2Flag=bit2Flag;
    }



    public void setBit1Flag(boolean bit1Flag) {
        this.bit1Flag=bit1Flag;
    }


    public void setStatusHex(String statusHex) {
        try {
            // Only the low four bits are kept. The high digit, which EqConverter reads as twice
            // the band count, is not stored, and on a parse failure the flags keep their old
            // values.
            byte status = (byte) Integer.parseInt(statusHex, 16);
            // 位标志位解析
            this.bit8Flag = (status & 8) == 8;
            this.bit4Flag = (status & 4) == 4;
            this.bit2Flag = (status & 2) == 2;
            this.bit1Flag = (status & 1) == 1;
        } catch (Exception e) {
            Logger.error("EQ", "setStatus: status=" + statusHex + ", exception=" + e.getMessage());
        }
    }

    public void setFrequency(byte bandNo, int frequency) {
        // Accepts band indexes 0 to 4 whatever bandCount is, and frequencies from 20 to 20000 Hz.
        if (bandNo < 0 || bandNo > 4) {
            Logger.error("EQ", "Invalid band No.: " + bandNo);
        } else if (frequency < 20 || frequency > 20_000) {
            Logger.error("EQ", "Invalid frequency: " + frequency + ", band No.: " + bandNo);
        } else {
            this.frequencies[bandNo] = frequency;
        }
    }

    public void setFrequencyHex(byte bandNo, String frequencyHex) {
        int frequencyVal = 0;
        try
        {
            // Four hex digits can give up to 65535, but setFrequency then rejects anything above
            // 20000; "01F4" = 500 Hz is accepted.
            frequencyVal = Integer.parseInt(frequencyHex, 16);
        }
        catch (Exception exception)
        {
            Logger.error("EQ", "setFrq: hexFrq=" + frequencyHex + ", bandNo=" + bandNo + ", exception=" + exception.getMessage());
            return;
        }
        this.setFrequency(bandNo, frequencyVal);
    }


    public void setQ(byte bandNo, float q) {
        if (bandNo < 0 || bandNo > 4) {
            Logger.error("EQ", "Invalid band No.: " + bandNo);
        } else if (q < 0.25F || q > 8.0F) {
            Logger.error("EQ", "Invalid Q: " + q + ", band No.: " + bandNo);
        } else {
            this.qFactors[bandNo] = q;
        }
    }

    public void setQHex(byte bandNo, String qHex) {
        float qVal=0;
        try
        {
            Logger.debug("EQ", "setQ - bandNo: " + bandNo + ", hexQ: " + qHex);
            // The hex value counts 1/16 steps, so "10" = 16 gives Q 1.0. The 0.25 to 8.0 limit
            // allows steps 4 to 128 (hex 04 to 80).
            qVal = Integer.parseInt(qHex, 16) * 6.25E-2F;

        }
        catch (Exception exception)
        {
            Logger.error("EQ", "setFrq: hexQ=" + qHex + ", bandNo=" + bandNo + ", exception=" + exception.getMessage());
            return;
        }
        this.setQ(bandNo, qVal);
    }

    public void setGain(byte bandNo, int gain) {
        if (bandNo < 0 || bandNo > 4) {
            Logger.error("EQ", "Invalid band No.: " + bandNo);
        } else if (gain < -12 || gain > 12) {
            Logger.error("EQ", "Invalid gain: " + gain + ", band No.: " + bandNo);
        } else {
            this.gains[bandNo] = gain;
        }
    }

    public void setGainHex(byte bandNo, String gainHex) {
        int gainVal=0;
        try
        {
            gainVal = Integer.parseInt(gainHex, 16);
            // The two-digit gain is two's complement: "F4" = 244 becomes -12, while "0C" stays 12,
            // which are both limits of setGain.
            if(gainVal>=128)
            {
                gainVal-=256;
            }
        }
        catch (Exception exception)
        {
            Logger.error("EQ", "setGain: hexGain=" + gainHex + ", bandNo=" + bandNo + ", exception=" + exception.getMessage());
            return;
        }
        setGain(bandNo, gainVal);
    }

    /**
     * Stores all three values of one band only when every check passes; the separate setters each
     * store their value on their own.
     */
    public void setBand(byte bandNo, int freq, float q, int gain) {
        if (bandNo < 0 || bandNo > 4) {
            Logger.error("EQ", "Invalid band No.: " + bandNo);
        } else if (freq < 20 || freq > 20_000) {
            Logger.error("EQ", "Invalid frequency: " + freq);
        } else if (q < 0.25F || q > 8.0F) {
            Logger.error("EQ", "Invalid Q: " + q);
        } else if (gain < -12 || gain > 12) {
            Logger.error("EQ", "Invalid gain: " + gain);
        } else {
            this.frequencies[bandNo] = freq;
            this.qFactors[bandNo] = q;
            this.gains[bandNo] = gain;
        }
    }
}
