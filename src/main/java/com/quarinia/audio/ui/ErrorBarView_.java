/*
 * Inflates view_group_error_bar into the error bar and binds its message TextView to the inherited
 * messageView field. Each constructor registers this view with a private notifier. The first
 * onFinishInflate inflates the layout and fires that notifier, which runs onViewChanged before the
 * superclass's onFinishInflate.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ErrorBarView_ extends ErrorBarView
    implements HasViews, OnViewChangedListener {

    private boolean initialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public ErrorBarView_(Context context) {
        super(context);
        registerViewNotifier();
    }

    public ErrorBarView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerViewNotifier();
    }

    public ErrorBarView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerViewNotifier();
    }

    @Override
    public void onFinishInflate() {
        // Android calls onFinishInflate after inflating this view from XML, so an instance made
        // with new has no layout and no bound message view until this method runs.
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_group_error_bar, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void registerViewNotifier() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails with a ClassCastException where
        // the caller casts or uses the result, not here.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Stays null if the inflated layout has no view with this id.
        messageView = (TextView) hasViews.internalFindViewById(R.id.error_message_text);
    }
}
