package com.quarinia.audio.content.preset;

import android.content.Context;

import com.a.equalizer.DeviceType;
import com.a.equalizer.EqSettings;
import com.quarinia.audio.content.PresetBandContentManager;
import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.controller.event.PresetActionBroadcastHandler;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.service.HeadsetServiceShortTermAccessor;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.NumberUtils;
import com.quarinia.audio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Front for preset lookup, installation, headset pushes and ordering. Its collaborators are set by
 * subclasses.
 */
public class PresetManager {

    Context context;
    UserPresetContentManager presetContentManager;
    PresetInstallationManager installationManager;
    PresetPreviewManager previewManager;
    PresetBandContentManager bandContentManager;
    HeadsetServiceShortTermAccessor headsetConnector;

    public Long getActivePresetId() {
        UserPreset installed = presetContentManager.findInstalledPreset();
        if (installed != null) // Check if preset is null
            return installed.getId();
        // -1 stands for no installed preset, since real ids are looked up from storage.
        return -1L; // Unknown active ID
    }

    /**
     * Gets the current installed user preset, or the default preset if none is installed.
     */
    public UserPreset getCurrentPreset() {
        UserPreset preset = presetContentManager.findInstalledPreset();
        if (preset != null)
            return preset;
        return getDefaultPreset();
    }

    public UserPreset getDefaultPreset() {
        return presetContentManager.findDefaultPreset();
    }

    /**
     * Throws NullPointerException inside loadPresetBands if no preset exists for the id.
     */
    public UserPreset getPreset(long userPresetId) {
        UserPreset userPreset = presetContentManager.findForId(userPresetId);
        // Populate this with its preset bands.
        loadPresetBands(userPreset);
        return userPreset;
    }

    public List<PresetBand> loadPresetBands(UserPreset userPreset) {
        List<PresetBand> userPresetBands = bandContentManager.findByPresetId(userPreset.getId());
        userPreset.setPresetBands(userPresetBands);
        Logger.info("PresetManager", "populateUserPresetBands -  user Preset Id: " + userPreset.getId() + ". Number of bands found: " + userPresetBands.size());

        // The headset EQ takes exactly 5 bands; fewer than 5 are kept as they are and later
        // refused by convertToEqPreset.
        if (userPresetBands.size() != 5) {
            Logger.error("PresetManager", "populateUserPresetBands - The wrong number of preset bands were retrieved - " + userPresetBands.size() + " bands were found. Extracting 5 of them for use.");
            userPresetBands = extractRequiredBands(userPresetBands);
            // Need to get 5 bands that can be used.
            userPreset.setPresetBands(userPresetBands);
        }

        return userPresetBands;
    }

    /**
     * Sends the supplied preset to the headset (preview state).
     */
    public void previewPreset(UserPreset userPreset, HeadsetService headsetService) {
        previewManager.previewPreset(userPreset, headsetService);
    }

    /**
     * Uninstalls a preset, reverting back to the default preset.
     */
    public void uninstallPreset(UserPreset userPreset) {
        if (userPreset.isInstalled()) {
            // Runs on a background executor, so storage may still show this preset installed just
            // after the call.
            installationManager.resetToDefault();
            userPreset.setInstalled(false);
        }
    }

    /**
     * Installs the supplied preset and requests scrolling to it.
     */
    public void selectPreset(UserPreset userPreset) {
        installationManager.install(userPreset);
        // The in-memory flag is set at once, even though the database update runs later and may
        // fail.
        userPreset.setInstalled(true);
        Logger.info("PresetManager", "Post ScrollToPresetEvent - userPreset: " + userPreset.getId());
        PresetActionBroadcastHandler.broadcastPresetScrollRequest(userPreset.getId());
    }

    /**
     * Updates the supplied preset in the app and pushes changes to the headset if necessary.
     */
    public void updatePreset(UserPreset userPreset) {
        persistPreset(userPreset, false, true);
    }

    /**
     * Marks the preset as deleted; an installed preset is first uninstalled and the default pushed
     * to the headset.
     */
    public void deletePreset(UserPreset userPreset) {
        uninstallPresetPushingToHeadset(userPreset);
        presetContentManager.deletePreset(userPreset, false, true);
    }

    /**
     * Updates the supplied preset in the app.
     * <p/>
     * Object provided should already be updated in memory, this is just for persistence.
     */
    private void persistPreset(UserPreset userPreset, boolean createNew, boolean uninstallAndUpdateHeadset) {
        // An installed preset being edited is first uninstalled and the default pushed to the
        // headset, so the headset never keeps stale bands.
        uninstallPresetPushingToHeadset(userPreset);

        presetContentManager.savePreset(userPreset, createNew);
    }

    private void uninstallPresetPushingToHeadset(UserPreset userPreset) {
        if (userPreset.isInstalled()) {
            uninstallPreset(userPreset);

            headsetConnector.accessHeadsetService(new HeadsetServiceShortTermAccessor.AccessCallback() {
                @Override
                public void onServiceAvailable(HeadsetService headsetService) {
                    Logger.info("PresetManager", "uninstallPresetRevertingToDefaultPushingChangeToHeadset - run");

                    if (sendPresetToHeadset(headsetService, getDefaultPreset(), HeadsetEQMode.INSTALLED)) {
                        Logger.info("PresetManager", "uninstallPresetRevertingToDefaultPushingChangeToHeadset - Default preset sent to headset. syncUserPresetData.");

                        NotificationCenter.displayNotification(context.getString(R.string.active_preset_updated_on_headset_message), 1000L);
                    }
                }
            });
        }
    }

    /**
     * Gets the first available preset number for use with a new preset.
     */
    public int getNewPresetNumber() {
        return presetContentManager.getMaxPresetOrder() + 1;
    }

    public static int getFirstPresetNumber() {
        return 1;
    }

    public static int getDefaultPresetNumber() {
        return 0;
    }

    /**
     * Assigns numbers to the non-default presets based on their order.
     */
    public void assignPresetNumbers(List<UserPreset> orderedPresets) {
        // Numbering starts at 2: 0 is the default preset, and 1 is skipped by this method. For
        // example, presets [default, A, B] give A=2 and B=3.
        int orderNumber = getFirstPresetNumber() + 1;

        for (UserPreset userPreset : orderedPresets) {
            if (userPreset.isDefaultPreset())
                continue;

            presetContentManager.updatePresetOrder(userPreset, orderNumber);
            ++orderNumber;
        }
    }

    /**
     * Finds the id of the USER preset that matches the supplied EQ settings.
     */
    public Long findPresetIdByEq(EqSettings equalizerPreset) {
        return presetContentManager.findMatchingPresetId(equalizerPreset);
    }

    /**
     * Sends the supplied preset to the provided headset service.
     */
    public boolean sendPresetToHeadset(HeadsetService headsetService, UserPreset userPreset, HeadsetEQMode headsetEQMode) {
        if (headsetService != null && userPreset != null) {
            DeviceType connectedDevice = headsetService.getConnectedDeviceType();
            if (connectedDevice != null) {
                Logger.info("PresetManager", "sendPresetToHeadset - " + connectedDevice + ": " + userPreset);
                headsetService.sendEq(convertToEqPreset(userPreset), headsetEQMode);
                return true;
            } else {
                Logger.info("PresetManager", "sendPresetToHeadset - No connected headset");
                return false;
            }
        }

        return false;
    }

    /**
     * Converts a {@link UserPreset} to an EQ {@link EqSettings}.
     */
    public static EqSettings convertToEqPreset(UserPreset userPreset) {
        Logger.info("PresetManager", "convertPreset from EQ - UserPreset id: " + userPreset.getId());
        // The 5 here matches the five-band check below.
        EqSettings equalizerPreset = new EqSettings((byte) 5);
        equalizerPreset.setBit2Flag(userPreset.isBaseBoost());
        equalizerPreset.setBit1Flag(userPreset.isLoudnessEnhancer());

        List<PresetBand> presetBands = userPreset.getPresetBands();
        // Bands are sorted before indexing, so band slot i follows PresetBand's natural order. A
        // wrong count sends flags with no bands set.
        if (presetBands != null && presetBands.size() == 5) {
            Collections.sort(presetBands);

            for (int i = 0; i < presetBands.size(); i++) {
                PresetBand presetBand = presetBands.get(i);
                setBand(equalizerPreset, i, presetBand);
            }
        } else {
            Logger.error("PresetManager", "Can not convert Preset Bands for Preset with ID " + userPreset.getId() + " to EQ, as suitable preset bands not supplied. presetBands: " + presetBands);
        }

        return equalizerPreset;
    }

    private static void setBand(EqSettings equalizerPreset, int i, PresetBand presetBand) {
        equalizerPreset.setBand((byte) i, Math.round(presetBand.getHz()), NumberUtils.roundDown(presetBand.getQ()), Math.round(presetBand.getDb()));
    }

    /**
     * Extracts five preset bands from the preset bands provided, keyed by their band number.
     */
    public static List<PresetBand> extractRequiredBands(List<PresetBand> presetBands) {
        // Fewer than 5 bands are returned unchanged, so the result can still have fewer than 5.
        if (presetBands.size() < 5) {
            Logger.error("PresetManager", "extractNumberOfBandsRequired - Only " + presetBands.size() + " supplied.");
            return presetBands;
        } else {
            Collections.sort(presetBands);
            Map<Integer, PresetBand> bandsToUse = new HashMap<>(5);

            for (PresetBand presetBand : presetBands) {
                // Band numbers start at 1 and map to keys 0-4; duplicates keep the last one after
                // sorting.
                int band = presetBand.getBandNumber() - 1;
                bandsToUse.put(band, presetBand);
            }

            // Out-of-range or missing band numbers fall back to the first 5 sorted bands; stray
            // keys outside 0-4 are dropped first, so the result holds exactly 5.
            if (bandsToUse.size() != 5) {
                Logger.error("PresetManager", "extractNumberOfBandsRequired - Could not get 5 assigned bands.");
                bandsToUse.clear();
                for (int i = 0; i < 5; i++) {
                    bandsToUse.put(i, presetBands.get(i));
                }

                Logger.error("PresetManager", "extractNumberOfBandsRequired - Used first 5 bands to store.");
            }

            // HashMap order is not guaranteed, so callers should sort again before indexing by
            // band.
            return new ArrayList<>(bandsToUse.values());
        }
    }

}
