package com.a.equalizer.at;

public class HexFormatter {
    private static final String TAG = "c";


    // Returns the last hexCharCount digits of the value's upper-case hex form
    public static String toPaddedHex(int value, int hexCharCount)
    {
        // Nine digits are enough for any int in hex, so cutting to the right keeps the low digits,
        // e.g. -12 with 2 gives "F4".
        String hexStr = String.format("%09X", value);
        return hexStr.substring(hexStr.length()-hexCharCount,hexStr.length());
    }

}
