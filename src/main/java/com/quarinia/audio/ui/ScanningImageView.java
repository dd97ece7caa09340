/*
 * Image view that always shows the scanning icon and spins it: every constructor sets the icon and
 * loads the rotation animation with endless repeats, and each attach to a window starts it.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quarinia.audio.R;

/**
 * Scanning image view
 */
public class ScanningImageView extends AppCompatImageView {

    private Animation rotationAnimation;

    public ScanningImageView(Context context) {
        super(context);
        setUpScanningIcon();
    }

    public ScanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScanningIcon();
    }

    public ScanningImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUpScanningIcon();
    }

    private void setUpScanningIcon() {
        setScaleType(ScaleType.FIT_XY);
        setImageResource(R.drawable.ic_scanning);
        rotationAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.infinite_rotation_anim);
        // Forces endless repetition whatever repeat count the animation resource declares.
        rotationAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starting here rather than in the constructor means the spin restarts each time the view
        // is attached again after a detach.
        startAnimation(rotationAnimation);
    }
}
