/*
 * Handles preset artwork: it records the display sizes used for dashboard and custom preset images
 * in shared preferences, and preloads dashboard images at the recorded size. It also downloads a
 * chosen image at the recorded custom size, saves it and then notifies the preset content manager.
 * Each size is written only while its stored width is still zero, so the store methods must run
 * before preloading or downloading gets sized results. loadImage runs download, then shows the
 * bitmap, then saves, then runs the saved callback, which preloads and notifies.
 */
package com.quarinia.audio.imageloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;
import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.util.RandomUtils;
import com.quarinia.audio.util.SharedPreferenceAccessor;
import com.quarinia.audio.R;

import java.io.File;
import java.util.UUID;

public class PresetImageHandler extends ImageHandler {

    private static final String TAG = "PresetImageHandler";

    /**
     * Never assigned in this class. It must be set before a save callback runs, or onSaved throws
     * a NullPointerException.
     */
    UserPresetContentManager contentManager;

    public String createImageFileName() {
        // Each call yields a fresh random name of the form preset_image_<uuid>.jpg, passed through
        // toLocalUri.
        return toLocalUri("preset_image_" + UUID.randomUUID() + ".jpg");
    }

    public void storeDashboardImageValues(ImageView view) {
        int imageViewWidth = ImageLoader.getMeasuredWidth(view);
        int displayWidth = SharedPreferenceAccessor.getDashboardPresetImageWidth(context);
        // Only the first measured view is recorded. Once a nonzero width is stored, later calls do
        // nothing, and a view not yet measured (width 0) is skipped so a later call can try again.
        if (displayWidth == 0 && imageViewWidth > 0) {
            Logger.debug(TAG, "storeDashboardImageDisplayValues - imageViewWidth: " + imageViewWidth);
            SharedPreferenceAccessor.setDashboardPresetImageWidth(context, imageViewWidth);
            int imageViewHeight = ImageLoader.getMeasuredHeight(view);
            SharedPreferenceAccessor.setDashboardPresetImageHeight(context, imageViewHeight);
            // The view's scale type is stored as an ImageLoader scale mode, so preloads use the
            // same fit.
            ImageLoader.ScaleMode scaleType = ImageLoader.toGlideScale(view.getScaleType());
            SharedPreferenceAccessor.setDashboardPresetImageFitMode(context, scaleType);
        }
    }

    public boolean hasDashboardImageWidth() {
        int dashboardImageWidth = SharedPreferenceAccessor.getDashboardPresetImageWidth(context);
        return dashboardImageWidth > 0;
    }

    public void storeCustomImageDisplayValues() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Width comes from the full display, while height comes from a dimension resource
        // truncated to int, so 200.7 px is stored as 200.
        int displayWidth = metrics.widthPixels;
        int savedDisplayWidth = SharedPreferenceAccessor.getCustomPresetImageWidth(context);
        // Written only once; after a width is saved, later calls only log.
        if (savedDisplayWidth == 0 && displayWidth > 0) {
            Logger.debug(TAG, "storeCustomImageDisplayValues - displayWidth: " + displayWidth);
            SharedPreferenceAccessor.setCustomPresetImageWidth(context, displayWidth);

            int imageViewHeight = (int) context.getResources().getDimension(R.dimen.save_preset_image_viewer_height);
            SharedPreferenceAccessor.setCustomPresetImageHeight(context, imageViewHeight);
        } else {
            Logger.debug(TAG, "storeCustomImageDisplayValues - values already stored - displayWidth: " + displayWidth);
        }
    }

    /**
     * Preloads the image at the stored dashboard size. It does nothing until
     * storeDashboardImageValues has saved a positive width.
     */
    public void preloadDashboardImage(String imagePath) {
        int dashboardImageWidth = SharedPreferenceAccessor.getDashboardPresetImageWidth(context);

        Logger.debug(TAG, "Preloading image: " + imagePath + ". dashboardImageWidth: " + dashboardImageWidth);
        // The stored height is not checked, so a preload can run with whatever height was saved.
        if (imagePath == null || dashboardImageWidth <= 0) {
            return;
        }

        ImageRequest request = new ImageRequest(imagePath);
        request.setWidth(dashboardImageWidth);
        request.setHeight(SharedPreferenceAccessor.getDashboardPresetImageHeight(context));
        request.setScaleType(SharedPreferenceAccessor.getDashboardPresetImageFitMode(context));

        ImageLoader.preloadImage(context, request);
    }

    public void loadImage(final ImageView view, final Uri uri, String imagePath) {
        // Always passes true, so every successful save preloads the dashboard image and notifies
        // the content manager.
        loadImageWithSave(view, uri, imagePath, true);
    }

    private void loadImageWithSave(final ImageView view,
                                   final Uri uri,
                                   final String imagePath,
                                   boolean saveImage) {
        downloadAndSaveImage(view, uri, imagePath, new SaveCallback() {
            @Override
            public void onSaved(String fileName) {
                // The File is built only to log whether the saved image now exists in app storage.
                File file = new File(context.getFilesDir(), fileName);
                Logger.debug(TAG,
                        "saveImageAndLoadInternallyStoredImage - "
                                + file.getPath()
                                + " exists: "
                                + file.exists());

                if (saveImage) {
                    // The cache is warmed at dashboard size before listeners hear that presets
                    // changed.
                    preloadDashboardImage(imagePath);

                    Logger.debug(TAG, "notifyPresetChange");
                    contentManager.notifyPresetsChanged();
                }
            }

            @Override
            public void onFailure() {
                Logger.error(TAG, "saveImageAndLoadInternallyStoredImage - Image failed to save locally.");
            }
        });
    }

    private void downloadAndSaveImage(final ImageView view,
                                      final Uri uri,
                                      final String contentUri,
                                      final SaveCallback callback) {
        Logger.debug(TAG, "saveImageAndLoadInternallyStoredImage - bitmapUri: " + uri.toString());

        // The download target uses the stored custom size, which is 0 by 0 until
        // storeCustomImageDisplayValues has run.
        int width = SharedPreferenceAccessor.getCustomPresetImageWidth(context);
        int height = SharedPreferenceAccessor.getCustomPresetImageHeight(context);
        Logger.debug(TAG, "saveImageAndLoadInternallyStoredImage - width: " + width + ", height: " + height);
        // Load failures are not overridden on this target, so when the download fails the callback
        // receives neither onSaved nor onFailure.
        Glide.with(context)
                .load(uri)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(width, height) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation glideAnimation) {
                        // The file name comes from the imagePath passed in as contentUri, not from
                        // the downloaded uri.
                        String fileName = retrieveFileName(contentUri);
                        Logger.debug(TAG, "saveImageAndLoadInternallyStoredImage - onResourceReady - " + fileName);
                        // The bitmap is handed to the view before the save starts.
                        setBitmap(view, bitmap);

                        saveImageWithCallback(bitmap, fileName, callback);
                    }
                });
    }

    public static String getRandomPhotoName(Context context) {
        Resources resources = context.getResources();
        String[] photos = resources.getStringArray(R.array.photos_selector_list);
        // The bounds passed are the first and last valid indexes, such as 0 and 4 for five photos.
        int randomSelection = RandomUtils.randomInt(0, photos.length - 1);
        return photos[randomSelection];
    }
}
