/*
 * A BoundedDrawable that also reads an integer resource into duration when it is built.
 */
package com.quarinia.audio.ui;

import android.content.Context;

public class IntegerResourceDrawable extends BoundedDrawable {

    private int duration;

    public IntegerResourceDrawable(Context context, int drawableResId, int durationResId) {
        super(context, drawableResId);
        duration = context.getResources().getInteger(durationResId);
    }
}
