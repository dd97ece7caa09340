package com.quarinia.audio.util;

/**
 * Builds the text that an edit would leave behind, for input filters that validate whole text.
 */
public final class TextSplicer {

    private TextSplicer() {
    }

    /**
     * Returns dest with its range [dstart, dend) replaced by source's range [start, end).
     */
    public static String splice(CharSequence source, int start, int end, String dest, int dstart, int dend) {
        // For example, dest "abcd" with [1, 3) replaced by "XY" gives "aXYd". An empty source
        // range deletes, and indices out of range throw.
        return dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend);
    }
}
