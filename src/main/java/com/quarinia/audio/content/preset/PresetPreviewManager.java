package com.quarinia.audio.content.preset;

import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.util.Logger;

/**
 * Sends presets to the headset in preview mode and restores the installed one afterwards.
 */
public class PresetPreviewManager {

    UserPresetContentManager presetContentManager;
    /**
     * Neither field is set by this class; they must be assigned before use.
     */
    PresetManager presetManager;

    /**
     * Sends the supplied preset to the provided headset service in preview mode.
     */
    public void previewPreset(UserPreset userPreset, HeadsetService headsetService) {
        if (headsetService != null) {
            sendToHeadset(headsetService, userPreset, HeadsetEQMode.PREVIEW);
        } else {
            Logger.error("PresetPreviewManager", "Can not preview preset to headset as headsetService is NULL!");
        }
    }

    /**
     * Sends the installed preset back to the headset.
     */
    public void revertPreview(HeadsetService headsetService) {
        if (headsetService != null) {
            // May be null if nothing is installed, and the next line then throws
            // NullPointerException.
            UserPreset userPreset = getCurrentPreset();

            Logger.info("PresetPreviewManager", "Unpreview preset... Reverting back to preset with ID " + userPreset.getId());
            sendToHeadset(headsetService, userPreset, HeadsetEQMode.INSTALLED);
        }
    }

    /**
     * Gets the current installed preset.
     */
    UserPreset getCurrentPreset() {
        return presetContentManager.findInstalledPreset();
    }

    /*
     * Sends a supplied preset to the provided headset service with the given mode.
     */
    void sendToHeadset(HeadsetService headsetService, UserPreset userPreset, HeadsetEQMode headsetEQMode) {
        Logger.info("PresetPreviewManager", "sendEQToHeadset. Preview preset " + userPreset);
        // The result is ignored, so a preview with no connected device fails silently.
        presetManager.sendPresetToHeadset(headsetService, userPreset, headsetEQMode);
    }
}
