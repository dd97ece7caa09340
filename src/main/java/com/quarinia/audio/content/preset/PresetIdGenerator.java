package com.quarinia.audio.content.preset;

import com.quarinia.audio.util.Logger;

import java.security.SecureRandom;

/**
 * Holds a SecureRandom and can log which algorithm and provider back it.
 */
public class PresetIdGenerator {
    private SecureRandom random = new SecureRandom();

    void logProviders() {
        Logger.d("PresetIdGenerator", "SecureRandom Algorithm: " + random.getAlgorithm());
        Logger.d("PresetIdGenerator", "SecureRandom Provider: " + random.getProvider());
    }
}
