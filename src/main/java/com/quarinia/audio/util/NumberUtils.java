/*
 * Truncates a float toward zero at two decimals: 1.239 gives 1.23 and -1.239 gives -1.23.
 */
package com.quarinia.audio.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {
    public static float roundDown(float value) {
        return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.DOWN).floatValue();
    }
}
