/*
 * Gives a RecyclerView a vertical linear layout built on the application context and, in setup,
 * attaches the adapter as given, without wrapping.
 */
package com.quarinia.audio.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.quarinia.audio.util.Logger;

public class ListManager {

    private Context context;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    public ListManager(Context context, RecyclerView recyclerView) {
        // The application context is stored, so the manager keeps no reference to an Activity.
        this.context = context.getApplicationContext();
        this.layoutManager = new LinearLayoutManager(this.context);

        this.recyclerView = recyclerView;
        this.recyclerView.setLayoutManager(layoutManager);
    }

    public void setup(RecyclerView.Adapter<?> adapter) {
        Logger.debug(ListManager.class.getSimpleName(), "setup");

        this.recyclerView.setAdapter(adapter);
    }
}
