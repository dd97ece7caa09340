package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.logitech.ue.uecustom.R;

import org.a.a.b.c;

/**
 * Scanning view implementation
 */
public final class ScanningView extends ScanningBaseLayout implements org.a.a.b.a_2, org.a.a.b.b_2 {

    private boolean inflated = false;
    private final c viewInjector = new c();

    /**
     * Create a new instance of the view
     *
     * @param context for the view
     */
    public ScanningView(Context context) {
        super(context);
        bindViews();
    }

    public static ScanningBaseLayout create(Context context) {
        ScanningView view = new ScanningView(context);
        // Code-created views need onFinishInflate called manually to inflate and bind the layout.
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        // Prevents a second inflation when the framework also calls onFinishInflate.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_group_scanning, this);
            viewInjector.a((org.a.a.b.a_2) this);
        }
        super.onFinishInflate();
    }

    private void bindViews() {
        // Swaps in this view's injector only while registering, then restores the previous one.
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
        this.titleView = (TextView) finder.c(R.id.text_scanning_title);
    }
}
