/*
 * Turns a RecyclerView into a two-column vertical grid whose items are reordered by drag and drop:
 * setup wraps the reorderable adapter in the library's drag-drop manager and attaches it, and
 * release detaches it.
 */
package com.quarinia.audio.list;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.BasicSwapTargetTranslationInterpolator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.quarinia.audio.adapter.ReorderableListAdapter;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

public class ReorderedGridManager {

    private Context context;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private RecyclerViewDragDropManager reorderHelper;

    public ReorderedGridManager(Context context, RecyclerView recyclerView) {
        this.context = context.getApplicationContext();
        // Two columns, vertical scrolling, not reversed.
        this.gridLayoutManager = new GridLayoutManager(this.context, 2, GridLayoutManager.VERTICAL, false);

        this.recyclerView = recyclerView;
        this.recyclerView.setLayoutManager(gridLayoutManager);

        com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator animator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        this.recyclerView.setItemAnimator(animator);
    }

    public void setup(ReorderableListAdapter<?, ?> reorderableAdapter) {
        Logger.debug(ReorderedGridManager.class.getSimpleName(), "setup");

        this.reorderHelper = new RecyclerViewDragDropManager();
        this.reorderHelper.setSwapTargetTranslationInterpolator(new BasicSwapTargetTranslationInterpolator());
        // A drag starts only after a long press held for the resource-defined timeout; moving a
        // finger alone never starts one, so the grid still scrolls normally.
        this.reorderHelper.setInitiateOnLongPress(true);
        this.reorderHelper.setInitiateOnMove(false);
        this.reorderHelper.setLongPressTimeout(context.getResources().getInteger(R.integer.dashboard_preset_list_reordering_long_press_timeout));

        // The RecyclerView gets the wrapper, not reorderableAdapter itself.
        RecyclerView.Adapter adapter = this.reorderHelper.createWrappedAdapter(reorderableAdapter);
        recyclerView.setAdapter(adapter);

        this.reorderHelper.attachRecyclerView(recyclerView);
    }

    /**
     * Drops the RecyclerView and releases the drag manager; the null check lets release run before
     * setup or twice, but setup cannot follow release since recyclerView is then null.
     */
    public void release() {
        this.recyclerView = null;

        if (this.reorderHelper != null) {
            this.reorderHelper.release();
            this.reorderHelper = null;
        }
    }
}
