/*
 * Drives a preset list shown in a RecyclerView. It finds the PresetListAdapter behind the view,
 * tracks the selected preset, and installs a newly selected preset through PresetManager. It also
 * forwards reorder, delete and save actions to the adapter and to storage. The view is held
 * weakly, so most methods first resolve the adapter and return null, -1 or false, or do nothing,
 * once the view is gone or holds another adapter type. The package fields presetStorage,
 * contentStore and context are not set here; the threaded subclass fills them before use.
 */
package com.quarinia.audio.controller.presets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;
import com.quarinia.audio.adapter.PresetListAdapter;
import com.quarinia.audio.content.PresetBandContentManager;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.DashboardAnalytics;

import java.lang.ref.WeakReference;
import java.util.List;

public class PresetRecycleViewManager {

    PresetManager presetStorage;
    PresetBandContentManager contentStore;
    Context context;
    private UserPreset selectedPreset;

    /**
     * Weak, so this manager does not keep the view alive; hasRecycleView reports whether it is
     * still reachable.
     */
    private WeakReference<RecyclerView> recycleViewRef;

    public void setRecycleView(final RecyclerView view) {
        Logger.debug("PresetRecycleViewManager", "setRecycleView");
        this.recycleViewRef = new WeakReference<>(view);
    }

    public boolean hasRecycleView() {
        return this.recycleViewRef != null && this.recycleViewRef.get() != null;
    }


    /**
     * Takes the adapter's selected position as the selected preset; without an adapter the result
     * is null.
     */
    public void updateSelectedItem() {
        this.selectedPreset= getPresetAt(getCurrentPosition());
        Logger.warn("PresetRecycleViewManager","updateSelectedItem() - "+this.selectedPreset);
    }
    public UserPreset getSelectedPreset(){
        return this.selectedPreset;
    }

    /**
     * Stores the preset at the position. If that preset is not yet installed, it installs it
     * through storage, clears the installed flag on every other listed preset and records
     * analytics. Whenever an adapter exists, it then moves the adapter's selection. Example:
     * picking position 2, holding uninstalled id 7, installs 7 and unflags the rest; picking an
     * installed preset only moves the highlight.
     */
    public void setSelectedItem(int selectedPosition) {
        this.selectedPreset= getPresetAt(selectedPosition);
        Logger.info("PresetRecycleViewManager", "setSelectedItem(UserPreset) - mLastSelectedPreset: "+this.selectedPreset);
        PresetListAdapter adapter=getAdapter();
        if(this.selectedPreset!=null &&!this.selectedPreset.isInstalled()){
            Logger.info("PresetRecycleViewManager", "setSelectedItem(UserPreset) - installing preset");
            this.presetStorage.selectPreset(this.selectedPreset);
            if(adapter!=null) {
                List<UserPreset> items = adapter.getItems();
                for (UserPreset preset : items) {
                    if (preset.getId() != this.selectedPreset.getId()) {
                        preset.setInstalled(false);
                    }
                }
            }
            DashboardAnalytics.trackPresetSelect(this.selectedPreset);
        }
        if(adapter!=null) {
            adapter.setSelectedPosition(selectedPosition);
        }
    }
  public UserPreset getPresetAt(int position){
      PresetListAdapter adapter=getAdapter();
      if(adapter!=null) {
          return adapter.getItem(position);
      }
      return null;
  }

    /**
     * Compares the list position directly with the default preset number, so only that one
     * position is refused.
     */
    public boolean canStartReordering(final int selectedItemPos) {
        boolean canStart = selectedItemPos != PresetManager.getDefaultPresetNumber();
        Logger.debug("PresetRecycleViewManager", "canStartReordering: " + canStart);
        return canStart;
    }


    public int getAdapterSelectedPosition() {
        return getAdapter() != null ? getAdapter().getSelectedPosition() : -1;
    }
    /**
     * Returns -99 when nothing is selected, distinct from the -1 used for missing positions.
     */
    public long getSelectedPresetId(){
        return getSelectedPreset()!=null ?getSelectedPreset().getId():-99;
    }

    /**
     * Accepts the adapter directly or unwrapped one level from a SimpleWrapperAdapter. The cast
     * throws ClassCastException if the wrapped adapter is another type. Any other adapter gives
     * null.
     */
    public PresetListAdapter getAdapter() {
        if (hasRecycleView()) {
            RecyclerView.Adapter obj = this.recycleViewRef.get().getAdapter();
            if (obj instanceof PresetListAdapter) {
                return (PresetListAdapter)obj;
            }
            if(obj instanceof SimpleWrapperAdapter){
                return (PresetListAdapter)((SimpleWrapperAdapter) obj).getWrappedAdapter();
            }
        }
        return null;
    }
    public int getPositionForPresetId(long id){
        if(getAdapter()!=null){
            return getAdapter().findPositionById(id);
        }
        return -1;
    }
    public int getCurrentPosition(){
        if (getAdapter()!=null) {
        return getAdapter().getSelectedPosition();
    }
    return -1;
}
    public boolean isAdapterReordering(){
        if (getAdapter() != null) {
            return getAdapter().isReorderEnabled();
        }
        return  false;
    }

    public void setAdapterEditMode(boolean edit){
        if (getAdapter() != null) {
            getAdapter().setReorderEnabled(edit);
        }
    }


    /**
     * Toggles the adapter's delete-enabled flag.
     */
    public void setAdapterDragEnabled(boolean enabled) {
        if (getAdapter() != null) {
            getAdapter().setDeleteEnabled(enabled);
        }
    }



    /**
     * Hands the adapter's items, in their displayed order, to storage to assign preset numbers, so
     * it belongs after reordering.
     */
    public void savePresetList() {
        Logger.debug("PresetRecycleViewManager", "savePresetList");
        PresetListAdapter adapter = getAdapter();
        if (adapter != null) {
            presetStorage.assignPresetNumbers(adapter.getItems());
        }

    }

    public void setRecycleViewSelection(final int position) {
        if (hasRecycleView()) {
            Logger.debug("PresetRecycleViewManager", "setRecycleViewSelection - setSelection to " + position);
            selectAndScrollTo(this.recycleViewRef.get(), position);
        } else {
            Logger.debug("PresetRecycleViewManager", "setRecycleViewSelection - RecycleView is NOT Set");
        }
    }

    /**
     * Selection runs before scrolling; the threaded subclass reposts both steps to the UI thread.
     */
    public void selectAndScrollTo(final RecyclerView recyclerView,final int position) {
        setSelectedItem(position);
        scrollRecycleViewTo(recyclerView, position);
    }

        /**
         * With no children laid out yet, it jumps straight to the position; otherwise it animates
         * the scroll.
         */
        void scrollRecycleViewTo(final RecyclerView recyclerView,final int position) {
            Logger.debug("PresetRecycleViewManager", "scrollToPosition - recyclerView.getChildCount(): " + recyclerView.getChildCount());
            if (recyclerView.getChildCount() == 0) {
                Logger.debug("PresetRecycleViewManager", "scrollToPosition - Calling scrollToPosition");
                recyclerView.scrollToPosition(position);
            }
            else {
                Logger.debug("PresetRecycleViewManager", "scrollToPosition - Calling smoothScrollToPosition");
                recyclerView.smoothScrollToPosition(position);
            }
        }

    /**
     * Deletes the preset at the position from the app and removes it from the list.
     */
    public void removePresetAt(final int position) {
        PresetListAdapter adapter = getAdapter();
        if (adapter != null) {
            UserPreset preset = adapter.getItem(position);
            // The item is read by position before storage deletes it and the adapter drops it.
            this.presetStorage.deletePreset(preset);
            adapter.removeItem(preset);
        }
    }

    /**
     * Mirrors removePresetAt but saves the preset through updatePreset instead of deleting it, and
     * still removes it from the list.
     */
    public void persistAndApplyPreset(final int position){
        PresetListAdapter adapter = getAdapter();
        if (adapter != null) {
            UserPreset preset = adapter.getItem(position);
            this.presetStorage.updatePreset(preset);
            adapter.removeItem(preset);
        }
    }
    
    /**
     * Returns the adapter position of the id, or -1 with no adapter or no match. Only a found
     * position moves the selection and scroll. Example: id 12 at position 4 selects and scrolls to
     * 4 and returns 4.
     */
    public int setCurrentPresetId(Long id){
        int position=-1;
        PresetListAdapter adapter = getAdapter();
        if (adapter != null) {
            position=adapter.findPositionById(id);
            if (position >= 0) {
                Logger.debug("PresetRecycleViewManager", "setRecycleViewToPreset - preset id: " + id);
                setRecycleViewSelection(position);
            } else {
                Logger.error("PresetRecycleViewManager", "updateViewAdapter - setCurrentPresetIdAsRecycleViewSelection - mExpectedSelectedPresetId - no position in adapter found!");
            }
        }
        return position;
    }

}
