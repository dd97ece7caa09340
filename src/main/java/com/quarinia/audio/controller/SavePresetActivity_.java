/*
 * Extends the preset-saving screen with dependency setup, launch-extra parsing, view binding and
 * thread dispatch for four of its methods. Before the base onCreate, onCreate sets the presenter,
 * preset repository, menu helper, image handler and preset saver and reads the extras. It then
 * sets the layout, which runs onViewChanged to bind the form views and call initViews. The intent
 * builder writes the same extra keys that readIntentExtras reads back, and setIntent reads them
 * again. finishWithResult is moved onto the UI thread, while reloadPreset, onProcessSavedPreset
 * and loadPresetSlot run on a background executor.
 */
package com.quarinia.audio.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.quarinia.audio.content.preset.AppPresetManager;
import com.quarinia.audio.content.preset.ContextPresetSaver;
import com.quarinia.audio.controller.event.ActivityPresenter;
import com.quarinia.audio.controller.menu.ContextSavePresetMenuManager;
import com.quarinia.audio.imageloading.SingletonPresetImageHandler;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.BottomSheetMenu;
import com.quarinia.audio.ui.EnhancedImageView;
import com.quarinia.audio.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SavePresetActivity_
    extends SavePresetActivity
    implements HasViews,
               OnViewChangedListener
{
    
    /**
     * Notifier for this activity; the registration in injectDependencies and the notifications in
     * each setContentView overload both use this instance.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the listener registration during injection attaches
        // here; the previous notifier comes back after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        // Injection, including readIntentExtras, completes before super.onCreate, so preset and
        // the boolean flags already hold the launch values when the base onCreate runs.
        injectDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, so the form views are bound and initViews runs
        // only after the base onCreate has finished.
        setContentView(R.layout.activity_save_preset);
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
        menuHelper = ContextSavePresetMenuManager.newInstance(this);
        photoManager = SingletonPresetImageHandler.getInstance(this);
        presetSaver = ContextPresetSaver.create(this);
        readIntentExtras();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Builds the intent from a support fragment, so startForResult delivers the result to that
     * fragment.
     */
    public static SavePresetActivity_.SavePresetIntentBuilder intent(android.support.v4.app.Fragment fragment) {
        return new SavePresetActivity_.SavePresetIntentBuilder(fragment);
    }

    public static class SavePresetIntentBuilder
        extends ActivityIntentBuilder<SavePresetActivity_.SavePresetIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public SavePresetIntentBuilder(Context context) {
            super(context, SavePresetActivity_.class);
        }

        public SavePresetIntentBuilder(android.support.v4.app.Fragment fragment) {
            // The constructor takes its context from the fragment's getActivity(); the fragment is kept so
            // it receives the result.
            super(fragment.getActivity(), SavePresetActivity_.class);
            supportFragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch target order is the support fragment set by the fragment constructor, then a
            // framework fragment, then the context itself; with a context that is not an Activity,
            // the request code is not used.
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
         * Each setter stores an extra under the key that readIntentExtras looks up; if a key
         * differs on either side, the value is not read.
         */
        public SavePresetActivity_.SavePresetIntentBuilder preset(UserPreset preset) {
            return super.extra("preset", preset);
        }

        public SavePresetActivity_.SavePresetIntentBuilder reloadFromDatabase(boolean reloadFromDatabase) {
            return super.extra("reloadFromDatabase", reloadFromDatabase);
        }

        public SavePresetActivity_.SavePresetIntentBuilder updatePreset(boolean updatePreset) {
            return super.extra("updatePreset", updatePreset);
        }

        public SavePresetActivity_.SavePresetIntentBuilder updateBands(boolean updateBands) {
            return super.extra("updateBands", updateBands);
        }

        public SavePresetActivity_.SavePresetIntentBuilder saveAsNewPreset(boolean saveAsNewPreset) {
            return super.extra("saveAsNewPreset", saveAsNewPreset);
        }

    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        rootView = ((ViewGroup) hasViews.internalFindViewById(R.id.main_content));
        // No cast is needed here because the generic return type T is inferred from the field's
        // type.
        photoButton = hasViews.internalFindViewById(R.id.add_preset_image_button);
        nameInputLayout = ((TextInputLayout) hasViews.internalFindViewById(R.id.text_input_layout_preset_name_to_save));
        nameEditText = ((AppCompatEditText) hasViews.internalFindViewById(R.id.text_preset_name_to_save));
        descriptionEditText = ((AppCompatEditText) hasViews.internalFindViewById(R.id.text_preset_description));
        presetImage = ((EnhancedImageView) hasViews.internalFindViewById(R.id.preset_image));
        progressContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.add_preset_control_layout));
        saveContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.add_preset_viewer_layout));
        photoContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.image_progress_bar_layout));
        imagePickerDialog = ((BottomSheetMenu) hasViews.internalFindViewById(R.id.full_dialog));
        // initViews runs after all eleven view fields are assigned; an id missing from the layout
        // leaves its field null.
        initViews();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle extras_ = intent.getExtras();
        // With no extras bundle the fields keep their current values, and each key is checked on
        // its own, so an absent key leaves its field untouched rather than resetting it to false
        // or null.
        if (extras_!= null) {
            if (extras_.containsKey("preset")) {
                preset = ((UserPreset) extras_.getParcelable("preset"));
            }
            if (extras_.containsKey("reloadFromDatabase")) {
                reloadFromDatabase = extras_.getBoolean("reloadFromDatabase");
            }
            if (extras_.containsKey("updatePreset")) {
                updatePreset = extras_.getBoolean("updatePreset");
            }
            if (extras_.containsKey("updateBands")) {
                updateBands = extras_.getBoolean("updateBands");
            }
            if (extras_.containsKey("saveAsNewPreset")) {
                saveAsNewPreset = extras_.getBoolean("saveAsNewPreset");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reading again after setIntent keeps the fields in step with the newest intent; keys
        // absent from it keep their earlier values.
        super.setIntent(newIntent);
        readIntentExtras();
    }

    // Runs the base implementation on the UI thread.
    @Override
    void finishWithResult(final boolean saved, final boolean saveAsNew) {
        // Posted to the UI thread with no delay; inside the anonymous Runnable a plain super would
        // refer to Runnable's superclass, so the qualified SavePresetActivity_.super call is
        // needed to reach the base method.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SavePresetActivity_.super.finishWithResult(saved, saveAsNew);
            }
        }, 0);
    }

    // Runs the base implementation on a background thread.
    @Override
    void reloadPreset() {
        // Queued on the background executor with no delay; the qualified super call runs the base
        // logic, because calling reloadPreset() here would re-enter this override and queue the
        // task again endlessly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SavePresetActivity_.super.reloadPreset();
                } catch (Throwable e) {
                    // A throwable from the base method is passed to the default uncaught-exception
                    // handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    // Runs the base implementation on a background thread.
    @Override
    void onProcessSavedPreset(final UserPreset savedPreset, final boolean reloaded, final boolean bandsSaved, final boolean savedAsNew) {
        // The parameters are final so the anonymous task can capture them; the base method
        // receives the same four values on the background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SavePresetActivity_.super.onProcessSavedPreset(savedPreset, reloaded, bandsSaved, savedAsNew);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    // Runs the base implementation on a background thread.
    @Override
    void loadPresetSlot() {
        // The call returns immediately, so a caller cannot rely on the slot being loaded when
        // loadPresetSlot returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SavePresetActivity_.super.loadPresetSlot();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
