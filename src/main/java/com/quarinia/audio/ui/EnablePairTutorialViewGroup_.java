/*
 * Supplies the layout for the enable-pair tutorial view and wires its close button. Each
 * constructor registers this view with its own notifier. The first onFinishInflate inflates
 * view_group_enable_pair_tutorial into this view and fires that notifier, whose onViewChanged
 * callback stores the layout root and the close button in the DismissibleView fields and then
 * calls bindDismissButton, all before the superclass's onFinishInflate runs.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EnablePairTutorialViewGroup_
    extends DismissibleView
    implements HasViews, OnViewChangedListener {

    private boolean initialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public EnablePairTutorialViewGroup_(Context context) {
        super(context);
        registerViewNotifier();
    }

    public EnablePairTutorialViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerViewNotifier();
    }

    public EnablePairTutorialViewGroup_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerViewNotifier();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_group_enable_pair_tutorial, this);
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void registerViewNotifier() {
        // replaceNotifier returns the notifier it displaced, and putting that one back after
        // registering keeps this listener confined to this view's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        content = (ViewGroup) hasViews.internalFindViewById(R.id.enable_pair_mode_layout);
        dismissButton = (Button) hasViews.internalFindViewById(R.id.button_close);
        // Called only after content and dismissButton are assigned; a layout without button_close
        // leaves dismissButton null at this point.
        bindDismissButton();
    }
}
