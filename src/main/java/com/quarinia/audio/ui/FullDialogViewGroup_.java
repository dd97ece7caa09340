/*
 * Builds the full-screen dialog form of BottomSheetMenu from view_group_full_dialog. Each
 * constructor registers this instance on its own notifier. The first onFinishInflate inflates the
 * layout into this view and fires that notifier. onViewChanged then binds the close button, the
 * title and the two containers into inherited fields, wires the close button to dismiss and calls
 * setupSheetClick. All of this finishes before the superclass's onFinishInflate runs.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FullDialogViewGroup_
    extends BottomSheetMenu
    implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so that a repeated call neither inflates the layout again nor rebinds
     * the views.
     */
    private boolean initialized = false;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    public FullDialogViewGroup_(Context context) {
        super(context);
        registerViewNotifier();
    }

    public FullDialogViewGroup_(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerViewNotifier();
    }

    public FullDialogViewGroup_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerViewNotifier();
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            inflate(getContext(), R.layout.view_group_full_dialog, this);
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
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        closeButton = (ImageView) hasViews.internalFindViewById(R.id.close_dialog_button);
        titleView = (TextView) hasViews.internalFindViewById(R.id.full_dialog_title);
        itemContainer = (ViewGroup) hasViews.internalFindViewById(R.id.full_dialog_menu_list);
        customContainer = (ViewGroup) hasViews.internalFindViewById(R.id.custom_content_layout);

        // Close button click event
        if (closeButton != null) {
            // A layout without close_dialog_button leaves closeButton null, and no listener is
            // attached.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap closes the dialog through the inherited dismiss.
                    dismiss();
                }
            });
        }

        // Called after closeButton is assigned so it sees the bound view.
        setupSheetClick();
    }
}
