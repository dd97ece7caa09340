/*
 * Concrete pairing view that inflates its own layout and fills the base class's child fields
 * through the AndroidAnnotations view-change notifier. The constructor registers this view with a
 * private notifier. The first onFinishInflate then inflates the layout into this view and fires
 * that notifier, which calls onViewChanged to look up every child and attach the help listener.
 * The create factory triggers this step itself, because a view built in code gets no
 * onFinishInflate from a layout inflater. applyState is handed to the UI thread, so state changes
 * can be requested from any thread.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Pair device view implementation
 */
public final class PairDeviceView extends PairDeviceBaseView implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Guards against inflating the layout twice when onFinishInflate is called both by create and
     * again later.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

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
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_group_pair_device, this);
            viewInjector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void setUpBinder() {
        // registerOnViewChangedListener registers with whatever notifier is current. Swapping in
        // viewInjector makes the registration land on this view's own notifier, and restoring the
        // previous one leaves the shared state as it was.
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; asking for the wrong view type fails with a ClassCastException at the
        // caller.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        this.titleView = (TextView) finder.internalFindViewById(R.id.text_pair_title);
        this.stepNumber1View = (TextView) finder.internalFindViewById(R.id.text_step_no_1);
        this.stepNumber2View = (TextView) finder.internalFindViewById(R.id.text_step_no_2);
        this.stepNumber3View = (TextView) finder.internalFindViewById(R.id.text_step_no_3);
        this.step1View = (TextView) finder.internalFindViewById(R.id.text_step_1);
        this.step2View = (TextView) finder.internalFindViewById(R.id.text_step_2);
        this.step3View = (TextView) finder.internalFindViewById(R.id.text_step_3);
        this.step2_1View = (TextView) finder.internalFindViewById(R.id.text_step2_1);
        this.step2_2TitleView = (TextView) finder.internalFindViewById(R.id.text_step2_2_title);
        this.step2_2View = (TextView) finder.internalFindViewById(R.id.text_step2_2);
        this.helpButton = finder.internalFindViewById(R.id.button_help);
        this.noDeviceLayout = (LinearLayout) finder.internalFindViewById(R.id.layout_no_device_found);
        this.howToPairLayout = (LinearLayout) finder.internalFindViewById(R.id.layout_how_to_pair);
        // Runs only after helpButton has been assigned above, so a listener set before inflation
        // is attached now.
        bindHelpButton();
    }

    @Override
    public void applyState(final int titleMessageId, final int howToPairVisibility,
                           final int noDeviceFoundVisibility) {
        // Hands the call to the UI thread with zero delay and an empty task id.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Qualified super reaches the base implementation; a plain applyState call would
                // re-enter this override and post again without end.
                PairDeviceView.super.applyState(titleMessageId, howToPairVisibility, noDeviceFoundVisibility);
            }
        }, 0);
    }
}
