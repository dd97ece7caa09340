/*
 * Sets up a RecyclerView as an expandable group list. The constructor gives it a vertical linear
 * layout and an item animator with change animations off. setup wraps the given adapter in the
 * library's expandable item manager, built from the saved state, and attaches it. The manager
 * registers itself for the library's group expand and collapse events and forwards each group
 * index to an optional GroupListener.
 */
package com.quarinia.audio.list;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.quarinia.audio.adapter.ExpandableGuideAdapter;
import com.quarinia.audio.util.Logger;

public class ExpandableListManager implements RecyclerViewExpandableItemManager.OnGroupCollapseListener, RecyclerViewExpandableItemManager.OnGroupExpandListener {

    /**
     * Receives group indices, not flat row positions; the fromUser flag and payload from the
     * library are not passed on.
     */
    public static interface GroupListener {
        public void onGroupExpanded(int groupIndex);

        public void onGroupCollapsed(int groupIndex);
    }

    private GroupListener listener;

    private Context context;
    private LinearLayoutManager layoutManager;
    private RecyclerViewExpandableItemManager expandableController;
    private RecyclerView recyclerView;

    public ExpandableListManager(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.layoutManager = new LinearLayoutManager(this.context);

        this.recyclerView = recyclerView;
        this.recyclerView.setLayoutManager(layoutManager);

        com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator itemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator();
        // With change animations off, updated rows are not animated as changes.
        itemAnimator.setSupportsChangeAnimations(false);
        this.recyclerView.setItemAnimator(itemAnimator);
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the constructor's layout manager already set; the saved state passed in is what the
     * expandable manager is created from.
     */
    public void setup(Parcelable savedState, ExpandableGuideAdapter adapter) {
        Logger.debug(ExpandableListManager.class.getSimpleName(), "setup");

        this.expandableController = new RecyclerViewExpandableItemManager(savedState);
        expandableController.setOnGroupExpandListener(this);
        expandableController.setOnGroupCollapseListener(this);

        RecyclerView.Adapter wrappedAdapter = expandableController.createWrappedAdapter(adapter);
        recyclerView.setAdapter(wrappedAdapter);
        // Size is not fixed, as expanding or collapsing groups changes the number of rows.
        recyclerView.setHasFixedSize(false);

        expandableController.attachRecyclerView(recyclerView);
    }

    // group expanded
    @Override
    public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        Logger.debug(ExpandableListManager.class.getSimpleName(), "onGroupExpand - groupPosition: " + groupPosition + ", fromUser: " + fromUser);
        // Events are dropped while no listener is set; setListener can be called before or after
        // setup.
        if (listener != null) {
            listener.onGroupExpanded(groupPosition);
        }
    }

    // group collapsed
    @Override
    public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
        Logger.debug(ExpandableListManager.class.getSimpleName(), "onGroupCollapse - groupPosition: " + groupPosition + ", fromUser: " + fromUser);
        if (listener != null) {
            listener.onGroupCollapsed(groupPosition);
        }
    }
}
