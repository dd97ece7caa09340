/*
 * Extends EqualizerActivity with the AndroidAnnotations runtime: it injects two singletons, takes
 * the preset to edit from the intent, binds the root, toolbar, fragment container and save menu
 * after the layout is set, and builds launch intents. The order in onCreate is injection and extra
 * reading, then the superclass onCreate, then setContentView, which triggers view binding and
 * initViews.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.BottomSheetMenu;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EqualizerActivity_
    extends com.quarinia.audio.controller.EqualizerActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so the listener registration in init_ lands on
        // it; it is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after super.onCreate, so the bound views and initViews come after
        // it.
        setContentView(R.layout.activity_equalizer);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        connectionWatcher = ActivityPresenter.getInstance(this);
                presetRepository = AppPresetManager.getInstance(this);
        readIntentExtras();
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

    /**
     * The only static entry point takes a support fragment, so the launch result is delivered to
     * that fragment.
     */
    public static EqualizerActivityBuilder builder(android.support.v4.app.Fragment supportFragment) {
        return new EqualizerActivityBuilder(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        fragmentContainer = ((FrameLayout) hasViews.internalFindViewById(R.id.equalizer_fragment_framelayout));
        saveMenu = ((BottomSheetMenu) hasViews.internalFindViewById(R.id.full_dialog));
        initViews();
    }

    public static class EqualizerActivityBuilder
        extends ActivityIntentBuilder<EqualizerActivityBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public EqualizerActivityBuilder(android.support.v4.app.Fragment supportFragment) {
            // getActivity returns null for a detached fragment, so the fragment has to be attached
            // when the builder is created.
            super(supportFragment.getActivity(), EqualizerActivity_.class);
            this.supportFragment = supportFragment;
        }

        public EqualizerActivityBuilder(Context context) {
            super(context, EqualizerActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment, supplied through the fragment constructor, takes precedence; the
            // Context constructor falls through to an Activity context or to a plain start with no
            // result.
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

        public EqualizerActivityBuilder setPreset(UserPreset preset) {
            // Stored under the key that readIntentExtras reads with getParcelable.
            return super.extra("preset", preset);
        }

    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("preset")) {
                // When the extra is missing, userPreset keeps whatever value it already had.
                this.userPreset = ((UserPreset) bundle.getParcelable("preset"));
            }
        }
    }

    @Override
    public void setIntent(Intent intentNew) {
        super.setIntent(intentNew);
        // Lets a replacement intent supply a new preset.
        readIntentExtras();
    }

}
