package com.quarinia.audio.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarinia.audio.analytics.DashboardAnalytics;
import com.quarinia.audio.content.preset.PresetSaver;
import com.quarinia.audio.controller.event.NotificationCenter;
import com.quarinia.audio.controller.menu.SavePresetMenuManager;
import com.quarinia.audio.imageloading.PresetImageHandler;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.ui.BottomSheetMenu;
import com.quarinia.audio.ui.EnhancedImageView;
import com.quarinia.audio.ui.feedback.ToolbarStyler;
import com.quarinia.audio.util.AndroidUtils;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * The name, description and photo form behind Save, Save as new and Edit details of the
 * equalizer screen. The result extras are read by PresetsFragment.onActivityResult.
 */
public class SavePresetActivity extends BaseAudioActivity
        implements SavePresetMenuManager.SavePresetMenuListener, PresetSaver.SaveListener {

    public static final String EXTRA_PRESET_SAVED = "com.quarinia.audio.controller.SavePresetActivity.presetSaved";
    public static final String EXTRA_PRESET_UPDATED = "com.quarinia.audio.controller.SavePresetActivity.presetUpdated";
    public static final String EXTRA_SAVED_PRESET_ID = "com.quarinia.audio.controller.SavePresetActivity.savedPresetId";

    private static final String TAG = "SavePresetActivity";
    private static final String STATE_ICON = "icon";
    private static final String STATE_PICKED_IMAGE = "pickedImage";
    private static final int REQUEST_APP_PHOTO = 1;
    private static final int REQUEST_OWN_PHOTO = 2;
    private static final int MENU_APP_PHOTOS = 1;
    private static final int MENU_OWN_PHOTO = 2;

    Toolbar toolbar;
    ViewGroup rootView;
    View photoButton;
    TextInputLayout nameInputLayout;
    AppCompatEditText nameEditText;
    AppCompatEditText descriptionEditText;
    EnhancedImageView presetImage;
    ViewGroup progressContainer;
    ViewGroup saveContainer;
    ViewGroup photoContainer;
    BottomSheetMenu imagePickerDialog;

    SavePresetMenuManager menuHelper;
    PresetImageHandler photoManager;
    PresetSaver presetSaver;

    UserPreset preset;
    /** Extra "reloadFromDatabase": fill the form from the stored preset (Edit details). */
    boolean reloadFromDatabase;
    /** Extra "updatePreset": the stored preset is changed in place (Save, Edit details). */
    boolean updatePreset;
    /** Extra "updateBands": the preset's bands are saved too (Save, Save as new). */
    boolean updateBands;
    /** Extra "saveAsNewPreset": a new preset is created from a copy (Save as new). */
    boolean saveAsNewPreset;

    /** Photo name or local image uri that is saved as the preset's icon. */
    private String icon;
    /** Own photo copied in this session; removed again if it is never saved. */
    private String pickedImagePath;
    private boolean restored;
    private boolean saving;
    private boolean presetStored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restored = true;
            icon = savedInstanceState.getString(STATE_ICON);
            pickedImagePath = savedInstanceState.getString(STATE_PICKED_IMAGE);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ICON, icon);
        outState.putString(STATE_PICKED_IMAGE, pickedImagePath);
    }

    /**
     * Runs once the views are bound.
     */
    void initViews() {
        if (preset == null) {
            Logger.error(TAG, "initViews - no preset supplied");
            finish();
            return;
        }
        Logger.info(TAG, "initViews - preset: " + preset.getId() + ", reload: " + reloadFromDatabase + ", update: " + updatePreset
                + ", bands: " + updateBands + ", saveAsNew: " + saveAsNewPreset);

        int title = isSaveAsNew() ? R.string.save_preset_title_save_as
                : isSavingBands() ? R.string.save_preset_title : R.string.save_preset_title_edit_details;
        ToolbarStyler.styleWithTitle(this, toolbar, getString(title));
        presetSaver.setListener(this);
        // Own photos are decoded at this size, so it must be stored before the first pick.
        photoManager.storeCustomImageDisplayValues();

        View.OnClickListener openPicker = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.hideKeyboard(SavePresetActivity.this);
                imagePickerDialog.show();
            }
        };
        photoButton.setOnClickListener(openPicker);
        saveContainer.setOnClickListener(openPicker);
        presetImage.setOnImageChangedListener(new EnhancedImageView.OnImageChangedListener() {
            @Override
            public void onImageChanged(ImageView image) {
                photoContainer.setVisibility(saving ? View.VISIBLE : View.GONE);
            }
        });

        imagePickerDialog.setTitle(getString(R.string.save_preset_photo_title));
        imagePickerDialog.clearMenuItems();
        imagePickerDialog.addMenuItem(MENU_APP_PHOTOS, getString(R.string.save_preset_photo_app_photos));
        imagePickerDialog.addMenuItem(MENU_OWN_PHOTO, getString(R.string.save_preset_photo_own_photo));
        imagePickerDialog.setOnMenuItemClickListener(new BottomSheetMenu.MenuItemClickListener() {
            @Override
            public void onMenuItemClick(int id) {
                if (id == MENU_APP_PHOTOS) {
                    PhotosSelectorActivity_.intent(SavePresetActivity.this).startForResult(REQUEST_APP_PHOTO);
                } else {
                    openOwnPhotoPicker();
                }
            }
        });

        if (!restored) {
            fillForm();
        }
        showIcon();
        // Only a details-only edit reloads, so edited bands are never replaced by stored ones.
        if (reloadFromDatabase && !isSavingBands()) {
            reloadPreset();
        }
    }

    private void fillForm() {
        nameEditText.setText(preset.getName());
        descriptionEditText.setText(preset.getDescription());
        icon = preset.getIcon();
        // A new preset without a photo, or made from scratch (the Add button's default), starts
        // with a random stock photo.
        if (isSaveAsNew() && (TextUtils.isEmpty(icon) || preset.getId() <= 0)) {
            icon = PresetImageHandler.getRandomPhotoName(this);
        }
    }

    private void showIcon() {
        photoManager.loadImage(presetImage, icon);
    }

    /**
     * Runs in the background: replaces the supplied preset with the stored one, bands included.
     */
    void reloadPreset() {
        final UserPreset stored;
        try {
            stored = presetRepository.getPreset(preset.getId());
        } catch (RuntimeException e) {
            Logger.warn(TAG, "reloadPreset - preset " + preset.getId() + " not found, keeping the supplied one", e);
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                preset = stored;
                if (!restored) {
                    fillForm();
                    showIcon();
                }
            }
        });
    }

    private void openOwnPhotoPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_OWN_PHOTO);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "openOwnPhotoPicker - no image picker", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_APP_PHOTO) {
            String photoName = data.getStringExtra("EXTRA_PHOTO_RES_NAME");
            if (photoName != null) {
                DashboardAnalytics.trackStockPhoto(this);
                removePickedImage();
                icon = photoName;
                showIcon();
            }
        } else if (requestCode == REQUEST_OWN_PHOTO && data.getData() != null) {
            Uri uri = data.getData();
            DashboardAnalytics.trackMyPhotos(this);
            removePickedImage();
            pickedImagePath = photoManager.createImageFileName();
            icon = pickedImagePath;
            // The spinner stays until the decoded bitmap reaches presetImage; the file is written
            // to the app's files directory afterwards.
            photoContainer.setVisibility(View.VISIBLE);
            photoManager.cancelLoad(presetImage);
            photoManager.loadImage(presetImage, uri, pickedImagePath);
        }
    }

    private void removePickedImage() {
        if (pickedImagePath != null) {
            photoManager.removeLocalImage(pickedImagePath);
            pickedImagePath = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_preset, menu);
        menuHelper.attach(menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHelper.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * The save menu item: validates the name and saves the preset.
     */
    @Override
    public void onSaveSelected() {
        if (saving || preset == null) {
            return;
        }
        String name = nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            nameInputLayout.setError(getString(R.string.save_preset_name_error));
            nameEditText.requestFocus();
            return;
        }
        nameInputLayout.setError(null);
        nameInputLayout.setErrorEnabled(false);

        AndroidUtils.hideKeyboard(this);
        setSaving(true);
        if (isSaveAsNew()) {
            // The copy must not stay marked installed next to the original; it is installed once
            // saved.
            preset.setInstalled(false);
            loadPresetSlot();
        } else {
            savePreset(0);
        }
    }

    /**
     * Runs in the background: a new preset goes after the last one.
     */
    void loadPresetSlot() {
        final int presetNumber = presetRepository.getNewPresetNumber();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                savePreset(presetNumber);
            }
        });
    }

    private void savePreset(int presetNumber) {
        presetSaver.savePresetWithOptions(presetRepository, preset, presetNumber,
                nameEditText.getText().toString().trim(), descriptionEditText.getText().toString().trim(),
                icon, isSaveAsNew(), isSavingBands());
    }

    @Override
    public void onPresetSaved(UserPreset userPreset, boolean result, boolean updateBands, boolean saveAsNew) {
        Logger.info(TAG, "onPresetSaved - result: " + result + ", id: " + userPreset.getId());
        if (result) {
            presetStored = true;
            pickedImagePath = null;
            onProcessSavedPreset(userPreset, reloadFromDatabase, isSavingBands(), saveAsNew);
        } else {
            NotificationCenter.displayNotification(getString(R.string.save_preset_failed), 1000L);
            finishWithResult(false, saveAsNew);
        }
    }

    /**
     * Runs in the background. A new preset is not in the Dashboard's list yet, so it is installed
     * here (which also requests a scroll to it); an updated preset is reselected by the Dashboard
     * from the returned id.
     */
    void onProcessSavedPreset(UserPreset savedPreset, boolean reloaded, boolean bandsSaved, boolean savedAsNew) {
        Logger.debug(TAG, "processSavedPreset - id: " + savedPreset.getId() + ", reloaded: " + reloaded
                + ", bandsSaved: " + bandsSaved + ", savedAsNew: " + savedAsNew);
        if (savedAsNew) {
            presetRepository.selectPreset(savedPreset);
        }
        finishWithResult(true, savedAsNew);
    }

    void finishWithResult(boolean saved, boolean saveAsNew) {
        Intent result = new Intent();
        result.putExtra(EXTRA_PRESET_SAVED, saved);
        result.putExtra(EXTRA_PRESET_UPDATED, saved && !saveAsNew);
        result.putExtra(EXTRA_SAVED_PRESET_ID, preset.getId());
        setResult(RESULT_OK, result);
        finish();
    }

    private void setSaving(boolean saving) {
        this.saving = saving;
        photoContainer.setVisibility(saving ? View.VISIBLE : View.GONE);
        for (View view : new View[]{photoButton, saveContainer, nameEditText, descriptionEditText}) {
            view.setEnabled(!saving);
        }
    }

    /** A preset that is not stored yet (the Add button's default, id -22) can only be saved as new. */
    private boolean isSaveAsNew() {
        return saveAsNewPreset || preset.getId() <= 0;
    }

    /** A new preset always needs its bands. */
    private boolean isSavingBands() {
        return updateBands || isSaveAsNew();
    }

    @Override
    public void onBackPressed() {
        if (imagePickerDialog != null && imagePickerDialog.getVisibility() == View.VISIBLE) {
            imagePickerDialog.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (isFinishing() && !presetStored) {
            removePickedImage();
        }
        menuHelper.detach();
        super.onDestroy();
    }

    @Override
    public View getSnackbarView() {
        return rootView;
    }
}
