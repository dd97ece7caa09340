/*
 * Drives the preset dashboard: a grid of user presets, the selected preset's name and equalizer
 * graph, a device connection area and an options menu for adding, editing and reordering presets.
 * setupViews starts the connection presenter and a loader whose callbacks receive this fragment as
 * PresetAdapterCallback, and prepares the reorder helper; initGridUi finishes only once both that
 * helper and the adapter from updateViewAdapter exist. Selection goes through presetListManager
 * into displayPreset, which updates the name, the graph and the stored last-used id.
 * expectedPresetId and scrollToPresetId are shared state set by preset broadcasts, editor results
 * and displayPreset, and read when an adapter arrives to decide which item to reselect and whether
 * to scroll to it. onResume and onPause subscribe and unsubscribe the presenter and the preset
 * broadcast handler as a pair.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarinia.audio.adapter.BaseListAdapter;
import com.quarinia.audio.adapter.PresetListAdapter;
import com.quarinia.audio.adapter.ReorderableListAdapter;
import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.content.loader.LoaderDetails;
import com.quarinia.audio.content.loader.LoaderHandler;
import com.quarinia.audio.content.loader.LoaderId;
import com.quarinia.audio.content.loader.UserPresetLoaderCallbacks;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.content.preset.PresetPreviewManager;
import com.quarinia.audio.controller.connection.DeviceConnectionContract;
import com.quarinia.audio.controller.event.DisconnectedDialogDisplayFacilitator;
import com.quarinia.audio.controller.event.PresetActionBroadcastHandler;
import com.quarinia.audio.controller.event.PresetActionHandler;
import com.quarinia.audio.controller.event.PresetActionType;
import com.quarinia.audio.controller.menu.PresetsMenuManager;
import com.quarinia.audio.controller.presets.PresetRecycleViewManager;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.connection.ConnectionObserver;
import com.quarinia.audio.list.ReorderedGridManager;
import com.quarinia.audio.service.HeadsetServiceManager;
import com.quarinia.audio.ui.AutofitRecyclerView;
import com.quarinia.audio.ui.ConnectedDeviceView;
import com.quarinia.audio.ui.DialogWrapper;
import com.quarinia.audio.ui.MiniMusicPlayerViewGroup;
import com.quarinia.audio.ui.feedback.SnackbarManager;
import com.quarinia.audio.util.DefaultPresetLoader;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.analytics.AnalyticsTracker;
import com.quarinia.audio.analytics.DashboardAnalytics;
import com.quarinia.audio.imageloading.PresetImageHandler;
import com.quarinia.audio.R;

/**
 * Management of presets interaction.
 */
public class PresetsFragment extends Fragment implements BaseListAdapter.OnItemSelectedListener<UserPreset>,
        PresetListAdapter.PresetClickListener, ReorderableListAdapter.ReorderListener,
        DeviceConnectionContract.View, PresetsMenuManager.PresetsMenuListener,
        PresetAdapterCallback {
    /**
     * Request code passed to the equalizer editor; onActivityResult only acts on results that
     * carry this code.
     */
    static final int EQUALIZER_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Sentinel meaning no scroll is pending; scrollToPresetId is reset to it after one scroll, so
     * a later adapter delivery does not scroll again.
     */
    private static final long DEFAULT_SCROLL_TO_PRESET_ID = -99L;
    private static final String LOG_TAG = "PresetsFragment";

    // Model components
    private HeadsetServiceManager deviceManager;

    // UI components
    TextView presetNameView;
    ViewGroup customizePresetButton;
    TextView customizePresetTextView;
    FrameLayout equalizerFrameLayout;
    AutofitRecyclerView presetRecyclerView;
    RelativeLayout baseLayout;
    View snackbarContainer;
    // Controller peripherals
    UserPresetContentManager presetContentManager;
    ConnectedDeviceView connectedDeviceView;
    MiniMusicPlayerViewGroup musicPlayerSection;
    PresetRecycleViewManager presetListManager;
    PresetPreviewManager presetApplier;
    private DeviceConnectionContract.Presenter presenter;
    PresetImageHandler presetImageHandler;

    private LoaderHandler presetLoader;
    private ReorderedGridManager presetTouchHelper;
    private PresetListAdapter presetAdapter;
    private Toolbar toolbar;

    PresetsMenuManager optionsMenuController;
    private EqualizerGraphFragment equalizerFragment;
    /**
     * Id of the preset to select once an adapter is delivered; null when the adopted list was
     * empty, which makes updateViewAdapter skip reselection.
     */
    private Long expectedPresetId;
    /**
     * Id that a SCROLL_REQUESTED broadcast asked to bring into view; it is only acted on when it
     * equals expectedPresetId at adapter delivery.
     */
    private long scrollToPresetId = DEFAULT_SCROLL_TO_PRESET_ID;

    PresetManager presetStore;
    PresetActionBroadcastHandler presetEventBus;
    private final Handler mainHandler = new Handler();

    /**
     * When true, the next onResume clears it and skips the dashboard screen hit exactly once.
     */
    boolean skipResumeDashboard = false;

    private DialogWrapper deleteDialog;
    private Menu optionsMenu;
    private ConnectionObserver connectionObserver = new ConnectionObserver() {};

    /**
     * Creates the PresetsFragmentBinding subclass, which injects dependencies and binds views, and
     * hands it the toolbar and device manager; deviceManager must be set before views are set up
     * because initGridUi and the bottom-content click handler read it.
     */
    public static PresetsFragment newInstance(Toolbar toolbar, final HeadsetServiceManager deviceManager) {
        PresetsFragment fragment = new PresetsFragmentBinding();
        fragment.setToolbar(toolbar);
        fragment.setDeviceManager(deviceManager);
        return fragment;
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setDeviceManager(final HeadsetServiceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu, so the presets menu would not
        // be inflated.
        setHasOptionsMenu(true);
        getActivity().getLoaderManager();
    }

    @Override
    public void onResume() {
        Logger.debug(LOG_TAG, "onResume");
        super.onResume();
        // subscribe pairs with unsubscribe in onPause; refreshConnectionState lets the presenter
        // push the current state into the show and set callbacks below.
        presenter.subscribe();
        presenter.refreshConnectionState();
        // A fresh handler is registered on every resume and unregistered in onPause, so preset
        // events are only received while the fragment is resumed.
        presetEventBus.registerPresetActionHandler(this, createInstalledPresetListener());
        // The flag suppresses one screen hit; otherwise a hit is sent only when the fragment is
        // visible.
        if (skipResumeDashboard) {
            skipResumeDashboard = false;
        } else if (isVisible()) {
            AnalyticsTracker.sendScreenHit("Dashboard");
        }
    }


    /**
     * Runs once the view fields are bound; the presenter, the customize button and the bottom
     * content all rely on those fields being assigned.
     */
    void setupViews() {
        presenter.start();
        customizePresetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                customizeSelectedPreset();
            }
        });

        Logger.debug(LOG_TAG, "updateViews - setupLoaderHandler");
        // Cleared so the first adapter delivered by the new loader is adopted in updateViewAdapter
        // and gets this fragment's listeners attached.
        presetAdapter = null;
        presetLoader = new LoaderHandler(getLoaderManager(), createPresetLoader(
                LoaderId.USER_PRESET_LOADER.getLoaderId()));
        presetLoader.initLoaders(new Bundle());

        presetTouchHelper = new ReorderedGridManager(getActivity(), presetRecyclerView);
        // Does nothing while presetAdapter is still null; updateViewAdapter calls it again once
        // the loader delivers an adapter.
        initGridUi();
        // Only for layouts with the equalizer container, and only once per fragment instance:
        // reuse a graph fragment already in the container or build one in setupEqualizer,
        // configure it, then put it into the container.
        if (equalizerFrameLayout != null && equalizerFragment == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            equalizerFragment = (EqualizerGraphFragment) getFragmentManager().findFragmentById(
                    R.id.fragment_equalizer_framelayout);
            Logger.debug(LOG_TAG, "initViews - found mEqualizerGraphFragment: " + equalizerFragment);
            setupEqualizer();

            transaction.replace(R.id.fragment_equalizer_framelayout, equalizerFragment);
            transaction.commit();
        }

        View rootView = getView();
        View bottomContentView = rootView.findViewById(R.id.bottom_content_layout);
        if (bottomContentView != null) {
            bottomContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Only acts while disconnected; clearing the dismissed flag lets the
                    // disconnected dialog show again even if the user dismissed it before.
                    if (!deviceManager.getService().isConnected()) {
                        // clicking on bottom content when we are disconnected will show our
                        // disconnected dialog
                        SharedPreferenceAccessor.setCantConnectScreenDismissed(getActivity().getApplicationContext(), false);
                        DisconnectedDialogDisplayFacilitator.requestShowDialog();
                    }
                }
            });
        }
    }

    /**
     * Needs both the touch helper and the adapter; whichever of setupViews or updateViewAdapter
     * supplies the second one triggers the wiring. Dragging is then enabled only if a device is
     * currently connected.
     */
    private void initGridUi() {
        if (presetTouchHelper != null && presetAdapter != null) {
            Logger.debug(LOG_TAG, "initGridUI - set listeners on adapter");
            presetTouchHelper.setup(presetAdapter);
            presetAdapter.setClickListener(this);
            presetAdapter.setItemListener(this);
            presetAdapter.setReorderListener(this);

            // Tell the list manager about the new adapter
            presetListManager.setRecycleView(presetRecyclerView);

            final boolean isDeviceConnected = deviceManager.getConnectedDevice() != null;
            setDeviceConnected(isDeviceConnected);
        }
    }

    /**
     * The callbacks get the content manager, image handler and this fragment; LoaderDetails pairs
     * them with the loader id.
     */
    private LoaderDetails createPresetLoader(final int loaderID) {
        UserPresetLoaderCallbacks presetLoaderCallbacks = new UserPresetLoaderCallbacks(
                getActivity(), presetContentManager, presetImageHandler, this);

        return new LoaderDetails<>(loaderID, presetLoaderCallbacks);
    }

    @Override
    public void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy");

        // Teardown mirrors setup: menu detached, drag helper released, and the list manager's
        // recycler view reference cleared so it does not outlive the fragment.
        optionsMenuController.detach();

        if (presetTouchHelper != null) {
            presetTouchHelper.release();
            presetTouchHelper = null;
        }

        presetListManager.setRecycleView(null);
        super.onDestroy();
    }

    /**
     * Builds a graph fragment when none was found, then configures it as a read-only dashboard
     * graph: no editing, no dots, the dashboard top space and evenly spaced horizontal lines.
     */
    private void setupEqualizer() {
        if (equalizerFragment == null) {
            equalizerFragment =
                    EqualizerGraphFragmentWithViews.builder().build();
        }
        equalizerFragment.setPresetEditable(false);
        equalizerFragment.setDisplayDots(false);
        equalizerFragment.setGraphTopSpace(getResources().getDimensionPixelSize(R.dimen.graph_top_space_dashboard));
        equalizerFragment.setShowEvenlyDistributedHorizontalLines(true);
    }


    /**
     * Does nothing when no preset is selected.
     */
    private void customizeSelectedPreset() {
        UserPreset selectedItem = this.presetListManager.getSelectedPreset();
        if (selectedItem != null) {
            Logger.info(LOG_TAG, "customizePreset - selected item: " + selectedItem);
            openEqualizerToCustomize(selectedItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Logger.debug(LOG_TAG, "onCreateOptionsMenu");
        // Kept so updateMenuItems can tell whether the menu exists yet.
        optionsMenu = menu;
        setupMenu(menu, inflater);
        updateMenuItems();
    }

    private void setupMenu(final Menu menu, final MenuInflater inflater) {
        Logger.debug(LOG_TAG, "setupMenu");
        // Cleared first so repeated menu creation does not duplicate items.
        menu.clear();
        inflater.inflate(R.menu.menu_presets, menu);
        optionsMenuController.attach(menu, this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The menu controller handles items first; anything it does not consume falls through to
        // the default handling.
        if(optionsMenuController.onMenuItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isReordering() {
        // The menu's edit mode follows whether the adapter is currently reordering.
        return this.presetListManager.isAdapterReordering();
    }

    /**
     * Edit turns the adapter's edit mode on and Done turns it off; both go through
     * setFeaturesEnabled, which also refreshes the menu.
     */
    @Override
    public void onEditSelected() {
        DashboardAnalytics.trackEditButton();
        setFeaturesEnabled(true);
    }

    private void disableFeatures() {
        setFeaturesEnabled(false);
    }

    private void setFeaturesEnabled(final boolean featuresEnabled) {
        // The menu is refreshed after the mode change so isReordering reports the new state.
        if (presetListManager != null) {
            presetListManager.setAdapterEditMode(featuresEnabled);
            updateMenuItems();
        }
    }

    /**
     * Drag-to-reorder is allowed only while a device is connected; called from initGridUi and from
     * the connection callbacks below.
     */
    private void setDeviceConnected(final boolean isConnected) {
        if (presetListManager != null) {
            presetListManager.setAdapterDragEnabled(isConnected);
        }
    }

    /**
     * Starts the equalizer editor for a result with EQUALIZER_ACTIVITY_REQUEST_CODE, and the
     * outcome arrives in onActivityResult; a null preset is only logged.
     */
    private void openEqualizerToCustomize(final UserPreset presetToCustomize) {
        if (presetToCustomize == null) {
            Logger.error(LOG_TAG, "openEqualizerPageToCustomisePreset - Cannot open EqualizerActivity with a null preset!");
        } else {
            EqualizerActivity_.builder(this)
                    .setPreset(presetToCustomize)
                    .startForResult(EQUALIZER_ACTIVITY_REQUEST_CODE);
            DashboardAnalytics.trackPreviewCustomize(presetToCustomize);
        }
    }

    /**
     * The menu's edit state mirrors the adapter's reordering state; skipped until the menu exists.
     */
    private void updateMenuItems() {
        if (optionsMenu != null && optionsMenuController != null) {
            Logger.debug(LOG_TAG, "updateMenuItems");
            optionsMenuController.setEditMode(isReordering());
        }
    }

    /**
     * Previews the default preset on the device before opening the editor with it;
     * onActivityResult reverts that preview if the editor is cancelled or nothing is saved.
     */
    @Override
    public void onAddSelected() {
        final UserPreset basePreset = DefaultPresetLoader.loadDefault(getActivity());
        presetStore.previewPreset(basePreset, deviceManager.getService());

        Logger.info(LOG_TAG, "addCustomPreset - base: " + basePreset);
        openEqualizerToCustomize(basePreset);

        DashboardAnalytics.trackAddPresetButton();
    }

    @Override
    public void onDoneSelected() {
        DashboardAnalytics.trackDoneEditing();
        disableFeatures();
    }

    @Override
    public void onPause() {
        Logger.debug(LOG_TAG, "onPause");
        super.onPause();
        presenter.unsubscribe();

        // The open delete dialog is dismissed and forgotten so it is not left showing over a
        // paused screen.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        presetEventBus.unregisterPresetActionHandler(this);
    }

    /**
     * Only editor results are handled. RESULT_OK with the saved or updated flag makes the saved id
     * the expected selection and shows a snackbar after 1500 ms; RESULT_OK with neither flag, or
     * any other result code, reverts the previewed preset; RESULT_OK without extras does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(LOG_TAG, "onActivityResult - requestCode: " + requestCode + ", " + "resultCode: " + resultCode);

        if (requestCode == EQUALIZER_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
               final Bundle extras = data.getExtras();
                if (extras != null) {
                    boolean presetSaved = extras.getBoolean(SavePresetActivity.EXTRA_PRESET_SAVED, false);
                    boolean presetUpdated = extras.getBoolean(SavePresetActivity.EXTRA_PRESET_UPDATED, false);

                    Logger.debug(LOG_TAG, "onActivityResult - presetSaved: " + presetSaved + ", presetUpdated: " + presetUpdated);

                    if (presetSaved || presetUpdated) {
                        Logger.debug(LOG_TAG, "onActivityResult");
                        // The next adapter delivery reselects this id.
                        setExpectedPresetId(extras.getLong(SavePresetActivity.EXTRA_SAVED_PRESET_ID));

                        //Display snackbar indicating successful save.
                        String snackbarText;
                        // When both flags are set, the updated message wins.
                        if (presetUpdated) {
                            snackbarText = getString(R.string.presets_fragment_preset_updated);
                        } else {
                            snackbarText = getString(R.string.presets_fragment_preset_created);
                        }

                        new SnackbarManager().showDelayed(snackbarContainer, snackbarText, 1500L);
                    } else {
                        //The user preset was not saved. Revert the preview.
                        Logger.warn(LOG_TAG, "onActivityResult - resultCode: " + resultCode + ". Unpreview preset - reverting to last properly installed preset. Save custom preset was UNSUCCESSFUL.");
                        presetApplier.revertPreview(deviceManager.getService());
                    }
                }
            } else {
                //User canceled custom preset creation. Revert the preset preview.
                Logger.debug(LOG_TAG, "onActivityResult - resultCode: " + resultCode + ". Unpreview preset - reverting to last properly installed preset.");
                presetApplier.revertPreview(deviceManager.getService());
            }
        }
    }

    /**
     * INSTALLED changes which preset should be selected and SCROLL_REQUESTED records which one to
     * scroll to; both only take effect at the next updateViewAdapter, and other types are ignored.
     */
    private PresetActionHandler createInstalledPresetListener() {
        return new PresetActionHandler() {
            @Override
            public void onPresetAction(PresetActionType type, long presetId) {
                Logger.debug(LOG_TAG, "onInstalledPresetEvent");
                switch (type) {
                    case INSTALLED:
                        setExpectedPresetId(presetId);
                        break;
                    case SCROLL_REQUESTED:
                        setScrollToPresetId(presetId);
                        break;
                }
            }
        };
    }

    private void setExpectedPresetId(final long presetId) {
        Logger.debug(LOG_TAG, "updateExpectedSelectedPresetId - mExpectedSelectedPresetId: " + presetId);
        this.expectedPresetId = presetId;
    }

    private void setScrollToPresetId(final long presetId) {
        Logger.debug(LOG_TAG, "updateScrollToPresetId - " + presetId);
        this.scrollToPresetId = presetId;
    }

    /**
     * Ignored once the activity is gone or finishing. The first non-null adapter is adopted and
     * wired, and its selected item's id becomes the expected id (null if empty); later different
     * adapters are only logged. Selection is then reconciled only if the recycler view is attached
     * and an expected id exists.
     */
    @Override
    public void updateViewAdapter(final Integer presetId, RecyclerView.Adapter adapter) {
        Logger.debug(LOG_TAG, "updateViewAdapter - adapter: " + adapter);
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (adapter != null) {
            if (presetAdapter == null) {
                Logger.debug(LOG_TAG, "updateViewAdapter - set adapter");

                presetAdapter = (PresetListAdapter) adapter;
                initGridUi();

                if (!presetAdapter.isEmpty()) {
                    //Set to the selected item in the adapter.
                    setExpectedPresetId(presetAdapter.getStableId(presetAdapter.getSelectedPosition()));
                } else {
                    expectedPresetId = null;
                }
            }

            if (presetAdapter != adapter) {
                Logger.warn(LOG_TAG, "updateViewAdapter - NOT EQUAL - adapter: " + adapter + "mAdapter: " + presetAdapter);
            }

            // updateSelectedItem refreshes the manager's selection before it is compared with the
            // expected id.
            if (presetAdapter != null && presetListManager.hasRecycleView() && expectedPresetId != null) {
                presetListManager.updateSelectedItem();

                Logger.debug(LOG_TAG, "updateViewAdapter - selectedItemId: " + presetListManager.getSelectedPresetId() + ", mExpectedSelectedPresetId: " + expectedPresetId);
                // When they already match, the preset is shown with updateEQ false, unlike the
                // repositioning path below, which passes true.
                if (presetListManager.getSelectedPresetId() == expectedPresetId.longValue()) {
                    //The recycler view was restored to the right place. No need to set it again.
                    final UserPreset preset = presetListManager.getSelectedPreset();
                    Logger.debug(LOG_TAG, "updateViewAdapter - Set preset on Equalizer Fragment. presetId: " + preset.getId() + ": " + preset.getName());

                    displayPreset(preset, false);
                } else {
                    Logger.debug(LOG_TAG, "updateViewAdapter - setRecycleViewToPreset: " + expectedPresetId);
                    int positionToDisplay;
                    // Example: SCROLL_REQUESTED for id 7 followed by INSTALLED for id 7 selects
                    // and scrolls to it, then clears the scroll request; INSTALLED for 7 alone
                    // selects it without scrolling.
                    if (scrollToPresetId == expectedPresetId) {
                        Logger.debug(LOG_TAG, "updateViewAdapter - set selection and scroll to it");
                        positionToDisplay = presetListManager.setCurrentPresetId(expectedPresetId);
                        scrollToPresetId = DEFAULT_SCROLL_TO_PRESET_ID;
                    } else {
                        Logger.debug(LOG_TAG, "updateViewAdapter - set selection without scrolling to it");
                        positionToDisplay = presetListManager.getPositionForPresetId(expectedPresetId.longValue());
                        // The expected id is not in the list, so the device's active preset id is
                        // used instead; if that is missing too, the position stays -1 and is
                        // logged as an error below.
                        if (positionToDisplay == -1) {
                            Logger.debug(LOG_TAG, "updateViewAdapter - position is invalid so grabbing position for installed preset.");
                            expectedPresetId = presetStore.getActivePresetId();
                            positionToDisplay = presetListManager.getPositionForPresetId(expectedPresetId.longValue());
                        }
                        presetListManager.setSelectedItem(positionToDisplay);
                    }

                    if (positionToDisplay != -1) {
                        final UserPreset preset = presetListManager.getPresetAt(positionToDisplay);
                        if (preset != null) {
                            Logger.debug(LOG_TAG, "updateViewAdapter - preset id to display: " + preset.getId());
                            displayPreset(preset, true);
                        } else {
                            Logger.error(LOG_TAG, "updateViewAdapter - preset not found for position: " + positionToDisplay);
                        }
                    } else {
                        Logger.error(LOG_TAG, "updateViewAdapter - invalid preset selected. mExpectedSelectedPresetId: " + expectedPresetId + ", position: " + positionToDisplay);
                    }
                }
            }
        }
    }

    /**
     * A grid tap goes through selectPreset, which the binding subclass runs on the UI thread.
     */
    @Override
    public void onPositionSelected(final int position) {
        Logger.debug(LOG_TAG, "onItemSelected - position: " + position);
        selectPreset(position);
    }

    /**
     * Any open confirmation is replaced; the position captured when this dialog is created is the
     * one removed on confirm.
     */
    @Override
    public void onDeleteClicked(final UserPreset preset,
                                       final int position) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = DialogWrapper.createDialog(getActivity(), true,
                getString(R.string.preset_remove_dialog_title),
                getString(R.string.preset_remove_dialog_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Logger.debug(LOG_TAG, "onDeleteItem - position: " + position);
                        DashboardAnalytics.trackPresetDelete(presetListManager.getPresetAt(position).getName());
                        presetListManager.removePresetAt(position);
                    }
                }, null);
    }

    /**
     * Keeps the selection on the same preset after a drag. With the selection at 3: moving 1 to 4
     * shifts it left to 2, moving 5 to 2 shifts it right to 4, moving 3 itself to 0 takes the
     * selection to 0, and moves that do not cross 3 leave it there.
     */
    @Override
    public void onItemMoved(final int fromPosition, final int toPosition) {
        final int previousSelectionPosition = presetListManager.getAdapterSelectedPosition();
        Logger.debug(LOG_TAG, "onItemReordered - fromPosition: " + fromPosition + ", toPosition: " + toPosition + ", previousSelectionPosition: " + previousSelectionPosition);

        if (fromPosition == previousSelectionPosition) {
            this.presetListManager.setSelectedItem(toPosition);
        } else if (fromPosition < previousSelectionPosition && toPosition >= previousSelectionPosition) {
            final int correctedPosition = previousSelectionPosition - 1;
            presetListManager.setSelectedItem(correctedPosition);
        } else if (fromPosition > previousSelectionPosition && toPosition <= previousSelectionPosition) {
            final int correctedPosition = previousSelectionPosition + 1;
            presetListManager.setSelectedItem(correctedPosition);
        }

        // Track the move of the dragged element to the new position
        DashboardAnalytics.trackPresetMove(this.presetListManager.getPresetAt(toPosition).getName(), toPosition);

        //Save only the adapter's preset list after it's been reordered.
        this.presetListManager.savePresetList();
    }

    /**
     * The list manager decides whether a drag may start from this position.
     */
    @Override
    public boolean canStartDrag(final int fromPosition) {
        return presetListManager.canStartReordering(fromPosition);
    }

    /**
     * Sets the selection, then displays whatever the manager now reports as selected, passing
     * updateEQ true.
     */
    void selectPreset(int position) {
        presetListManager.setSelectedItem(position);

        final UserPreset newSelectedPreset = presetListManager.getSelectedPreset();
        displayPreset(newSelectedPreset, true);
    }

    /**
     * Does nothing for a null preset or a missing or finishing activity. Unless isNoPresetId
     * matches, the shown id becomes the expected selection and is saved as last used, so later
     * adapter loads reselect it.
     */
    void displayPreset(final UserPreset preset, boolean updateEQ) {
        if (preset == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        presetNameView.setText(preset.getName());

        Logger.debug(LOG_TAG, "displayPreset - Set preset on Equalizer Fragment. presetId: " + preset.getId() + ": " + preset.getName() + ". updateEQ: " + updateEQ);
        // Layouts without the equalizer container have no graph to show it on.
        if (equalizerFragment != null) {
            equalizerFragment.setPreset(preset, HeadsetEQMode.INSTALLED, updateEQ);
        }

        if (!isNoPresetId(preset.getId())) {
            Logger.info(LOG_TAG, "displayPreset - setLastUsedPresetId presetId: " + preset.getId() + ". Updateing mExpectedSelectedPresetId.");
            this.expectedPresetId = preset.getId();
            SharedPreferenceAccessor.saveLastUsedPresetId(activity.getApplicationContext(), preset.getId());
        }
    }

    /**
     * True only for a non-null id equal to -22; such presets are displayed but their id is not
     * recorded.
     */
    private boolean isNoPresetId(final Long presetID) {
        return presetID != null && presetID == -22L;
    }

    /**
     * View fields are null-checked because the binding subclass clears them in onDestroyView while
     * the presenter may still call in.
     */
    @Override
    public void showConnected() {
        if (musicPlayerSection != null) {
            musicPlayerSection.updateConnectionState(true);
        }
        setDeviceConnected(true);
    }

    /**
     * Only the mini player shows scanning; drag state is left unchanged.
     */
    @Override
    public void showConnecting() {
        if (musicPlayerSection != null) {
            musicPlayerSection.showScanning();
        }
    }

    /**
     * Disconnecting also turns off drag-to-reorder.
     */
    @Override
    public void showDisconnected() {
        if (musicPlayerSection != null) {
            musicPlayerSection.updateConnectionState(false);
        }
        if (connectedDeviceView != null) {
            connectedDeviceView.showDisconnectedState();
        }
        setDeviceConnected(false);
    }

    @Override
    public void setPlayingState(final boolean isPlaying) {
        if (musicPlayerSection != null) {
            musicPlayerSection.setPlaybackActive(isPlaying);
        }
    }

    /**
     * Must be set before setupViews and onResume, which call the presenter without a null check.
     */
    @Override
    public void setPresenter(final DeviceConnectionContract.Presenter presenter) {
        this.presenter = presenter;
    }


    @Override
    public void setDeviceIcon(final int deviceIconId) {
        if (connectedDeviceView != null) {
            connectedDeviceView.setDeviceIcon(deviceIconId);
        }
    }

    @Override
    public void setDeviceName(final String name) {
        if (connectedDeviceView != null) {
            connectedDeviceView.setDeviceName(name);
        }
    }

    @Override
    public void setBatteryLevel(final int level) {
        if (connectedDeviceView != null) {
            connectedDeviceView.setBatteryLevel(level);
        }
    }
}
