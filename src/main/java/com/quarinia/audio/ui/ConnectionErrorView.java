/*
 * Builds a DeviceStatusView for connection errors from its own layout and fills the inherited
 * icon, title and message fields through an OnViewChangedNotifier. The constructor registers the
 * view as listener, onFinishInflate inflates the layout and fires the notifier, and onViewChanged
 * looks up the three views.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.view.View;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConnectionErrorView extends DeviceStatusView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public ConnectionErrorView(Context context) {
        super(context);
        bindViews();
    }

    public static DeviceStatusView create(Context context) {
        ConnectionErrorView view = new ConnectionErrorView(context);
        // The view is built in code rather than from XML, so onFinishInflate is called here to
        // inflate and bind the views.
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps the layout from being inflated twice if onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_group_connection_error, this);
            viewBinder.notifyViewChanged(this);
        }

        super.onFinishInflate();
    }

    private void bindViews() {
        // Swaps this view's notifier in as the current one just long enough to register the
        // listener, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    // FindViewById

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    // View Bindings

    @Override
    public void onViewChanged(HasViews finder) {
        icon = finder.internalFindViewById(R.id.image_error);
        titleView = finder.internalFindViewById(R.id.text_title);
        messageView = finder.internalFindViewById(R.id.text_message);
    }
}
