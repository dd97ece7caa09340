/*
 * Extends GuidePageActivity with the AndroidAnnotations runtime: it injects two singletons, takes
 * a page title and a page layout resource id from the intent, binds the root, content container
 * and toolbar after its own layout is set, and builds launch intents. Extras are read before the
 * superclass onCreate, so that method can already use the title and layout id. View binding and
 * initViews follow setContentView at the end of onCreate.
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

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GuidePageActivity_
    extends com.quarinia.audio.controller.GuidePageActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in so the registration in init_ attaches to this activity's notifier; the
        // previous one is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The activity's own frame layout; the pageLayout extra is not applied here and only fills
        // layoutResId.
        setContentView(R.layout.activity_guide_page);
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

    public static GuidePageActivityBuilder builder(Context context) {
        // Only a Context entry point exists; with an Activity context, startForResult reports to
        // that activity.
        return new GuidePageActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        contentContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.page_content_layout));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        initViews();
    }

    public static class GuidePageActivityBuilder
        extends ActivityIntentBuilder<GuidePageActivityBuilder>
    {

        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public GuidePageActivityBuilder(Context context) {
            super(context, GuidePageActivity_.class);
        }

        /**
         * Tries a support fragment, then a framework fragment, then an Activity context; a
         * non-Activity context gets a plain startActivity with no result.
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

        public GuidePageActivityBuilder setPageTitle(String pageTitle) {
            // The title and the layout id go in under literal keys that readIntentExtras reads by
            // the same literals.
            return super.extra("pageTitle", pageTitle);
        }

        public GuidePageActivityBuilder setPageLayout(int pageLayout) {
            // Stored as an int extra, so pass a layout resource id.
            return super.extra("pageLayout", pageLayout);
        }

    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("pageTitle")) {
                this.title = bundle.getString("pageTitle");
            }
            if (bundle.containsKey("pageLayout")) {
                // Missing keys leave title and layoutResId at their prior values.
                this.layoutResId = bundle.getInt("pageLayout");
            }
        }
    }

    @Override
    public void setIntent(Intent intentNew) {
        super.setIntent(intentNew);
        // Re-read so a replacement intent can change the page title and layout id.
        readIntentExtras();
    }

}
