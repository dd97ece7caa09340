/*
 * Holds default frequency, Q and gain values for five equalizer bands, which EqSettings copies by
 * index. It also holds package-level address prefixes, an address range and two UUIDs.
 */
package com.a.equalizer;

import java.util.UUID;

public class EqConstants {
    /**
     * EqSettings checks only this array's length before it indexes all three arrays, so the Q and
     * gain arrays must be at least as long.
     */
    public static final int[] BAND_FREQUENCIES = new int[]{500, 1000, 2000, 5000, 10000};
    public static final float[] BAND_Q_FACTORS = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    public static final int[] BAND_GAINS = new int[5]; // 默认增益为0dB



    static final String[] ADDRESS_PREFIXES = {
            "D4:4C:28",
            "D4:9C:28"
    };

    static final String[] ADDRESS_PREFIX_9C = {"D4:9C:28"};
    static final String[] EXCLUDED_RANGE_STARTS = new String[]{"D4:9C:28:10:00:01"};
    static final String[] EXCLUDED_RANGE_ENDS = new String[]{"D4:9C:28:1F:42:40"};

    static final UUID primaryUuid = UUID.fromString("00e2f93e-3066-4e44-a1fc-83389d174d07");
    static final UUID secondaryUuid = UUID.fromString("15792C71-2B8B-4D17-9581-3D732BB32CCE");

}
