package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.logitech.ue.uecustom.R;

import org.a.a.b.c;

/**
 * Pair device view implementation
 */
public final class PairDeviceView extends PairDeviceBaseView implements org.a.a.b.a_2, org.a.a.b.b_2 {

    private boolean inflated = false;
    private final c viewInjector = new c();

    /**
     * Create a new instance of the view
     *
     * @param context for the view
     */
    public PairDeviceView(Context context) {
        super(context);
        setUpBinder();
    }

    public static PairDeviceBaseView create(Context context) {
        PairDeviceView view = new PairDeviceView(context);
        // Views built in code never get onFinishInflate from an XML inflater, so it is called here
        // to inflate the layout and bind child views.
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice, since create calls this and the framework may
        // call it too.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_group_pair_device, this);
            viewInjector.a((org.a.a.b.a_2) this);
        }
        super.onFinishInflate();
    }

    private void setUpBinder() {
        // Registers this view with its own injector temporarily and then restores the previous
        // one, so nested view construction is not disturbed.
        c previousViewBinder = c.a(viewInjector);
        c.a((org.a.a.b.b_2) this);
        c.a(previousViewBinder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T c(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void a(org.a.a.b.a_2 finder) {
        // Each ID must exist in view_group_pair_device or the cast field stays null.
        this.titleView = (TextView) finder.c(R.id.text_pair_title);
        this.stepNumber1View = (TextView) finder.c(R.id.text_step_no_1);
        this.stepNumber2View = (TextView) finder.c(R.id.text_step_no_2);
        this.stepNumber3View = (TextView) finder.c(R.id.text_step_no_3);
        this.step1View = (TextView) finder.c(R.id.text_step_1);
        this.step2View = (TextView) finder.c(R.id.text_step_2);
        this.step3View = (TextView) finder.c(R.id.text_step_3);
        this.step2_1View = (TextView) finder.c(R.id.text_step2_1);
        this.step2_2TitleView = (TextView) finder.c(R.id.text_step2_2_title);
        this.step2_2View = (TextView) finder.c(R.id.text_step2_2);
        this.helpButton = finder.c(R.id.button_help);
        this.noDeviceLayout = (LinearLayout) finder.c(R.id.layout_no_device_found);
        this.howToPairLayout = (LinearLayout) finder.c(R.id.layout_how_to_pair);
        bindHelpButton();
    }

    @Override
    public void applyState(final int titleMessageId, final int howToPairVisibility,
                           final int noDeviceFoundVisibility) {
        // The state change is posted instead of applied immediately, so callers see it only after
        // the posted Runnable runs.
        org.a.a.b_2.a("", new Runnable() {

            @Override
            public void run() {
                PairDeviceView.super.applyState(titleMessageId, howToPairVisibility, noDeviceFoundVisibility);
            }
        }, 0);
    }
}
