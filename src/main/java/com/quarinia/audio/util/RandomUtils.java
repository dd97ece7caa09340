package com.quarinia.audio.util;

import java.util.Random;

/**
 * Random numbers for the app's visual choices.
 */
public final class RandomUtils {

    private static final Random RANDOM = new Random();

    private RandomUtils() {
    }

    /**
     * Returns a random number from min to max, both inclusive.
     */
    public static int randomInt(int min, int max) {
        // max must not be below min. nextInt rejects a bound of 0 or less, so randomInt(5, 4)
        // throws IllegalArgumentException.
        return min + RANDOM.nextInt(max - min + 1);
    }
}
