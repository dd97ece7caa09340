package com.quarinia.audio.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.analytics.EqAnalytics;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.BottomSheetMenu;
import com.quarinia.audio.ui.GraphHistoryViewGroup;
import com.quarinia.audio.ui.graph.GraphHistory;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.util.List;

/**
 * The preset editor of EqualizerActivity: an editable graph that sends every change to the
 * headset, an undo/redo history of the graph, and a save sheet that opens the save screen. A
 * successful save is handed back through the host activity to the screen that opened it.
 */
public class EqualizerFragment extends Fragment {

    private static final String TAG = "EqualizerFragment";
    private static final String ARG_PRESET = "preset";
    private static final String STATE_PRESET = "com.quarinia.audio.controller.EqualizerFragment.Preset";
    private static final String STATE_HISTORY = "com.quarinia.audio.controller.EqualizerFragment.GraphHistory";

    static final int SAVE_PRESET_REQUEST_CODE = 101;

    private static final int MENU_SAVE = 1;
    private static final int MENU_SAVE_AS_NEW = 2;
    private static final int MENU_EDIT_DETAILS = 3;

    /**
     * The same object is handed to the graph, which edits its bands in place, so it always holds
     * what the headset is playing.
     */
    private UserPreset preset;
    private GraphHistory graphHistory;
    private BottomSheetMenu saveMenu;
    private EqualizerGraphFragment graphFragment;
    private GraphHistoryViewGroup historyView;

    /**
     * The toolbar is the activity's support action bar, so the title and the Save action go
     * through the activity and the options menu; it is not kept.
     */
    public static EqualizerFragment newInstance(UserPreset preset, Toolbar toolbar, BottomSheetMenu saveMenu) {
        EqualizerFragment fragment = new EqualizerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PRESET, preset);
        fragment.setArguments(args);
        fragment.reinit(toolbar, saveMenu);
        return fragment;
    }

    /**
     * Called by a recreated host, whose views are new while this fragment was restored.
     */
    public void reinit(Toolbar toolbar, BottomSheetMenu saveMenu) {
        this.saveMenu = saveMenu;
    }

    public View getSnackbarView() {
        View view = getView();
        return view != null ? view.findViewById(R.id.equalizer_coordinator) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            preset = savedInstanceState.getParcelable(STATE_PRESET);
            graphHistory = savedInstanceState.getParcelable(STATE_HISTORY);
        } else if (getArguments() != null) {
            preset = getArguments().getParcelable(ARG_PRESET);
        }
        if (graphHistory == null) {
            graphHistory = new GraphHistory();
        }
        Logger.info(TAG, "onCreate - preset: " + preset + ", " + graphHistory);

        if (preset == null) {
            Logger.error(TAG, "onCreate - no preset to edit, closing the equalizer");
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_equalizer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (preset == null) {
            return;
        }
        getActivity().setTitle(preset.getName());

        historyView = (GraphHistoryViewGroup) view.findViewById(R.id.graph_history_view);
        historyView.setGraphHistory(graphHistory);
        historyView.setOnGraphHistoryRecordSelectedListener(recordSelectedListener);

        // A restored graph fragment is reused; its display options were restored with it.
        graphFragment = (EqualizerGraphFragment) getChildFragmentManager().findFragmentById(R.id.equalizer_graph_container);
        if (graphFragment == null) {
            graphFragment = EqualizerGraphFragmentWithViews.builder().build();
            graphFragment.setPresetEditable(true);
            graphFragment.setDisplayDots(true);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.equalizer_graph_container, graphFragment)
                    .commit();
        }
        graphFragment.setViewsReadyListener(graphViewsReadyListener);
        graphFragment.setGraphUpdateListener(graphDrawnListener);
        graphFragment.setTrackChangeListener(editFinishedListener);
    }

    @Override
    public void onDestroyView() {
        historyView = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PRESET, preset);
        outState.putParcelable(STATE_HISTORY, graphHistory);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_save_preset, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_save) {
            showSaveMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSaveMenu() {
        if (saveMenu == null || preset == null) {
            return;
        }
        if (graphFragment != null && graphFragment.getView() != null) {
            graphFragment.hideQEditor();
        }

        saveMenu.clearMenuItems();
        saveMenu.setTitle(preset.getName());
        if (canOverwrite()) {
            saveMenu.addMenuItem(MENU_SAVE, getString(R.string.dialog_button_save));
        }
        saveMenu.addMenuItem(MENU_SAVE_AS_NEW, getString(R.string.equalizer_menu_save_as_new));
        if (canOverwrite()) {
            saveMenu.addMenuItem(MENU_EDIT_DETAILS, getString(R.string.equalizer_menu_edit_details));
        }
        saveMenu.setOnMenuItemClickListener(saveMenuListener);
        saveMenu.show();
    }

    /**
     * Only the user's own stored presets can be changed in place. Built-in presets, and a new
     * preset that is not stored yet (its id is not positive), can only be saved as new.
     */
    private boolean canOverwrite() {
        return preset.getId() > 0 && preset.isRemovable();
    }

    private void openSaveScreen(boolean reloadFromDatabase, boolean updatePreset, boolean updateBands, boolean saveAsNew) {
        Logger.info(TAG, "openSaveScreen - reloadFromDatabase: " + reloadFromDatabase + ", updatePreset: " + updatePreset
                + ", updateBands: " + updateBands + ", saveAsNew: " + saveAsNew + ", preset: " + preset);
        SavePresetActivity_.intent(this)
                .preset(preset)
                .reloadFromDatabase(reloadFromDatabase)
                .updatePreset(updatePreset)
                .updateBands(updateBands)
                .saveAsNewPreset(saveAsNew)
                .startForResult(SAVE_PRESET_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        if (requestCode != SAVE_PRESET_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Anything but a save keeps the editor open, so the edits are not lost.
        boolean saved = data.getBooleanExtra(SavePresetActivity.EXTRA_PRESET_SAVED, false)
                || data.getBooleanExtra(SavePresetActivity.EXTRA_PRESET_UPDATED, false);
        if (!saved) {
            Logger.warn(TAG, "onActivityResult - the preset was not saved, staying in the equalizer");
            return;
        }

        Activity activity = getActivity();
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    private final BottomSheetMenu.MenuItemClickListener saveMenuListener = new BottomSheetMenu.MenuItemClickListener() {
        @Override
        public void onMenuItemClick(int id) {
            switch (id) {
                case MENU_SAVE:
                    EqAnalytics.trackSave(getActivity());
                    openSaveScreen(false, true, true, false);
                    break;
                case MENU_SAVE_AS_NEW:
                    EqAnalytics.trackSaveAs(getActivity());
                    openSaveScreen(false, false, true, true);
                    break;
                case MENU_EDIT_DETAILS:
                    // Only the name, description and picture change; the stored bands are kept.
                    EqAnalytics.trackEditDetails(getActivity());
                    openSaveScreen(true, true, false, false);
                    break;
                default:
                    Logger.warn(TAG, "onMenuItemClick - unknown item: " + id);
            }
        }
    };

    /**
     * The graph draws nothing until it is given a preset after its views exist. PREVIEW (or EDIT
     * for a preset restored with edits) keeps the headset from being reset to the installed preset
     * while editing.
     */
    private final EqualizerGraphFragment.OnViewsReadyListener graphViewsReadyListener = new EqualizerGraphFragment.OnViewsReadyListener() {
        @Override
        public void onViewsReady() {
            HeadsetEQMode mode = preset.isModified() ? HeadsetEQMode.EDIT : HeadsetEQMode.PREVIEW;
            Logger.info(TAG, "graph views ready - setPreset, mode: " + mode);
            graphFragment.setPreset(preset, mode, true);
        }
    };

    /**
     * Called on the UI thread each time the graph is drawn from the preset; the first drawing is
     * the history's first record.
     */
    private final EqualizerGraphFragment.OnGraphUpdateListener graphDrawnListener = new EqualizerGraphFragment.OnGraphUpdateListener() {
        @Override
        public void onGraphUpdate() {
            if (historyView != null && graphHistory.getHistoryLength() == 0 && preset.getPresetBands() != null) {
                historyView.addRecordFromList(preset.getPresetBands());
            }
        }
    };

    /**
     * Called when a drag of a dot, of the whole curve or of a Q value ends.
     */
    private final EqualizerGraphFragment.OnTrackChangeListener editFinishedListener = new EqualizerGraphFragment.OnTrackChangeListener() {
        @Override
        public void onTrackChanged() {
            if (historyView == null) {
                return;
            }
            // A dot reports the end of its drag before it stores its last position, so the
            // record is taken once that is done.
            historyView.post(new Runnable() {
                @Override
                public void run() {
                    if (historyView != null && preset.getPresetBands() != null) {
                        historyView.addRecordFromList(preset.getPresetBands());
                    }
                }
            });
        }
    };

    /**
     * Undo, redo or the history slider: the graph takes the record's bands and sends them to the
     * headset.
     */
    private final GraphHistoryViewGroup.OnGraphHistoryRecordSelectedListener recordSelectedListener = new GraphHistoryViewGroup.OnGraphHistoryRecordSelectedListener() {
        @Override
        public void onRecordSelected(int index, List<PresetBand> presetBands) {
            Logger.info(TAG, "onRecordSelected - index: " + index);
            if (graphFragment != null) {
                // The record holds copies without database ids; its values go into the preset's
                // own bands, so a later save updates their rows instead of adding five more.
                for (PresetBand band : preset.getPresetBands()) {
                    for (PresetBand recorded : presetBands) {
                        if (recorded.getBandNumber() == band.getBandNumber()) {
                            band.setHz(recorded.getHz());
                            band.setDb(recorded.getDb());
                            band.setQ(recorded.getQ());
                        }
                    }
                }
                graphFragment.updatePresetBands(preset.getPresetBands());
                preset.setModified(true);
            }
        }
    };
}
