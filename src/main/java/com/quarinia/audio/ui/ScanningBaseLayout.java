package com.quarinia.audio.ui;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScanningBaseLayout extends RelativeLayout {

    /**
     * Assigned by the subclass after its layout is inflated; null until then.
     */
    TextView titleView;

    /**
     * Create a new instance of the view
     *
     * @param context for the view
     */
    public ScanningBaseLayout(Context context) {
        super(context);
    }
}
