/*
 * Extends the photo selector screen with dependency setup, view binding and an intent builder that
 * starts it. onCreate registers the activity on its own notifier and fills the presenter and
 * preset repository before the base onCreate runs, then sets the layout. Each setContentView
 * overload notifies listeners, which leads to onViewChanged binding the toolbar, root view and
 * photo list and then calling initViews. Callers launch the screen through intent(context), whose
 * builder picks a fragment, an Activity or a plain context to start it from.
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

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.ui.AutofitRecyclerView;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotosSelectorActivity_
    extends PhotoSelectorActivity
    implements HasViews,
               OnViewChangedListener
{
    
    /**
     * Notifier owned by this instance: injectDependencies registers the activity on it, and the
     * setContentView overloads fire it, so view binding follows every content change.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the current one and returns the old one, so the
        // registration inside injectDependencies attaches to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // Runs before super.onCreate so connectionWatcher and presetRepository are already set
        // while the base onCreate executes.
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged and then onViewChanged, so views are bound
        // and initViews runs at the end of onCreate.
        setContentView(R.layout.activity_photos_selector);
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

    private void injectDependencies(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        connectionWatcher = ActivityPresenter.create(this);
        presetRepository = AppPresetManager.getInstance(this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static PhotosSelectorActivity_.PhotosSelectorIntentBuilder intent(Context context) {
        return new PhotosSelectorActivity_.PhotosSelectorIntentBuilder(context);
    }

    public static class PhotosSelectorIntentBuilder
        extends ActivityIntentBuilder<PhotosSelectorActivity_.PhotosSelectorIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public PhotosSelectorIntentBuilder(Context context) {
            super(context, PhotosSelectorActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch target order is support fragment, then framework fragment, then the context;
            // with a context that is not an Activity, the intent is started without the request
            // code.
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        photoList = ((AutofitRecyclerView) hasViews.internalFindViewById(R.id.photos_recycler_view));
        // initViews runs last, after all three fields are assigned; a field whose id is missing
        // from the layout is left null.
        initViews();
    }

}
