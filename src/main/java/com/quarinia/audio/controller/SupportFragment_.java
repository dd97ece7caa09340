/*
 * Extends the support fragment with a mediator lookup, layout inflation and view binding tied to
 * the fragment view lifecycle. onCreate registers the fragment on its own notifier and gets the
 * device connection mediator. onCreateView falls back to inflating the support layout.
 * onViewCreated fires onViewChanged to bind thirteen view fields and call setupViews, and
 * onDestroyView clears them again. Because binding repeats on each onViewCreated, a recreated view
 * gets fresh references.
 */
package com.quarinia.audio.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.audio.controller.event.DeviceConnectionMediator;
import com.quarinia.audio.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SupportFragment_
    extends SupportFragment
    implements HasViews,
               OnViewChangedListener
{
    
    /**
     * Holds the view returned from onCreateView; every lookup in internalFindViewById reads from
     * it.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap makes registration attach to this fragment's notifier; the previous
        // one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // Registration happens in injectDependencies, so it must run while this fragment's
        // notifier is current, between the two replaceNotifier calls.
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the base class wins; fragment_support is inflated only when the
        // base returns null, and attachToRoot is false so container only supplies layout
        // parameters.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_support, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All view fields are nulled after super.onDestroyView() so no references survive the destroyed view.
        contentView_ = null;
        appNameText = null;
        buildText = null;
        firmwareText = null;
        sectionTitle = null;
        contactButton = null;
        sendLogsLabel = null;
        sendLogsButton = null;
        sendDbButton = null;
        contactLabel = null;
        privacyButton = null;
        privacyLabel = null;
        librariesButton = null;
        librariesLabel = null;
    }

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The mediator is looked up with the context from getActivity().
        connectionMonitor = DeviceConnectionMediator.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding waits until super.onViewCreated has finished with the created view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the view exists or after onDestroyView(), so the bound fields can be null.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the id names a view of the matching type in the inflated layout; a
        // mismatch throws ClassCastException here.
        appNameText = ((TextView) hasViews.internalFindViewById(R.id.text_app_name));
        buildText = ((TextView) hasViews.internalFindViewById(R.id.text_build_version));
        firmwareText = ((TextView) hasViews.internalFindViewById(R.id.text_firmware_version));
        sectionTitle = ((TextView) hasViews.internalFindViewById(R.id.text_category_support));
        contactButton = ((ViewGroup) hasViews.internalFindViewById(R.id.contact_support_button));
        sendLogsLabel = ((TextView) hasViews.internalFindViewById(R.id.contact_support_text));
        sendLogsButton = ((ViewGroup) hasViews.internalFindViewById(R.id.send_logs_button));
        sendDbButton = ((ViewGroup) hasViews.internalFindViewById(R.id.send_db_button));
        contactLabel = ((TextView) hasViews.internalFindViewById(R.id.text_category_about));
        privacyButton = ((ViewGroup) hasViews.internalFindViewById(R.id.privacy_button));
        privacyLabel = ((TextView) hasViews.internalFindViewById(R.id.privacy_text));
        librariesButton = ((ViewGroup) hasViews.internalFindViewById(R.id.libraries_button));
        librariesLabel = ((TextView) hasViews.internalFindViewById(R.id.libraries_text));
        // setupViews runs after all thirteen fields are assigned, each time a view is created.
        setupViews();
    }

}
