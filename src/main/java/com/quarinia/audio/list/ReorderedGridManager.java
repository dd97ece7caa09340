package com.quarinia.audio.list;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.b.a.a.a.b.k;
import com.b.a.a.a.b.n;
import com.quarinia.audio.adapter.ReorderableListAdapter;
import com.quarinia.audio.util.Logger;
import com.logitech.ue.uecustom.R;

public class ReorderedGridManager {

    private Context context;
    private GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private n reorderHelper;

    /**
     * Fixed two-column vertical grid, built on the application context so no Activity is retained.
     */
    public ReorderedGridManager(Context context, RecyclerView recyclerView) {
        this.context = context.getApplicationContext();
        this.gridLayoutManager = new GridLayoutManager(this.context, 2, GridLayoutManager.VERTICAL, false);

        this.recyclerView = recyclerView;
        this.recyclerView.setLayoutManager(gridLayoutManager);

        com.b.a.a.a.a.c animator = new com.b.a.a.a.a.c();
        this.recyclerView.setItemAnimator(animator);
    }

    /**
     * The adapter is wrapped by the reorder helper, and the helper is attached to the view only
     * after the wrapped adapter is set.
     */
    public void setup(ReorderableListAdapter<?, ?> reorderableAdapter) {
        Logger.debug(ReorderedGridManager.class.getSimpleName(), "setup");

        this.reorderHelper = new n();
        this.reorderHelper.a(new k());
        this.reorderHelper.a(true);
        this.reorderHelper.b(false);
        // The long-press delay that starts a drag comes from a resource, so it can be tuned
        // without code changes.
        this.reorderHelper.a(context.getResources().getInteger(R.integer.dashboard_preset_list_reordering_long_press_timeout));

        RecyclerView.Adapter adapter = this.reorderHelper.a(reorderableAdapter);
        recyclerView.setAdapter(adapter);

        this.reorderHelper.a(recyclerView);
    }

    /**
     * Safe to call more than once or before setup; the helper is released only when it exists. The
     * view reference is dropped regardless.
     */
    public void release() {
        this.recyclerView = null;

        if (this.reorderHelper != null) {
            this.reorderHelper.b();
            this.reorderHelper = null;
        }
    }
}
