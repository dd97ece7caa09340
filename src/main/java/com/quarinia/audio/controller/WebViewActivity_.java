/*
 * Extends the web view screen with dependency setup, launch-extra parsing, view binding and an
 * intent builder that carries a title and a URL. Before the base onCreate, onCreate registers the
 * activity on its own notifier, sets the presenter and preset repository and reads the extras. It
 * then sets the layout, so onViewChanged binds the toolbar, snackbar container and web view and
 * calls initViews. The builder's title and url setters write the keys that readIntentExtras reads,
 * and setIntent reads them again for a new intent.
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
import android.webkit.WebView;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WebViewActivity_
    extends WebViewActivity
    implements HasViews,
               OnViewChangedListener
{
    
    /**
     * Notifier owned by this activity; the setContentView overloads fire it, so binding repeats
     * whenever the content view is replaced.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // Extras are read inside injection, so title and url hold their launch values before the
        // base onCreate runs.
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_web_view);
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
        readIntentExtras();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Uses the fragment constructor, so startForResult sends the result to that fragment.
     */
    public static WebViewActivity_.WebViewIntentBuilder intent(android.support.v4.app.Fragment fragment) {
        return new WebViewActivity_.WebViewIntentBuilder(fragment);
    }

    public static class WebViewIntentBuilder
        extends ActivityIntentBuilder<WebViewActivity_.WebViewIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public WebViewIntentBuilder(Context context) {
            super(context, WebViewActivity_.class);
        }

        public WebViewIntentBuilder(android.support.v4.app.Fragment fragment) {
            // The context comes from the fragment's getActivity(); the fragment is kept as the result
            // target.
            super(fragment.getActivity(), WebViewActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment set by the fragment constructor takes priority; otherwise a
            // framework fragment, then an Activity context, then a plain context starts the
            // intent.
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
         * Title and url are stored as String extras under the same keys that readIntentExtras
         * checks.
         */
        public WebViewActivity_.WebViewIntentBuilder title(String title) {
            return super.extra("title", title);
        }

        public WebViewActivity_.WebViewIntentBuilder url(String url) {
            return super.extra("url", url);
        }

    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        snackbarContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        webView = ((WebView) hasViews.internalFindViewById(R.id.web_view));
        // initViews runs after all three fields are set, so toolbar, snackbarContainer and webView
        // are all available to it at once.
        initViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras_ = intent.getExtras();
        if (extras_!= null) {
            // An absent key leaves title or url at its current value, while a key present with a
            // null value sets the field to null.
            if (extras_.containsKey("title")) {
                title = extras_.getString("title");
            }
            if (extras_.containsKey("url")) {
                url = extras_.getString("url");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reading again after setIntent keeps title and url in line with the latest intent.
        super.setIntent(newIntent);
        readIntentExtras();
    }

}
