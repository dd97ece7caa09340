/*
 * Extends GuideIndexActivity with singleton injection, binding of the guide and search lists, and
 * thread dispatch for two inherited steps. onCreate installs this activity's notifier, injects,
 * runs the superclass onCreate, restores the previous notifier and then sets the layout, whose
 * notification binds the views and calls initViews. It reads no intent extras and offers no
 * builder.
 */
package com.quarinia.audio.controller;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Injects dependencies and binds the guide lists; the guide data is loaded on a background thread
 * and handed to the lists on the UI thread.
 */
public final class GuideIndexActivity_
    extends com.quarinia.audio.controller.GuideIndexActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Target of the listener registration made in init_; every setContentView overload notifies
     * it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The registration in init_ attaches to whichever notifier is current, which is why this
        // one is swapped in first.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate, so the lists are bound and initViews runs only from here.
        setContentView(R.layout.activity_guide_index);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when the id is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        connectionWatcher = ActivityPresenter.getInstance(this);
                presetRepository = AppPresetManager.getInstance(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All four views are bound before initViews, which can rely on them being set for this
        // layout.
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        guideList = ((RecyclerView) hasViews.internalFindViewById(R.id.guide_index_recycler_view));
        searchList = ((RecyclerView) hasViews.internalFindViewById(R.id.guide_search_results_recycler_view));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        initViews();
    }

    @Override
    void onGuideDataLoaded() {
        // Posted to the UI thread with no delay, so the inherited onGuideDataLoaded runs after this method
        // returns, whatever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                GuideIndexActivity_.super.onGuideDataLoaded();
            }

        },0L);
    }

    @Override
    void loadGuideData() {
        // The guide data is loaded on a background executor; the inherited method therefore must not touch
        // views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Any throwable from the load is handed, together with the worker thread, to
                    // the default uncaught exception handler.
                    GuideIndexActivity_.super.loadGuideData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
