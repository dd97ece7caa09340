/*
 * Shows UserPreset rows in a reorderable list whose look and touch handling depend on two mode
 * flags, reorder and delete. Toggling either flag rebinds every row. The constructor and setItems
 * both select the position of the first installed preset, or 0 when none is installed. A drag
 * needs both the base check and reorder mode, and drops are confined to the positions after the
 * default preset number. Each holder caches the preset and position from its last bind, and its
 * listeners use those cached values: row taps go to the base adapter's item listener, and delete
 * taps go to the PresetClickListener.
 */
package com.quarinia.audio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.quarinia.audio.content.preset.PresetManager;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.touch.LongPressTouchListener;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.imageloading.PresetImageHandler;
import com.quarinia.audio.R;

import java.util.List;

public class PresetListAdapter extends ReorderableListAdapter<PresetListAdapter.PresetViewHolder, UserPreset> {

    private PresetImageHandler presetIconLoader;
    private boolean reorderEnabled;
    private boolean deleteEnabled;

    private PresetClickListener clickListener;

    public PresetListAdapter(Context context, PresetImageHandler presetIconLoader, List<UserPreset> presets) {
        // No selection listener is passed to the base adapter; notifySelected checks
        // getItemListener for null before using it.
        super(context, presets, null);
        this.reorderEnabled = false;
        this.deleteEnabled = false;
        this.presetIconLoader = presetIconLoader;

        // Selection is computed from the initial list so the installed preset is highlighted on
        // first display.
        initSelected(presets);
    }

    @Override
    public void setItems(List<UserPreset> presets) {
        super.setItems(presets);
        // Replacing the items recomputes the selection, because the installed preset may now sit
        // at a different position.
        initSelected(presets);
    }

    private void initSelected(List<UserPreset> presets) {
        Logger.info("PresetListAdapter", "initSelected");
        // With a null list the previous selected position is kept unchanged.
        if (presets != null) {
            setSelectedPosition(findInstalledPosition(presets));
        }
    }

    public PresetClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(PresetClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isReorderEnabled() {
        return reorderEnabled;
    }

    public void setReorderEnabled(boolean reorderEnabled) {
        this.reorderEnabled = reorderEnabled;
        // Rebinding all rows makes bind swap the touch and click listeners and redo the drag and
        // delete visibility for the new mode.
        notifyDataSetChanged();
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
        notifyDataSetChanged();
    }

    @Override
    public boolean canStartDrag(ReorderableListAdapter.ReorderableViewHolder holder, int position, int x, int y) {
        // The base answer comes from the ReorderListener, or is true when none is set; reorder
        // mode must also be on.
        return super.canStartDrag(holder, position, x, y) && isReorderEnabled();
    }

    @Override
    public ItemDraggableRange createItemDragBehavior(ReorderableListAdapter.ReorderableViewHolder holder, int position) {
        if (getItemCount() > 1) {
            // Worked example: if getDefaultPresetNumber returns 0 and there are 5 rows, drops are
            // limited to positions 1 to 4, so nothing can be dragged onto or above the default
            // slot.
            return new ItemDraggableRange(PresetManager.getDefaultPresetNumber() + 1, getItemCount() - 1);
        }
        // With one row or none, the base method is used, and it returns null.
        return super.createItemDragBehavior(holder, position);
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View presetView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_preset, parent, false);
        return new PresetViewHolder(this, presetView, presetIconLoader);
    }

    @Override
    public void onBindItem(PresetViewHolder holder, int position) {
        holder.bind(getItem(position), position);
    }

    @Override
    public long getStableId(int position) {
        // The preset's own id is the stable id, so a row keeps its identity while it moves.
        return getItem(position).getId();
    }

    /**
     * Linear scan over the rows; returns -1 when no row has the id.
     */
    public int findPositionById(long id) {
        for (int position = 0; position < getItemCount(); position++) {
            if (id == getItemId(position)) return position;
        }
        return -1;
    }

    /**
     * Returns the first installed preset; if none is installed, or the list is empty, it falls
     * back to 0.
     */
    private int findInstalledPosition(List<UserPreset> presets) {
        for (int position = 0; position < presets.size(); position++) {
            if (presets.get(position).isInstalled()) return position;
        }
        return 0;
    }

    public static class PresetViewHolder extends ReorderableListAdapter.ReorderableViewHolder {
        private PresetImageHandler presetIconLoader;

        private final TextView nameView;
        private final ImageView iconView;
        private final ImageView selectedView;
        private final ImageView dragView;

        private final ViewGroup deleteView;

        /**
         * True between onLongPressStart and onLongPressEnd, so bind can tell that the row is
         * shrunk on purpose.
         */
        private boolean pressed = false;
        private View.OnClickListener itemClickListener;
        private LongPressTouchListener touchListener;

        private UserPreset preset;
        private int position;

        /**
         * Cached loader answer; while it is false, each bind offers this icon view to the loader
         * so that the dashboard image size can be recorded.
         */
        private boolean hasDashboardWidth = false;

        private PresetListAdapter adapter;

        public PresetViewHolder(PresetListAdapter adapter, View itemView, PresetImageHandler presetIconLoader) {
            super(itemView);
            this.presetIconLoader = presetIconLoader;
            this.adapter = adapter;

            //get View Hierarchy.
            this.nameView = (TextView)itemView.findViewById(R.id.presetNameTextView);
            this.iconView = (ImageView)itemView.findViewById(R.id.presetIconImageView);
            this.selectedView = (ImageView)itemView.findViewById(R.id.selected_image);
            this.dragView = (ImageView)itemView.findViewById(R.id.drag_image_button);
            this.deleteView = (ViewGroup)itemView.findViewById(R.id.delete_image_button);

            itemView.setClickable(true);
            initListeners();

            // Checked once per holder; bind keeps retrying until the loader reports a width.
            hasDashboardWidth = this.presetIconLoader.hasDashboardImageWidth();
        }

        private void initListeners() {
            // Used outside reorder mode: it shrinks the row to 95% during a long press, restores
            // it on release, and treats touch-up as a selection.
            touchListener = new LongPressTouchListener() {
                @Override
                public void onLongPressStart() {
                    Logger.info("PresetListAdapter", "onPresetPressed");
                    pressed = true;
                    itemView.setScaleX(0.95f);
                    itemView.setScaleY(0.95f);
                }

                @Override
                public void onLongPressEnd() {
                    Logger.info("PresetListAdapter", "onPresetReleased");
                    pressed = false;
                    itemView.setScaleX(1f);
                    itemView.setScaleY(1f);
                }

                @Override
                public void onTouchUp() {
                    notifySelected();
                }
            };

            // Used in reorder mode in place of the touch listener.
            itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifySelected();
                }
            };

            // Uses the preset and position cached by the most recent bind, not values captured
            // when the holder was created.
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter.getClickListener() != null) {
                        adapter.getClickListener().onDeleteClicked(preset, position);
                    }
                }
            });
        }

        /**
         * Reports the position cached by bind; nothing is sent if no item listener is set on the
         * adapter.
         */
        private void notifySelected() {
            Logger.info("PresetListAdapter", "onClickItem -  position " + position + ", mAdapter.getOnItemSelectedListener(): " + adapter.getItemListener());
            if (adapter.getItemListener() != null) {
                adapter.getItemListener().onPositionSelected(position);
            }
        }

        /**
         * Null-aware inequality. For example, ("a", null) and (null, "b") give true, (null, null)
         * gives false, and ("a", "a") gives false.
         */
        private boolean isDifferent(String a, String b) {
            // only a is null
            return (a == null && b != null)
                    // only b is null
                    || (a != null && b == null)
                    // both set but not equal
                    || (a != null && !a.equals(b));
        }

        /**
         * The icon is reloaded only on the first bind of this holder or when the icon name differs
         * from the one bound last, which avoids a reload each time the flags change.
         */
        public void bind(final UserPreset preset, final int position) {
            // if this is the first bind
            if(this.preset == null
                    // else if the icon name has changed
                    || isDifferent(preset.getIcon(), this.preset.getIcon())) {
                presetIconLoader.loadImage(iconView, preset.getIcon());
            }

            nameView.setText(preset.getName());

            /*

            BEGIN Cache fields

             */

            // cache preset and adapter position
            this.preset = preset;
            this.position = position;

            /*

            BEGIN Apply FLAGS and/or STATE SPECIFIC behavior

             */
            Logger.debug("PresetListAdapter", "bind - presetId: " + preset.getId()
                    + ", presetName: " + preset.getName()
                    + ", icon: " + preset.getIcon()
                    + ", position: " + position
                    + ", installed: " + preset.isInstalled());

            // ensure we are not scaled down
            if (!pressed) {
                // Skipped while a long press is active, so a rebind during the press keeps the 95%
                // shrink; onLongPressEnd restores the full size.
                itemView.setScaleX(1f);
                itemView.setScaleY(1f);
            }

            // if we're in reorder mode
            if (adapter.isReorderEnabled()) {
                // remove the touch listener that applies the scale effect
                itemView.setOnTouchListener(null);
                // use the normal onClick
                itemView.setOnClickListener(itemClickListener);
            }
            else {
                // set the custom touch listener to give the scale effect, and check for click
                itemView.setOnTouchListener(touchListener);
            }

            // set rootview's selected state according to preset's installed value
            boolean installed = preset.isInstalled();

            itemView.setSelected(installed);

            // selected image = preset's installed value && mDeleteEnabled
            selectedView.setVisibility(installed && adapter.isDeleteEnabled() ? View.VISIBLE : View.GONE);

            // drag image = adapter's reorder value && item's position does not match the default preset number
            dragView.setVisibility(adapter.isReorderEnabled() && (position != PresetManager.getDefaultPresetNumber() )
                    ? View.VISIBLE
                    : View.GONE);

            // delete image requires that adapter's reorder value and preset's removable value be true to be displayed, otherwise it is gone
            if(adapter.isReorderEnabled() && preset.isRemovable()) {
                deleteView.setVisibility(View.VISIBLE);
            }
            else {
                deleteView.setVisibility(View.GONE);
            }


            // The loader is given the bound icon view, then asked again whether it now has a
            // width; once it does, this step stops running for this holder.
            if (!hasDashboardWidth) {
                presetIconLoader.storeDashboardImageValues(iconView);
                hasDashboardWidth = presetIconLoader.hasDashboardImageWidth();
            }
        }
    }

    /**
     * Receives delete taps with the preset and position from the row's last bind.
     */
    public interface PresetClickListener {
        void onDeleteClicked(UserPreset preset, int position);
    }


}
