/*
 * Resets a drawable's state set to the empty array, and ignores a null drawable.
 */
package com.quarinia.audio.util;

import android.graphics.drawable.Drawable;

public class DrawableStateHelper {

    private static final int[] EMPTY_STATE = {};
    public static void resetState(Drawable drawable) {
        if(drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }

}
