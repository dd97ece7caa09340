package com.quarinia.audio.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.ui.GraphViewGroup;
import com.logitech.ue.uecustom.R;

/**
 * Subclass that finds the views, fetches the preset manager and decides which thread graph updates
 * and headset calls run on.
 */
public final class EqualizerGraphFragmentWithViews extends EqualizerGraphFragment implements org.a.a.b.a_2, org.a.a.b.b_2 {
    private View contentView;
    private final org.a.a.b.c viewInjector = new org.a.a.b.c();

    @Override
    public void a(Bundle savedInstanceState) {
        // The preset manager is set before the base create runs, because a restored preset may
        // already need it to load its bands.
        org.a.a.b.c previousViewInjector = org.a.a.b.c.a(this.viewInjector);
        this.setUpPresetManager(savedInstanceState);
        super.a(savedInstanceState);
        org.a.a.b.c.a(previousViewInjector);
    }

    @Override
    public <T extends View> T c(int id) {
        return this.contentView == null ? null : this.contentView.findViewById(id);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the base class's view if it made one; otherwise inflates the graph layout.
        this.contentView = super.a(inflater, container, savedInstanceState);
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.fragment_equalizer_graph, container, false);
        }

        return this.contentView;
    }

    @Override
    public void f() {
        super.f();
        this.contentView = null;
        // Clears the graph reference when the view is destroyed, so later updates see null and
        // skip drawing.
        this.graphView = null;
    }

    private void setUpPresetManager(Bundle savedInstanceState) {
        org.a.a.b.c.a((org.a.a.b.b_2) this);
        this.presetManager = AppPresetManager.getInstance(this.o());
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        this.viewInjector.a((org.a.a.b.a_2) this);
    }

    public static EqualizerGraphFragmentBuilder builder() {
        return new EqualizerGraphFragmentBuilder();
    }

    @Override
    public void a(org.a.a.b.a_2 hasViews) {
        // The graph reference is set before initViews marks views as available, so the first
        // update finds the graph.
        this.graphView = (GraphViewGroup) hasViews.c(R.id.view_group_graph);
        initViews();
    }

    @Override
    void updateGraphWithPresetData() {
        // Posted to run later rather than at once, so graph views are only touched from the posted
        // task.
        org.a.a.b_2.a("", new Runnable() {
            @Override
            public void run() {
                EqualizerGraphFragmentWithViews.super.updateGraphWithPresetData();
            }
        }, 0L);
    }

    @Override
    void refreshPresetBands() {
        org.a.a.b_2.a("", new Runnable() {
            @Override
            public void run() {
                EqualizerGraphFragmentWithViews.super.refreshPresetBands();
            }
        }, 0L);
    }

    @Override
    void lookupPresetBands() {
        // Runs the band lookup as a background task; errors go to the default handler because they
        // cannot reach the caller.
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "lookupPresetBands") {
            @Override
            public void a() {
                try {
                    EqualizerGraphFragmentWithViews.super.lookupPresetBands();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }

            }
        });
    }

    @Override
    void notifyHeadsetOfPresetSelectionOrChange() {
        // Sending to the headset runs as a background task, so callers on the UI thread do not
        // wait on it.
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "presetSelectionOrChange") {
            @Override
            public void a() {
                try {
                    EqualizerGraphFragmentWithViews.super.notifyHeadsetOfPresetSelectionOrChange();
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }

            }
        });
    }

    public static class EqualizerGraphFragmentBuilder extends org.a.a.a.c<EqualizerGraphFragmentBuilder, EqualizerGraphFragment> {
        public EqualizerGraphFragment a() {
            EqualizerGraphFragmentWithViews fragment_ = new EqualizerGraphFragmentWithViews();
            fragment_.g(this.a);
            return fragment_;
        }
    }
}
