/*
 * Extends OpenSourceLicensesActivity with the AndroidAnnotations runtime: it injects two
 * singletons, binds the toolbar, root view and a text view after the activity_info layout is set,
 * and builds launch intents. It reads no intent extras. onCreate injects before the superclass
 * onCreate and sets the layout afterwards, and the notification that follows binds the views and
 * calls initViews.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoActivity_
    extends com.quarinia.audio.controller.OpenSourceLicensesActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; setContentView calls notify it, and it calls onViewChanged on this
     * activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier current for the registration in init_; the previous one is restored
        // after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Only here are the three views bound and initViews run, after the superclass onCreate has
        // returned.
        setContentView(R.layout.activity_info);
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
        // Any later setContentView call rebinds the three views and runs initViews again.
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

    /**
     * Builder tied to a support fragment, so the result comes back to that fragment.
     */
    public static InfoActivityBuilder builder(android.support.v4.app.Fragment supportFragment) {
        return new InfoActivityBuilder(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        contentText = ((TextView) hasViews.internalFindViewById(R.id.text_info_content));
        initViews();
    }

    public static class InfoActivityBuilder
        extends ActivityIntentBuilder<InfoActivityBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public InfoActivityBuilder(android.support.v4.app.Fragment supportFragment) {
            // The fragment must be attached, because its getActivity supplies the Context for the
            // intent.
            super(supportFragment.getActivity(), InfoActivity_.class);
            this.supportFragment = supportFragment;
        }

        public InfoActivityBuilder(Context context) {
            super(context, InfoActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order: support fragment, framework fragment, Activity context, then a plain start
            // that returns no result.
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
