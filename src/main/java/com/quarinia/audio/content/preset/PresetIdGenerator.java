/*
 * Holds a SecureRandom created per instance; logProviders only reports, at debug level, which
 * algorithm and provider that generator resolved to.
 */
package com.quarinia.audio.content.preset;

import com.quarinia.audio.util.Logger;

import java.security.SecureRandom;

public class PresetIdGenerator {
    private SecureRandom random = new SecureRandom();

    void logProviders() {
        Logger.debug("PresetIdGenerator", "SecureRandom Algorithm: " + random.getAlgorithm());
        Logger.debug("PresetIdGenerator", "SecureRandom Provider: " + random.getProvider());
    }
}
