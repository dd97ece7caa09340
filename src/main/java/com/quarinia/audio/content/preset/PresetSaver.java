/*
 * Saves a UserPreset through a UserPresetContentManager on an AsyncTask and reports the outcome to
 * an optional listener on the UI thread. Each save call builds and executes a fresh SaveTask. The
 * task first applies any non-null name, description and group name to the preset, then either
 * turns it into a new custom preset or keeps it as an update, and finally hands it to the content
 * manager. The contentManager field is not assigned here, so a subclass has to set it before the
 * first save.
 */
package com.quarinia.audio.content.preset;

import android.os.AsyncTask;

import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PresetSaver {
    /**
     * Package-private so a subclass can inject it; it must be set before any save, because the
     * background task calls it unconditionally.
     */
    UserPresetContentManager contentManager;
    private SaveListener listener;

    public interface SaveListener {
        /**
         * result is whatever the content manager returned; updateBands is true only when an
         * existing preset was updated (saveAsNew false), whatever updateBands flag was passed to
         * the save.
         */
        void onPresetSaved(UserPreset userPreset, boolean result, boolean updateBands, boolean saveAsNew);
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    public void savePreset(PresetManager service, UserPreset userPreset) {
        // Plain update of an existing preset: no metadata changes, saveAsNew false and bands
        // written (updateBands true). Index 0 has no effect on this path, because only the
        // new-preset branch reads presetIndex.
        savePresetWithOptions(service, userPreset, 0, null, null, null, false, true);
    }

    public void savePresetWithOptions(PresetManager service, UserPreset userPreset,
                                      int presetIndex, String presetName,
                                      String presetDescription, String presetGroupName,
                                      boolean saveAsNew, boolean updateBands) {
        SaveTask task = new SaveTask();
        task.setService(service);
        task.setPreset(userPreset);
        task.setPresetIndex(presetIndex);
        task.setPresetName(presetName);
        task.setDescription(presetDescription);
        task.setGroupName(presetGroupName);
        task.setSaveAsNew(saveAsNew);
        task.setUpdateBands(updateBands);
        // AsyncTask.execute has to be called on the UI thread; the task then mutates the caller's
        // preset object in place on a background thread.
        task.execute();
    }

    private class SaveTask extends AsyncTask<Void, Void, Void> {
        private PresetManager service;
        private UserPreset preset;
        private boolean saveAsNew;
        private int presetIndex;
        private String presetName;
        private String description;
        private String groupName;
        /**
         * Boxed so they stay null until doInBackground assigns them; onPostExecute unboxes both
         * when it calls the listener.
         */
        private Boolean saveResult = null;
        private Boolean bandsUpdated = null;
        private boolean updateBands;

        public void setService(PresetManager service) {
            this.service = service;
        }

        public void setPreset(UserPreset preset) {
            this.preset = preset;
        }

        public void setPresetIndex(int presetIndex) {
            this.presetIndex = presetIndex;
        }

        public void setPresetName(String presetName) {
            this.presetName = presetName;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public void setUpdateBands(boolean updateBands) {
            this.updateBands = updateBands;
        }

        public void setSaveAsNew(boolean saveAsNewPreset) {
            this.saveAsNew = saveAsNewPreset;
        }

        @Override
        protected Void doInBackground(Void... params) {
            bandsUpdated = false;


            if (presetName != null) {
                preset.setName(presetName);
            }

            if (description != null) {
                preset.setDescription(description);
            }

            if (groupName != null) {
                // The group name is stored as the preset's icon.
                preset.setIcon(groupName);
            }


            if (saveAsNew) {
                Logger.debug("PresetSaverManager", "savePreset - saving as new preset");
                // Example: saving a predefined preset with saveAsNew at index 3 gives a removable
                // custom preset with id 0, order 3, version 1, a null presetId and its own copied
                // bands.
                preset.setId(0L);
                preset.setOrder(presetIndex);
                preset.setCustomEq(true); // mark it as a custom EQ
                preset.setRemovable(true);
                preset.setPresetBands(copyBands(preset.getPresetBands()));
                preset.setDefaultPreset(false);
                preset.setPredefinedPreset(false);
                preset.setVersion(1);
                preset.setPresetId(null);
            } else {
                Logger.debug("PresetSaverManager", "savePreset - updating existing preset: " + preset.getId());
                bandsUpdated = true;
            }

            // save the preset data
            saveResult = contentManager.savePreset(preset, updateBands);

            Logger.debug("PresetSaverManager", "saveAsNewPreset: " + saveAsNew + ", updateBands: " + updateBands);

            return null;
        }

        /**
         * Builds a new list holding copy() of each band, so the new preset does not keep the band
         * objects of the list it started from; an empty list gives an empty list.
         */
        private List<PresetBand> copyBands(List<PresetBand> originalBands) {
            List<PresetBand> bands = new ArrayList<>();
            for (PresetBand originalBand : originalBands) {
                bands.add(originalBand.copy());
            }

            return bands;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground; when no listener is set, the save result
            // is dropped.
            if (listener != null) {
                listener.onPresetSaved(preset, saveResult, bandsUpdated, saveAsNew);
            }
        }
    }
}
