/*
 * Hosts an equalizer graph for one preset, holds the display options the graph is configured with,
 * and sends the preset to the headset through the preset manager when EQ updates are enabled. A
 * preset arrives through setPreset or the saved-state bundle. Once initViews marks the views
 * available, lookupPresetBands sorts or loads the preset's bands, optionally notifies the headset,
 * and hands off to updateGraphWithPresetData, which pushes every flag and the bands into the
 * graph. Edits on the graph, and bands passed to updatePresetBands, switch the mode to EDIT and
 * resend the preset. A lock object guards the preset state during lookup and band updates, and a
 * subclass assigns the graph view and preset manager fields.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.os.Bundle;

import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.ui.GraphViewGroup;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.util.Collections;
import java.util.List;

public class EqualizerGraphFragment extends android.support.v4.app.Fragment {

    /**
     * Null until a subclass finds it in the inflated layout; updateGraphWithPresetData and
     * applyPresetBandsToGraph skip their view work while it is null.
     */
    GraphViewGroup graphView;

    /**
     * Loads bands for presets that hold none, supplies default bands when fewer than five exist,
     * and sends presets to the headset, so it must be assigned before a lookup or a send runs.
     */
    PresetManager presetManager;

    private UserPreset preset;
    /**
     * When true, each band lookup and each band update also sends the preset to the headset; it is
     * set by setPreset and restored from saved state.
     */
    private boolean shouldUpdateEQ;
    private OnGraphUpdateListener graphUpdateListener;
    private OnViewsReadyListener viewsReadyListener;
    private OnTrackChangeListener trackChangeListener;

    /**
     * Its current service is what notifyHeadsetOfPresetSelectionOrChange passes to the preset
     * manager; onCreate initializes it against the activity and onDestroy hands it the activity
     * again.
     */
    private HeadsetServiceManager headsetService = new HeadsetServiceManager();
    /**
     * Drawable resource passed to the graph on each full update, and saved and restored with the
     * other options.
     */
    private int backgroundImage = R.drawable.bg_gray_gradient;

    /**
     * -1 means no top space was set, and updateGraphWithPresetData then leaves the graph's own
     * value alone; a restored bundle without this key yields 0, which is applied.
     */
    private int graphTopSpace = -1;
    private boolean displayFrequencyRangeText = false;
    private boolean displayFrequencyTextBar = false;
    private boolean displayDebugInfo = false;
    private boolean displayVerticalLines = false;
    private boolean displayHorizontalLines = true;
    private boolean displayDots = true;
    /**
     * Set to true only in initViews; until then lookupPresetBands and both graph updates return
     * early, so a preset set before the view exists is held and applied later.
     */
    private boolean viewsAvailable = false;
    private boolean showEvenlyDistributedHorizontalLines = false;
    private boolean presetEditable = true;
    /**
     * Sent with every headset update; it starts as INSTALLED, is replaced by setPreset, and
     * becomes EDIT when bands are updated or the graph reports an edit.
     */
    private HeadsetEQMode headsetEQMode = HeadsetEQMode.INSTALLED;
    /**
     * Serializes lookupPresetBands and updatePresetBands, which a subclass can run on a background
     * thread while the UI thread updates bands.
     */
    private final Object lock = new Object();

    @Override
    public void onAttach(Activity activity) {
        Logger.info("EqualizerGraphFragment", "onAttach");
        super.onAttach(activity);

        // The listener is taken from the host activity only when the activity implements the
        // interface; otherwise a listener set through setTrackChangeListener stays in place.
        if (activity instanceof OnTrackChangeListener) {
            setTrackChangeListener((OnTrackChangeListener) activity);
        }
    }

    /**
     * Receives the graph's track-EQ change events, which updateGraphWithPresetData forwards to it.
     */
    interface OnTrackChangeListener {
        void onTrackChanged();
    }

    /**
     * @return the graph view top padding
     */
    public int getGraphTopSpace() {
        return graphTopSpace;
    }

    /**
     * Sets the graph view top padding
     *
     * @param graphTopSpace the graph view top padding
     */
    public void setGraphTopSpace(int graphTopSpace) {
        this.graphTopSpace = graphTopSpace;
    }

    /**
     * Sets the callback to listen for graph updates
     *
     * @param graphUpdateListener the callback to listen for graph updates
     */
    public void setGraphUpdateListener(OnGraphUpdateListener graphUpdateListener) {
        this.graphUpdateListener = graphUpdateListener;
    }

    /**
     * Sets the callback for when the user changes EQ tracking mode
     *
     * @param trackChangeListener a listener for changes to EQ tracking
     */
    public void setTrackChangeListener(OnTrackChangeListener trackChangeListener) {
        this.trackChangeListener = trackChangeListener;
    }

    public void setViewsReadyListener(OnViewsReadyListener viewsReadyListener) {
        this.viewsReadyListener = viewsReadyListener;
    }

    /**
     * Defines whether the graph's horizontal lines are evenly distributed.
     *
     * @param showEvenlyDistributedHorizontalLines whether the horizontal lines are evenly distributed
     */
    public void setShowEvenlyDistributedHorizontalLines(boolean showEvenlyDistributedHorizontalLines) {
        this.showEvenlyDistributedHorizontalLines = showEvenlyDistributedHorizontalLines;
    }

    /**
     * @return whether the graph's horizontal lines are evenly distributed.
     */
    public boolean getShowEvenlyDistributedHorizontalLines() {
        return this.showEvenlyDistributedHorizontalLines;
    }

    /**
     * @param displayDebugInfo true/false turns displaying the debugging info on/off
     */
    public void setDisplayDebugInfo(boolean displayDebugInfo) {
        this.displayDebugInfo = displayDebugInfo;
    }

    /**
     * @return true/false whether the dots are displayed
     */
    public boolean getDisplayDots() {
        return displayDots;
    }

    /**
     * Turns the display of the dots on/off
     *
     * @param displayDots turns displaying the dots on/off
     */
    public void setDisplayDots(boolean displayDots) {
        this.displayDots = displayDots;
    }

    /**
     * @return whether the graph's vertical lines are drawn
     */
    public boolean getDisplayVerticalLines() {
        return displayVerticalLines;
    }

    /**
     * Sets display of the graph's vertical lines
     *
     * @param displayVerticalLines whether to draw the graph's vertical lines
     */
    public void setDisplayVerticalLines(boolean displayVerticalLines) {
        this.displayVerticalLines = displayVerticalLines;
    }

    /**
     * @return whether the graph's horizontal lines are drawn
     */
    public boolean getDisplayHorizontalLines() {
        return displayHorizontalLines;
    }

    /**
     * @return true/false whether frequency range is displayed
     */
    public boolean getDisplayFrequencyRangeText() {
        return displayFrequencyRangeText;
    }

    /**
     * Turns the display of the frequency range on/off
     *
     * @param displayFrequencyRangeText turns the frequency range text on/off
     */
    public void setDisplayFrequencyRangeText(boolean displayFrequencyRangeText) {
        this.displayFrequencyRangeText = displayFrequencyRangeText;
    }

    /**
     * @return whether frequencies are displayed on the bottom bar
     */
    public boolean getDisplayFrequencyTextBar() {
        return displayFrequencyTextBar;
    }

    /**
     * Turns the display of the frequencies on the bottom bar on/off
     *
     * @param displayFrequencyTextBar turn the bottom bar frequencies text on/off
     */
    public void setDisplayFrequencyTextBar(boolean displayFrequencyTextBar) {
        this.displayFrequencyTextBar = displayFrequencyTextBar;
    }

    /**
     * @param presetEditable can the preset bands be modified from this fragment
     */
    public void setPresetEditable(boolean presetEditable) {
        this.presetEditable = presetEditable;
    }

    /**
     * Modifies the preset to be used in this view.
     *
     * @param preset   the preset to display
     * @param mode     the mode used when sending the preset to the headset
     * @param updateEq should the EQ set on the headset change
     */
    public void setPreset(UserPreset preset, HeadsetEQMode mode, boolean updateEq) {
        Logger.info("EqualizerGraphFragment", "setPreset");

        // All three fields are stored before the lookup so that it reads the new preset, mode and
        // flag; if views are not yet available the lookup returns and initViews repeats it.
        shouldUpdateEQ = updateEq;
        this.preset = preset;
        headsetEQMode = mode;
        lookupPresetBands();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.info("EqualizerGraphFragment", "onCreate");
        super.onCreate(savedInstanceState);

        // Without a saved bundle the fields keep their declared values or those set through
        // setters. Every restored option except graph top space falls back to the same value the
        // field is declared with.
        if (savedInstanceState != null) {
            preset = savedInstanceState.getParcelable("com.quarinia.audio.controller.EqualizerGraphFragment.Preset");
            shouldUpdateEQ = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.UpdateEQ", false);
            headsetEQMode = HeadsetEQMode.valueOf(savedInstanceState.getString("com.quarinia.audio.controller.EqualizerGraphFragment.HeadsetEQMode"));
            presetEditable = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.IsPresetEditable", true);
            displayDots = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayDots", true);
            displayVerticalLines = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayVerticalLines", false);
            displayHorizontalLines = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayHorizontalLines", true);
            displayFrequencyRangeText = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayFrequencyRangeText", false);
            displayFrequencyTextBar = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayFrequencyTextBar", false);
            backgroundImage = savedInstanceState.getInt("com.quarinia.audio.controller.EqualizerGraphFragment.BackgroundImage", R.drawable.bg_gray_gradient);
            graphTopSpace = savedInstanceState.getInt("com.quarinia.audio.controller.EqualizerGraphFragment.GraphTopSpace", 0);
            showEvenlyDistributedHorizontalLines = savedInstanceState.getBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.ShowEvenlyDistributedHorizontalLines", false);

            Logger.info("EqualizerGraphFragment", "onCreate - from savedInstanceState"
                            + " - preset: " + preset
                            + ", updateEQ: " + shouldUpdateEQ
                            + ", isPresetEditable: " + presetEditable
                            + ", displayDots: " + displayDots
                            + ", displayVerticalLinesbugInfo: " + displayVerticalLines
                            + ", displayHorizontalLines: " + displayHorizontalLines
                            + ", displayFrequencyRangeText: " + displayFrequencyRangeText
                            + ", displayFrequencyTextBar: " + displayFrequencyTextBar
                            + ", backgroundImage: " + backgroundImage
                            + ", graphTopSpace: " + graphTopSpace
                            + ", showEvenlyDistributedHorizontalLines: " + showEvenlyDistributedHorizontalLines
            );

            // A restored preset that came back without its bands is looked up again; like every
            // lookup, it returns at once until views are available.
            if (!hasPresetBands()) {
                Logger.warn("EqualizerGraphFragment", "onCreate - lookupPresetBands");
                lookupPresetBands();
            }
        }

        // A preset set before the service is bound could not be sent, so it is sent once bound.
        headsetService.addListener(new HeadsetServiceManager.ServiceListener() {
            @Override
            public void onConnected() {
                // A send needs EQ updates enabled, views marked ready and a preset to send; if the
                // service connects before any of these hold, the lookup path sends later instead.
                if (shouldUpdateEQ && viewsAvailable && preset != null) {
                    notifyHeadsetOfPresetSelectionOrChange();
                }
            }

            @Override
            public void onDisconnected() {
            }
        });
        // Initialization comes after the listener is added, so the listener is already in place
        // for the connection callback.
        headsetService.initialize(getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.info("EqualizerGraphFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Every value restored in onCreate is written here under the same key, so a key must be
        // changed in both places together; the mode is stored by enum name and read back with
        // valueOf.
        outState.putParcelable("com.quarinia.audio.controller.EqualizerGraphFragment.Preset", preset);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.UpdateEQ", shouldUpdateEQ);
        outState.putString("com.quarinia.audio.controller.EqualizerGraphFragment.HeadsetEQMode", headsetEQMode.name());
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.IsPresetEditable", presetEditable);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayDots", displayDots);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayVerticalLines", displayVerticalLines);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayHorizontalLines", displayHorizontalLines);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayFrequencyRangeText", displayFrequencyRangeText);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.DisplayFrequencyTextBar", displayFrequencyTextBar);
        outState.putInt("com.quarinia.audio.controller.EqualizerGraphFragment.BackgroundImage", backgroundImage);
        outState.putInt("com.quarinia.audio.controller.EqualizerGraphFragment.GraphTopSpace", graphTopSpace);
        outState.putBoolean("com.quarinia.audio.controller.EqualizerGraphFragment.ShowEvenlyDistributedHorizontalLines", showEvenlyDistributedHorizontalLines);
    }

    /**
     * Marks views as available; the graph and its bands are only drawn once this flag is true, so
     * a preset set or restored earlier is looked up now.
     */
    void initViews() {
        Logger.info("EqualizerGraphFragment", "initViews");
        viewsAvailable = true;
        lookupPresetBands();

        Logger.info("EqualizerGraphFragment", "initViews - onEqualizerGraphFragmentReadyListener: " + viewsReadyListener);
        // The ready callback fires right after the lookup is started; when a subclass moves the
        // lookup to a background thread, the bands may not be on the graph yet.
        if (viewsReadyListener != null) {
            viewsReadyListener.onViewsReady();
        }
    }

    /**
     * Under the lock, returns early without views or a preset; otherwise it sorts the bands the
     * preset already holds or asks the preset manager to load them, optionally notifies the
     * headset, and then runs the full graph update.
     */
    void lookupPresetBands() {
        synchronized (lock) {
            Logger.info("EqualizerGraphFragment", "lookupPresetBands"
                            + " - areViewsAvailable: " + viewsAvailable
                            + ", preset: " + preset
                            + ", headsetEQMode: " + headsetEQMode
            );

            if (!viewsAvailable || preset == null) {
                return;
            }

            List<PresetBand> presetBands = preset.getPresetBands();

            // Bands held by the preset are sorted in place by PresetBand's natural order, so the
            // preset's own list is reordered.
            if (presetBands != null) {
                Collections.sort(presetBands);
            } else if (preset instanceof UserPreset) {
                presetBands = presetManager.loadPresetBands(preset);
            } else {
                Logger.warn("EqualizerGraphFragment", "DiscoverPreset supplied with no preset bands.");
            }

            Logger.info("EqualizerGraphFragment", "lookupPresetBands - presetBands size: " + presetBands.size());

            // Five is the expected band count, and here a different count is only logged. For
            // example, 4 bands log a warning and applyPresetBandsToGraph then draws the default
            // preset's bands; 6 bands log a warning but are drawn as they are.
            if (presetBands.size() != 5) {
                Logger.warn("EqualizerGraphFragment", "The wrong number of preset bands are supplied - " + presetBands.size() + " bands were found for " + preset);
            }

            Logger.info("EqualizerGraphFragment", "preset.getId(): " + preset.getId() + ", updateEQ: " + shouldUpdateEQ);

            // The headset is notified before the graph update, using the mode most recently set.
            if (shouldUpdateEQ) {
                notifyHeadsetOfPresetSelectionOrChange();
            }

            updateGraphWithPresetData();
        }
    }

    /**
     * True only when a preset exists and already holds a band list, which may be empty.
     */
    private boolean hasPresetBands() {
        return (preset != null && preset.getPresetBands() != null);
    }

    /**
     * Updates the fragment preset bands with those provided and switches to edit mode.
     *
     * @param presetBands new preset bands
     */
    public void updatePresetBands(List<PresetBand> presetBands) {
        synchronized (lock) {
            // The mode becomes EDIT even when the list is null, so the next send uses EDIT
            // although no bands were stored. A non-null list requires a preset to be set, because
            // it is stored on that preset.
            headsetEQMode = HeadsetEQMode.EDIT;

            if (presetBands != null) {
                Logger.info("EqualizerGraphFragment", "updatePresetBands");
                // Sorting before storing means the headset and the graph receive bands in order;
                // the caller's list is reordered and then held by the preset.
                Collections.sort(presetBands);

                preset.setPresetBands(presetBands);

                if (shouldUpdateEQ)
                    notifyHeadsetOfPresetSelectionOrChange();

                // Only the bands are pushed to the graph here; the display flags and listeners are
                // left as the last full update set them.
                refreshPresetBands();
            }
        }
    }

    /**
     * Returns unless views are available, the preset holds bands and the graph exists. Otherwise
     * it notifies the update listener before touching the graph, then applies every display flag
     * and the bands, and installs the edit and track listeners, replacing any set by an earlier
     * call.
     */
    void updateGraphWithPresetData() {
        boolean presetHasPresetBands = hasPresetBands();

        Logger.info("EqualizerGraphFragment", "updatePresetBands"
                        + " - areViewsAvailable: " + viewsAvailable
                        + ", presetHasPresetBands: " + presetHasPresetBands
        );

        if (!viewsAvailable || !presetHasPresetBands || graphView == null) {
            return;
        }

        if (graphUpdateListener != null) {
            graphUpdateListener.onGraphUpdate();
        }

        graphView.setDisplayDebugInfo(displayDebugInfo);
        // Both interaction switches follow presetEditable, so a preset marked not editable cannot
        // be changed through the graph.
        graphView.setInteractive(presetEditable, presetEditable);
        graphView.setDisplayDots(getDisplayDots());
        graphView.setDisplayVerticalLines(getDisplayVerticalLines());
        graphView.setDisplayHorizontalLines(getDisplayHorizontalLines());
        graphView.setDisplayFrequencyRangeText(getDisplayFrequencyRangeText());
        graphView.setDisplayFrequencyTextBar(getDisplayFrequencyTextBar());
        graphView.setShowEvenlyDistributedHorizontalLines(getShowEvenlyDistributedHorizontalLines());
        graphView.setBackgroundImage(backgroundImage);

        // The -1 default means no top space was set, so the graph keeps its own.
        if (getGraphTopSpace() != -1) {
            graphView.setGraphTopSpace(getGraphTopSpace());
        }

        Logger.info("EqualizerGraphFragment", "updateGraphWithPresetData - preset: " + preset);

        applyPresetBandsToGraph();
        graphView.setOnEQChangedListener(new GraphViewGroup.OnEQChangedListener() {
            @Override
            public void onEQChanged(boolean onTrack) {
                // A graph edit switches to EDIT before sending, so the headset receives the edited
                // preset in edit mode; the preset is then marked modified.
                headsetEQMode = HeadsetEQMode.EDIT;
                notifyHeadsetOfPresetSelectionOrChange();
                preset.setModified(true);
            }
        });

        graphView.setOnTrackEQChangeListener(new GraphViewGroup.OnTrackEQChangeListener() {
            @Override
            public void onTrackEQChanged() {
                if (trackChangeListener != null) {
                    Logger.info("EqualizerGraphFragment", "onTrackEQChange");
                    trackChangeListener.onTrackChanged();
                }
            }
        });
    }

    /**
     * Pushes only the current bands, under the same view and band checks as the full update; the
     * graph's own null check sits in applyPresetBandsToGraph.
     */
    void refreshPresetBands() {
        if (viewsAvailable && preset != null && preset.getPresetBands() != null) {
            applyPresetBandsToGraph();
        }
    }

    private void applyPresetBandsToGraph() {
        List<PresetBand> presetBands = preset.getPresetBands();

        // A list with fewer than five bands is replaced by the default preset's bands for display
        // only; the preset itself keeps its short list.
        if (presetBands.size() < 5) {
            Logger.error("EqualizerGraphFragment", "Preset only has " + presetBands.size() + " preset bands. Setting bands to use default preset bands.");
            presetBands = presetManager.getDefaultPreset().getPresetBands();
        }

        if (graphView != null) {
            graphView.setPresetBands(presetBands);
        }
    }

    void notifyHeadsetOfPresetSelectionOrChange() {
        Logger.info("EqualizerGraphFragment", "notifyHeadsetOfPresetSelectionOrChange - HeadsetEQMode: " + headsetEQMode);
        // Sends the current preset and mode with whatever service the manager holds at that
        // moment; the connection listener from onCreate resends once the service connects.
        presetManager.sendPresetToHeadset(headsetService.getService(), preset, headsetEQMode);
    }

    @Override
    public void onDestroy() {
        Logger.info("EqualizerGraphFragment", "onDestroy");
        // The headset manager is handed the activity before the superclass teardown runs.
        headsetService.onActivityDestroy(getActivity());
        super.onDestroy();
    }

    /**
     * Needs the graph view, which a subclass holds only between view creation and view
     * destruction.
     */
    public void hideQEditor() {
        graphView.hideQEditor();
    }

    /**
     * Called at the end of initViews, once views are marked available and the lookup has been
     * started.
     */
    interface OnViewsReadyListener {
        void onViewsReady();
    }

    /**
     * Called at the start of each full graph update, before any option or band is applied.
     */
    interface OnGraphUpdateListener {
        void onGraphUpdate();
    }
}
