/*
 * Binds the equalizer graph fragment to its layout and decides which thread its work runs on.
 * onCreate assigns the shared preset manager and registers for view notification before the
 * superclass onCreate runs. onViewCreated then triggers onViewChanged, which finds the graph view
 * and calls initViews. Band lookup and headset sends run on a background executor, while full
 * graph updates and band refreshes are posted to the UI thread, so a background lookup hands its
 * view work back to the UI thread. The nested builder creates the fragment with arguments.
 */
package com.quarinia.audio.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.ui.GraphViewGroup;
import com.quarinia.audio.R;

public final class EqualizerGraphFragmentWithViews extends EqualizerGraphFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {
    private View contentView;
    private final org.androidannotations.api.view.OnViewChangedNotifier viewInjector = new org.androidannotations.api.view.OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is installed only for the length of onCreate, so
        // setUpPresetManager registers with it; the previous notifier is restored afterwards.
        org.androidannotations.api.view.OnViewChangedNotifier previousViewInjector = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        // Runs before super.onCreate because restoring state there can start a band lookup that
        // uses presetManager.
        this.setUpPresetManager(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousViewInjector);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before the content view exists and after onDestroyView.
        return this.contentView == null ? null : this.contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The graph layout is inflated only when the superclass supplies no view.
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.fragment_equalizer_graph, container, false);
        }

        return this.contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.contentView = null;
        // Clearing graphView makes later graph updates return early instead of touching a view
        // that was destroyed.
        this.graphView = null;
    }

    private void setUpPresetManager(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.presetManager = AppPresetManager.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewInjector.notifyViewChanged(this);
    }

    public static EqualizerGraphFragmentBuilder builder() {
        return new EqualizerGraphFragmentBuilder();
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // Runs on each view creation, so initViews and its lookup repeat whenever the view is
        // recreated.
        this.graphView = (GraphViewGroup) hasViews.internalFindViewById(R.id.view_group_graph);
        initViews();
    }

    @Override
    void updateGraphWithPresetData() {
        // Posting keeps graph changes on the UI thread even when the background lookup calls this
        // method.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EqualizerGraphFragmentWithViews.super.updateGraphWithPresetData();
            }
        }, 0L);
    }

    @Override
    void refreshPresetBands() {
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EqualizerGraphFragmentWithViews.super.refreshPresetBands();
            }
        }, 0L);
    }

    @Override
    void lookupPresetBands() {
        // The base method runs on the background executor and takes the lock there; any throwable
        // goes to the default uncaught exception handler.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "lookupPresetBands") {
            @Override
            public void execute() {
                try {
                    EqualizerGraphFragmentWithViews.super.lookupPresetBands();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }

            }
        });
    }

    @Override
    void notifyHeadsetOfPresetSelectionOrChange() {
        // Headset sends run on the background executor too, with throwables routed the same way as
        // in the lookup.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "presetSelectionOrChange") {
            @Override
            public void execute() {
                try {
                    EqualizerGraphFragmentWithViews.super.notifyHeadsetOfPresetSelectionOrChange();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }

            }
        });
    }

    public static class EqualizerGraphFragmentBuilder extends org.androidannotations.api.builder.FragmentBuilder<EqualizerGraphFragmentBuilder, EqualizerGraphFragment> {
        /**
         * Builds this subclass with the collected arguments and returns it as the base fragment
         * type.
         */
        public EqualizerGraphFragment build() {
            EqualizerGraphFragmentWithViews fragment_ = new EqualizerGraphFragmentWithViews();
            fragment_.setArguments(this.args);
            return fragment_;
        }
    }
}
