/*
 * Checks EQ settings reported by the headset against the app's current preset, off the calling
 * thread. If no stored preset matches the settings, or the headset is in INSTALLED mode and the
 * match is a different preset, it loads the current preset's bands, sends the preset to the
 * headset and posts a notification. Afterwards it selects the current preset if that preset is not
 * marked installed. setHeadsetService must be called first, because handling stops right after the
 * preset lookup while the service is null.
 */
package com.quarinia.audio.controller.presets;

import android.content.Context;
import android.os.AsyncTask;

import com.a.equalizer.EqSettings;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.controller.HeadsetEQMode;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.service.HeadsetService;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * HeadsetEQListener
 * Listens for EQ on the headset and will push the active Preset if
 * it is out of date.
 */
public class HeadsetEQListener implements HeadsetService.EqListener {


    private HeadsetService headsetService;
    private PresetManager presetStorage;
    /**
     * Read once from the context's string resources at construction; background handling then uses
     * the stored text without the context.
     */
    private final String installedMessage;


    public HeadsetEQListener(Context context, PresetManager presetStorage) {
        this.presetStorage = presetStorage;
        installedMessage = context.getString(R.string.active_preset_updated_on_headset_message);
    }

    public void setHeadsetService(HeadsetService headsetService) {
        this.headsetService = headsetService;
    }

    /**
     * Passes the settings to AsyncTask's shared thread pool, so storage lookups and headset sends
     * stay off the caller's thread and several reports can be handled in parallel.
     */
    @Override
    public void onEqSupplied(final EqSettings supplied) {
        new AsyncTask<EqSettings,Void,Void>(){
            @Override
            protected Void doInBackground(EqSettings... params) {
                handleEqReturned(params[0]);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, supplied);
    }

   void handleEqReturned(final EqSettings supplied) {

        // The lookup runs even without a service; its result is used only after the null check
        // below.
        Long matchingPresetId = this.presetStorage.findPresetIdByEq(supplied);
        Logger.debug("HeadsetEQListener", "onEQReturned - matching Preset Id: " + matchingPresetId);
        if (this.headsetService == null) {
            return;
        }
        UserPreset expectedPreset = this.presetStorage.getCurrentPreset();


        // A null match always triggers the push; a found match triggers it only through
        // isEqMismatch. Example: match id 3, current id 5, mode INSTALLED gives a push; equal ids,
        // or any other mode, give none. getCurrentPreset must not return null here.
        if (matchingPresetId == null || isEqMismatch(matchingPresetId, expectedPreset.getId())) {
            Logger.warn("HeadsetEQListener", "onEQReturned - (currentEQPresetId != " + expectedPreset.getId() +
                    "). So we will update the EQ on the headset to match.");
            Logger.debug("HeadsetEQListener", "onEQReturned - currentEQPresetId is now: " + expectedPreset.getId());
            Logger.debug("HeadsetEQListener", "onEQReturned - push installed preset to headset");
            // The bands are loaded into the same preset object that is then sent.
            this.presetStorage.loadPresetBands(expectedPreset);
            notifyHeadsetOfExpectedEQ(expectedPreset);

        } else {
            Logger.debug("HeadsetEQListener", "onEQReturned - EQ matches currently installed/expected for device type preset");
        }
        // Runs whether or not a push happened.
        if(!expectedPreset.isInstalled()) {
            Logger.warn("HeadsetEQListener", "Install preset associated with the Device Type");
            this.presetStorage.selectPreset(expectedPreset);
        }

    }

    /**
     * Uses equals on the boxed ids because == would compare Long references, which can differ for
     * equal values.
     */
    private boolean isEqMismatch(final Long supplied, final Long expected) {
        return this.headsetService != null && this.headsetService.getEqMode() == HeadsetEQMode.INSTALLED && !supplied.equals(expected);
    }

    /**
     * Does nothing without a service. After sending, it posts the stored message as a sticky
     * notification with delay 1000, which is shown once a view is registered with
     * NotificationCenter.
     */
    void notifyHeadsetOfExpectedEQ(final UserPreset expectedPreset) {
        if(headsetService!=null) {
            Logger.debug("HeadsetEQListener", "notifyHeadsetOfExpectedEQ - " + expectedPreset);
            this.presetStorage.sendPresetToHeadset(headsetService, expectedPreset, HeadsetEQMode.INSTALLED);
            NotificationCenter.displayNotification(installedMessage,1000L);
        }
    }
}
