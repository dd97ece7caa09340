/*
 * Decodes a hex equalizer string into an EqSettings. The string has an 8-character header
 * (profile/selection, reverb, pre-amp gain, status) and then 8 characters per band, and each slice
 * goes to the matching hex setter. encodeQ and roundQ turn a Q factor back into the count of 1/16
 * steps that setQHex reads.
 */
package com.a.equalizer;

import com.quarinia.audio.util.Logger;

public class EqConverter {
    public static EqSettings parseEqString(String eqString)
    {

        EqSettings eq = new EqSettings((byte) 5);
        Logger.debug("EQConverter", "convertStringToEQ - eqString: " + eqString);


        try
        {
            String presetNoHex = eqString.substring(0, 2);
            eq.setProfileSelectionHex(presetNoHex);

            String reverbHex = eqString.substring(2, 4);
            eq.setReverbHex(reverbHex);

            String preAmpGainHex = eqString.substring(4, 6);
            eq.setPreAmpGainHex(preAmpGainHex);

            String statusHex = eqString.substring(6, 8);
            eq.setStatusHex(statusHex);

            int offset = 8;
            byte bandNo = 0;
            // The band count is the status byte's high hex digit halved. Status "B0" gives 0xB >>
            // 1 = 5, so the string needs 8 + 5 × 8 = 48 characters.
            int bandCount = Integer.parseInt(eqString.substring(6, 7), 16) >> 1;
            int i = offset;
            for (; bandNo < bandCount; i += 8, bandNo = (byte) (bandNo + 1))
            {
                String frequencyHex = eqString.substring(i, i + 4);
                eq.setFrequencyHex(bandNo, frequencyHex);

                String qHex = eqString.substring(i + 4, i + 6);
                eq.setQHex(bandNo, qHex);

                String gainHex = eqString.substring(i + 6, i + 8);
                eq.setGainHex(bandNo, gainHex);

            }

            return eq;
        }
        catch (Exception exception)
        {
            // A null string, or one shorter than its header and band count require, ends here with
            // null. Bad hex within a field is logged and skipped by the setter instead.
            Logger.error("EQConverter",
                "sendEQ, invalid eqString: " + eqString + ", exception: " + exception.getMessage());
            return null;
        }
    }




    public static int encodeQ(float q)
    {
        // Adding half a step before truncating rounds to the nearest step: q 1.0 gives 1.03125 /
        // 0.0625 = 16.5, which truncates to 16.
        return (int)((q + 0.03125) / 0.0625);
    }


    public static int roundQ(float q)
    {
        // Rounds to the nearest 1/16 step and returns the step count, as encodeQ does.
        return (int)((q + 0.03125) / 0.0625);
    }
}
