/*
 * Base layout for the pairing screen that switches between a how-to-pair section and a
 * no-device-found section, and sets a title to match. Its child view fields are package-private
 * and start as null; a subclass must assign them and call bindHelpButton before showNoDevice,
 * showPairing or applyState is used. The help listener can be set before or after binding, because
 * it is stored and applied whenever the button exists.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.audio.R;

/**
 * Base pair device view
 */
public class PairDeviceBaseView extends LinearLayout {

    TextView titleView;
    TextView stepNumber1View;
    TextView stepNumber2View;
    TextView stepNumber3View;
    TextView step1View;
    TextView step2View;
    TextView step3View;
    TextView step2_1View;
    TextView step2_2TitleView;
    TextView step2_2View;
    View helpButton;
    LinearLayout noDeviceLayout;
    LinearLayout howToPairLayout;

    private View.OnClickListener helpClickListener;

    /**
     * Create a new instance of the view
     *
     * @param context for the view
     */
    public PairDeviceBaseView(Context context) {
        super(context);
    }

    /**
     * Applies whatever listener is stored, which may still be null; a null listener leaves the
     * button with no click handler.
     */
    void bindHelpButton() {
        helpButton.setOnClickListener(helpClickListener);
    }

    public void setOnClickHelpButtonListener(View.OnClickListener onClickHelpButtonListener) {
        helpClickListener = onClickHelpButtonListener;
        if (helpButton != null) {
            helpButton.setOnClickListener(helpClickListener);
        }
    }

    public void showNoDevice() {
        applyState(R.string.no_device_title, GONE, VISIBLE);
    }

    public void showPairing() {
        applyState(R.string.pair_title, VISIBLE, GONE);
    }

    /**
     * The two visibility arguments are View constants; showNoDevice and showPairing always pass
     * opposite values, so exactly one section is visible.
     */
    public void applyState(int titleMessageId, int howToPairVisibility, int noDeviceFoundVisibility) {
        titleView.setText(titleMessageId);
        howToPairLayout.setVisibility(howToPairVisibility);
        noDeviceLayout.setVisibility(noDeviceFoundVisibility);
    }
}
