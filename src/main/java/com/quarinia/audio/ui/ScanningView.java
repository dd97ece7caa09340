/*
 * Scanning screen view that inflates its own layout and binds the base class's title field through
 * the AndroidAnnotations notifier, in the same pattern as PairDeviceView. The constructor
 * registers with a private notifier, the first onFinishInflate inflates the layout and fires that
 * notifier, and onViewChanged then looks up the title. Build it in code through create so that
 * inflation and binding are done before the view is returned.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Scanning view implementation
 */
public final class ScanningView extends ScanningBaseLayout implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Ensures the layout is inflated and bound only once, even if onFinishInflate runs again.
     */
    private boolean inflated = false;
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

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
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_group_scanning, this);
            viewInjector.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void bindViews() {
        // Temporarily makes viewInjector the current notifier so the registration attaches to it,
        // then restores the previous notifier.
        OnViewChangedNotifier previousViewBinder = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousViewBinder);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast; a mismatched target type fails with a ClassCastException at the caller.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        // Only the title is bound; it stays null until the layout has been inflated.
        this.titleView = (TextView) finder.internalFindViewById(R.id.text_scanning_title);
    }
}
