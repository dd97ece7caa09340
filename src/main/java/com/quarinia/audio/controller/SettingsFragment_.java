/*
 * Extends the settings fragment with a mediator lookup, layout inflation and view binding tied to
 * the fragment view lifecycle. onCreate registers the fragment on its own notifier and obtains the
 * device connection mediator. onCreateView inflates the settings layout unless the base class
 * supplies a view. onViewCreated then fires onViewChanged, which binds ten view fields, attaches a
 * click handler that opens the rename dialog and calls setupListeners. onDestroyView clears those
 * fields again, so each new view gets fresh references.
 */
package com.quarinia.audio.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.audio.controller.event.DeviceConnectionMediator;
import com.kyleduo.switchbutton.SwitchButton;
import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of SettingsFragment. The onCreate and onDestroyView overrides pair setup with view
 * teardown and rebinding, as shown by their bodies.
 */
public final class SettingsFragment_
    extends SettingsFragment
    implements HasViews,
               OnViewChangedListener
{
    
    /**
     * Root view from onCreateView, used for every lookup; it is null before the view exists and
     * after onDestroyView.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap attaches this fragment as listener during injection and super.onCreate; the
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the base class is kept. Only when the base returns null is
        // fragment_settings inflated, with attachToRoot false so that container only supplies
        // layout parameters.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared after super.onDestroyView() so the fragment holds no stale views between
        // view creations.
        contentView_ = null;
        deviceContainer = null;
        deviceNameText = null;
        connectedContainer = null;
        statusIcon = null;
        disconnectedText = null;
        deviceNameSummary = null;
        notificationSwitch = null;
        statusText = null;
        optimizationContainer = null;
        optimizationSwitch = null;
    }

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The mediator is obtained with the context from getActivity().
        connectionMonitor = DeviceConnectionMediator.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound only after super.onViewCreated, once contentView_ exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // When no view is held the lookup yields null, so onViewChanged assigns null fields
        // instead of throwing.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        deviceContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.header_device_layout));
        deviceNameText = ((TextView) hasViews.internalFindViewById(R.id.rename_headphones_name_label));
        connectedContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.rename_headphones_layout));
        statusIcon = ((ImageView) hasViews.internalFindViewById(R.id.headphones_icon_image));
        disconnectedText = ((TextView) hasViews.internalFindViewById(R.id.headphones_not_connected));
        deviceNameSummary = ((TextView) hasViews.internalFindViewById(R.id.headphones_name_text));
        notificationSwitch = ((SwitchButton) hasViews.internalFindViewById(R.id.battery_notifications_switch));
        statusText = ((TextView) hasViews.internalFindViewById(R.id.headphones_status_text));
        optimizationContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.optimize_layout));
        optimizationSwitch = ((SwitchButton) hasViews.internalFindViewById(R.id.optimize_switch));
        // The click handler is attached only when the rename row exists; without it no handler is
        // set and nothing fails.
        if (connectedContainer!= null) {
            connectedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showRenameDialog();
                }
            });
        }
        // setupListeners runs last, after every field and the click handler are in place.
        setupListeners();
    }

}
