package com.quarinia.audio.imageloading;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Resolves image names to drawables or loaded images and manages local copies under the app's
 * files directory.
 */
@EBean
public class ImageHandler {
    private static final String TAG = "ImageHandler";

    @RootContext
    Context context;

    /**
     * Receives exactly one of onSaved or onFailure after a save attempt.
     */
    interface SaveCallback {
        void onSaved(String fileName);

        void onFailure();
    }

    /**
     * @return The file-scheme URI of the file, starting with the local files prefix.
     */
    public String toLocalUri(String fileName) {
        return getLocalImagePrefix() + fileName;
    }

    /**
     * @return The local images prefix: "file:" followed by the app's files directory and a slash.
     */
    public String getLocalImagePrefix() {
        // Example: a files dir of /data/x/files gives "file:/data/x/files/".
        return "file:" + context.getFilesDir().toString() + "/";
    }

    /**
     * Remove the local copy of an image
     *
     * @param imageUrl The full image URI
     */
    public void removeLocalImage(String imageUrl) {
        Logger.debug(TAG, "removeLocalImageFromStorage - " + imageUrl);
        // Only URIs under this app's files prefix are deleted; any other URI is ignored.
        if (imageUrl.startsWith(getLocalImagePrefix())) {
            // a local image should be now deleted
            File fileToDelete = new File(stripFilePrefix(imageUrl));
            Logger.debug(TAG, "removeLocalImageFromStorage - fileToDelete: " + fileToDelete);
            Logger.debug(TAG, "removeLocalImageFromStorage - fileDeleted: " + fileToDelete.delete());
        } // else Not a local image; ignore
    }

    private static String stripFilePrefix(String imageUrlWithFilePrefix) {
        // Removes only the scheme, leaving the absolute path that File needs.
        return imageUrlWithFilePrefix.substring("file:".length());
    }

    /**
     * @return The local file name from a local file URI. (e.g sample.png from
     * file:&lt;files dir&gt;/sample.png)
     */
    public String retrieveFileName(String filePathUri) {
        String localFilesPrefix = getLocalImagePrefix();
        Logger.debug(TAG, "retrieveFileNameFromFilePath - filesDir: " + localFilesPrefix + ". filePath: " + filePathUri);
        // The prefix is treated as a regular expression here, so any regex characters in the path
        // count as pattern syntax.
        return filePathUri.replaceFirst(localFilesPrefix, "");
    }

    /**
     * Check if the image name should be treated as icon name
     *
     * @param imageName the image name
     * @return True if the image name should be treated as an icon name, else
     * false
     */
    public static boolean isIconName(String imageName) {
        // Matching ignores case and surrounding spaces, so " ICON_x" counts as an icon name.
        return imageName != null && imageName.trim().toLowerCase(Locale.ENGLISH).startsWith("icon_");
    }

    public void loadImage(ImageView imageView, String imageName) {
        // Cancelling first keeps an earlier request from finishing after this one and overwriting
        // the image.
        cancelLoad(imageView);
        loadImageWhenAttached(imageView, imageName);
    }

    public void cancelLoad(ImageView imageView) {
        final Object tag = imageView.getTag();
        // A null tag or a Glide request tag means Glide owns the view; a String tag means a load
        // is waiting for attach.
        if (tag == null || tag instanceof com.bumptech.glide.request.Request) {
            Glide.clear(imageView);
        } else {
            // Presume a pending image name load...
            imageView.removeOnAttachStateChangeListener(attachListener);
            imageView.setTag(null);
        }
    }

    /**
     * Loads the image into the image view, even if the ImageView is not yet
     * attached to the window. It does this using the
     * {@link View#addOnAttachStateChangeListener} if the view is not attached
     * yet.
     */
    public void loadImageWhenAttached(ImageView imageView, String imageName) {
        // First remove if any previous registered
        imageView.removeOnAttachStateChangeListener(attachListener);
        // Clears any pending name so a stale tag cannot be displayed when the view attaches.
        imageView.setTag(null);

        if (imageView.isAttachedToWindow()) {
            // The view is already attached to the window, directly displays the image
            displayImage(imageView, imageName);
        } else {
            // The view is not attached to window yet, adds a listener so when the view is attached the image will be displayed
            Logger.warn(TAG, "loadImage - image view not attached to the window. Adding onAttach listener: " + imageName);
            // The tag holds the pending name until attach; cancelLoad relies on it being a String.
            imageView.setTag(imageName);
            imageView.addOnAttachStateChangeListener(attachListener);
        }
    }

    /**
     * One listener instance is shared by all views, so the view being loaded is identified only by
     * its tag.
     */
    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Remove the listener and display the image
            v.removeOnAttachStateChangeListener(this);
            Logger.debug(TAG, "onViewAttachedToWindow - imageName: " + v.getTag());
            if (v instanceof ImageView) {
                ImageView view = (ImageView) v;
                String imageName = (String) view.getTag();
                view.setTag(null); // clear tag
                displayImage(view, imageName);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Detaching drops the listener but leaves the tag, so the pending name is not
            // displayed unless a load is requested again.
            v.removeOnAttachStateChangeListener(this);
            Logger.debug(TAG, "onViewDetachedFromWindow - imageName: " + v.getTag());
        }
    };

    private void displayImage(final ImageView view, final String name) {
        // A null name shows the placeholder resource, because getResourceId returns it for null.
        if (name == null || isIconName(name)) {
            // Display resource
            ImageLoader.displayResource(view, getResourceId(name));
        } else {
            ImageLoader.displayImage(view, name, getPlaceholderResId());
        }
    }

    /**
     * Builds an android.resource URI in the form package/type/entry.
     */
    public Uri getResourceUri(final String resource) {
        final int resId = getResourceId(resource);
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getResources().getResourcePackageName(resId)
                + '/' + context.getResources().getResourceTypeName(resId)
                + '/' + context.getResources().getResourceEntryName(resId));
    }

    /**
     * @param resourceName The resource name
     * @return The resource id
     */
    public int getResourceId(final String resourceName) {
        // Starts with the placeholder, which unknown names keep; names match as isIconName does,
        // ignoring case and surrounding spaces.
        int resId = getPlaceholderResId();
        if (resourceName != null) {
            try {
                int found = context.getResources().getIdentifier(resourceName.trim().toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
                resId = found != 0 ? found : resId;
            } catch (Exception e) {
                Logger.warn(TAG, "Could not obtain a resId for " + resourceName, e);
            }
        }
        return resId;
    }

    void setBitmap(ImageView view, Bitmap bitmap) {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    void saveImageWithCallback(final Bitmap bitmap, final String fileName, final SaveCallback saveCallback) {
        // Always saved at quality 100.
        boolean saved = saveImageToInternalStorage(bitmap, fileName, 100);
        if (saveCallback != null) {
            if (saved) {
                saveCallback.onSaved(fileName);
            } else {
                saveCallback.onFailure();
            }
        }
    }

    /**
     * Save the {@link Bitmap} to internal storage.
     *
     * @return True if the image is saved successfully, else false.
     */
    boolean saveImageToInternalStorage(final Bitmap bitmap, final String fileName, final int quality) {
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            // A false result from compress counts as a failed save.
            boolean fileWritten = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            Logger.debug(TAG, "saveImageToInternalStorage - fileWritten: " + fileWritten);
            return fileWritten;
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "saveImageToInternalStorage - No file found for " + fileName + ", so could not persist it to local storage.", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e2) {
                Logger.error(TAG, "saveImageToInternalStorage - " + fileName, e2);
                // A failed close counts as a failed save
                return false;
            }
        }
        return false;
    }

    /**
     * @return The placeholder resource id. The default implementation returns
     * {@link R.drawable#tile_default_image}. Override this method
     * to provide your own default.
     */
    int getPlaceholderResId() {
        return R.drawable.tile_default_image;
    }

}
