/*
 * Concrete subclass created by newInstance that supplies PresetsFragment's dependencies and views
 * through the AndroidAnnotations view-notifier API. onCreate makes this fragment's notifier
 * current while injecting the managers, which registers this fragment as its listener;
 * onViewCreated then fires onViewChanged, which looks up every view field and calls setupViews.
 * onDestroyView nulls the root and view fields again. selectPreset and displayPreset are routed
 * through UiThreadExecutor so the base versions run on the UI thread.
 */
package com.quarinia.audio.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.content.preset.HeadsetPresetManager;
import com.quarinia.audio.controller.event.PresetActionBroadcastHandlerFactory;
import com.quarinia.audio.controller.menu.PresetsMenuFactory;
import com.quarinia.audio.controller.presets.ThreadedPresetRecycleViewManager;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.AutofitRecyclerView;
import com.quarinia.audio.ui.ConnectedDeviceView;
import com.quarinia.audio.ui.MiniMusicPlayerViewGroup;
import com.quarinia.audio.imageloading.SingletonPresetImageHandler;
import com.quarinia.audio.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PresetsFragmentBinding extends PresetsFragment implements HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier viewsHolder = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is current only during injection and the base onCreate; the
        // previous one is restored afterwards so other components register elsewhere.
        OnViewChangedNotifier previousViewsHolder = OnViewChangedNotifier.replaceNotifier(this.viewsHolder);
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewsHolder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, in which case onViewChanged
        // leaves the fields null.
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment supplies no view here, so the fragment_presets layout is inflated
        // without attaching it to the container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_presets, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // Views are released between onDestroyView and the next onCreateView; PresetsFragment
        // null-checks several of them for this reason.
        super.onDestroyView();
        this.rootView = null;
        this.presetNameView = null;
        this.customizePresetButton = null;
        this.customizePresetTextView = null;
        this.equalizerFrameLayout = null;
        this.presetRecyclerView = null;
        this.baseLayout = null;
        this.snackbarContainer = null;
        this.connectedDeviceView = null;
        this.musicPlayerSection = null;
    }

    private void injectDependencies(Bundle bundle) {
        // Must run while viewsHolder is the current notifier so that onViewCreated's notification
        // reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.presetContentManager = SharedUserPresetContentManager.getInstance(getActivity());
        this.presetListManager = ThreadedPresetRecycleViewManager.create(getActivity());
        this.presetApplier = HeadsetPresetManager.create(getActivity());
        this.presetImageHandler = SingletonPresetImageHandler.getInstance(getActivity());
        this.optionsMenuController = PresetsMenuFactory.getInstance(getActivity());
        this.presetStore = AppPresetManager.getInstance(getActivity());
        this.presetEventBus = PresetActionBroadcastHandlerFactory.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.viewsHolder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.presetNameView = (TextView) finder.internalFindViewById(R.id.presetNameTextView);
        this.customizePresetButton = (ViewGroup) finder.internalFindViewById(R.id.customizePresetButton);
        this.customizePresetTextView = (TextView) finder.internalFindViewById(R.id.customizePresetTextView);
        this.equalizerFrameLayout = (FrameLayout) finder.internalFindViewById(R.id.fragment_equalizer_framelayout);
        this.presetRecyclerView = (AutofitRecyclerView) finder.internalFindViewById(R.id.recycler_view_presets);
        this.baseLayout = (RelativeLayout) finder.internalFindViewById(R.id.layout_base);
        this.snackbarContainer = finder.internalFindViewById(R.id.snackbar_coordinatorlayout);
        this.connectedDeviceView = (ConnectedDeviceView) finder.internalFindViewById(R.id.view_group_connected_device);
        this.musicPlayerSection = (MiniMusicPlayerViewGroup) finder.internalFindViewById(R.id.music_player_section);
        // setupViews runs only after every view field is assigned, because it uses the recycler
        // view, customize button and equalizer container.
        setupViews();
    }

    @Override
    void selectPreset(final int position) {
        // Posted with an empty id and zero delay; the base method runs inside the task.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PresetsFragmentBinding.super.selectPreset(position);
            }
        }, 0L);
    }

    @Override
    void displayPreset(final UserPreset preset, final boolean updateEQ) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                PresetsFragmentBinding.super.displayPreset(preset, updateEQ);
            }
        }, 0L);
    }
}
