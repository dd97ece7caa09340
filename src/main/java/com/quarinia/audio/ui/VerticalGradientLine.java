/*
 * A BoundedDrawable fixed to the vertical gradient line drawable.
 */
package com.quarinia.audio.ui;

import android.content.Context;

import com.quarinia.audio.R;

public class VerticalGradientLine extends BoundedDrawable {

    public VerticalGradientLine(Context context) {
        super(context, R.drawable.vertical_gradient_line);
    }
}
