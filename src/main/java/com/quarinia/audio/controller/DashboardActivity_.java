/*
 * Extends DashboardActivity with the AndroidAnnotations runtime: it injects the singletons the
 * dashboard uses, reads launch flags from intent extras, binds the toolbar, coordinator layout and
 * error bar once the layout is set, and offers a builder for launch intents. In onCreate,
 * injection and extra reading happen before the superclass onCreate and the layout is set after
 * it. Every setContentView overload triggers view binding followed by initViews.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.controller.event.DeviceConnectionMediator;
import com.quarinia.audio.receiver.AppContextSingleton;
import com.quarinia.audio.ui.ErrorBarView;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardActivity_
    extends com.quarinia.audio.controller.DashboardActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier this activity registers with during onCreate; each setContentView call
     * notifies it, which routes to onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this activity's notifier is current, the registration in init_ attaches the
        // activity to it; the previous notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set only after super.onCreate, so the views are not yet bound while the superclass
        // onCreate runs; initViews runs from inside this call.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup used by onViewChanged; returns null for an id that is not in the current layout.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        connectionWatcher = ActivityPresenter.getInstance(this);
                presetRepository = AppPresetManager.getInstance(this);
        receiverRegistry = AppContextSingleton.getInstance(this);
        deviceConnectionManager = DeviceConnectionMediator.getInstance(this);
        // Runs before super.onCreate so the superclass already sees the launch flags; a missing
        // extra leaves its field unchanged.
        readIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the view is installed lets the lookups in onViewChanged find the new
        // hierarchy.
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

    public static DashboardActivityBuilder builder(Context context) {
        return new DashboardActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast must match the widget type in the layout, or a ClassCastException is thrown
        // here.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        coordinatorLayout = ((CoordinatorLayout) hasViews.internalFindViewById(R.id.main_content));
        connectionStateView = ((ErrorBarView) hasViews.internalFindViewById(R.id.error_bar_view));
        initViews();
    }

    public static class DashboardActivityBuilder
        extends ActivityIntentBuilder<DashboardActivityBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public DashboardActivityBuilder(Context context) {
            super(context, DashboardActivity_.class);
        }

        /**
         * Falls back in order: a support fragment, a framework fragment, an Activity context whose
         * activity receives the result, and otherwise a plain startActivity, which delivers no
         * result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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

        /**
         * Each setter stores a boolean extra under a literal key that readIntentExtras reads back
         * by the same literal; renaming only one side drops the flag.
         */
        public DashboardActivityBuilder setCalledFromStartup(boolean calledFromStartup) {
            return super.extra("calledFromStartup", calledFromStartup);
        }

        public DashboardActivityBuilder setCalledFromNotification(boolean calledFromNotification) {
            return super.extra("calledFromNotification", calledFromNotification);
        }

        public DashboardActivityBuilder setAlreadyConnected(boolean alreadyConnected) {
            return super.extra("alreadyConnected", alreadyConnected);
        }

    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("calledFromStartup")) {
                this.calledFromStartup = bundle.getBoolean("calledFromStartup");
            }
            if (bundle.containsKey("calledFromNotification")) {
                this.calledFromNotification = bundle.getBoolean("calledFromNotification");
            }
            if (bundle.containsKey("alreadyConnected")) {
                this.alreadyConnected = bundle.getBoolean("alreadyConnected");
            }
        }
    }

    @Override
    public void setIntent(Intent intentNew) {
        super.setIntent(intentNew);
        // Re-reading here lets a replacement intent update the three flags; flags absent from it
        // keep their earlier values.
        readIntentExtras();
    }

}
