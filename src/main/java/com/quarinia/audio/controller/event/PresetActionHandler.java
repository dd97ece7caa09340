/*
 * Callback contract that receives each preset action with the affected preset id.
 */
package com.quarinia.audio.controller.event;

public interface PresetActionHandler {

    void onPresetAction(PresetActionType action,long presetId);

}
