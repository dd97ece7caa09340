package com.quarinia.audio.imageloading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.Glide;
import com.quarinia.audio.image.BaseImageLoader;
import com.quarinia.audio.image.ImageStreamLoader;
import com.quarinia.audio.image.UriImageSource;
import com.quarinia.audio.util.Logger;

public class ImageLoader {

    public enum ScaleMode {
        CLAMP,
        CLIP,
        CROP,
        FACEAREA,
        FILL,
        MAX,
        MIN,
        SCALE
    }

    /**
     * Only CENTER_CROP and FIT_XY have a mapping; every other scale type returns null.
     */
    public static ScaleMode toGlideScale(ImageView.ScaleType scaleType) {
        ScaleMode scaleMode = null;

        switch (scaleType) {
            case CENTER_CROP:
                scaleMode = ScaleMode.CROP;
                break;
            case FIT_XY:
                scaleMode = ScaleMode.FILL;
                break;
            default:
                break;
        }

        return scaleMode;
    }

    public static void displayResource(ImageView imageView, int resourceId) {
        Logger.debug("ImageLoadHandler", "displayImage - using resource id");
        // Glide is bound to the view's context, so the request follows that context's lifecycle.
        Glide.with(imageView.getContext())
                .load(Integer.valueOf(resourceId)).centerCrop()
                .into(imageView);
    }

    /**
     * Scale the image appropriately to the given image view;
     * one should not need to call this method in the ui-components since it is done by default.
     *
     * @param imageView  The image view
     * @param name       name of the image to be displayed
     */
    public static void displayImage(ImageView imageView, String name, int defaultResourceId) {
        // The scale mode comes from the view's current scale type and may be null.
        displayImageWithScale(imageView, name, defaultResourceId, toGlideScale(imageView.getScaleType()));
    }

    /**
     * Displays the named image with the given scale mode, or the default resource when the name is blank.
     *
     * @param imageView The image view
     * @param name       name of the image to be displayed
     */
    public static void displayImageWithScale(ImageView imageView, final String name, int defaultResourceId, final ScaleMode scaleMode) {

        final Context context = imageView.getContext();
        Logger.debug("ImageLoadHandler", "displayImageForName - " + name);

        // Blank or whitespace-only names fall back to the default resource.
        if (name != null && !name.trim().isEmpty()) {

            final UriImageSource imageSource = new UriImageSource(name, scaleMode);

            Glide.with(context)
                    .using(new ImageStreamLoader(context, new BaseImageLoader(context)))
                    .load(imageSource)
                    .centerCrop()
                    .placeholder(defaultResourceId)
                    .into(imageView);
        } else {
            displayResource(imageView, defaultResourceId);
        }
    }

    /**
     * To maximize the efficiency of images, one may call this method prior to the image view being rendered. This will
     * preload the image at the requested size.
     *
     * @param context The context
     * @param request The ImageRequest that should describe the image we want to load.
     */
    public static void preloadImage(final Context context, final ImageRequest request) {
        Logger.debug("ImageLoadHandler",
                "preloadImageForName - " + request.getName() + ", width: " + request.getWidth() + ", height: " + request.getHeight());

        // Blank names are skipped silently and the callback is never called.
        if (request.getName() == null || request.getName().trim().isEmpty()) {
            return;
        }

        // Posted to the main looper so the Glide request is built on the main thread, whichever
        // thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final UriImageSource imageSource = new UriImageSource(request.getName(), request.getScaleType());

                // The application context keeps the preload from being tied to an activity
                // lifecycle.
                Glide.with(context.getApplicationContext())
                        .using(new ImageStreamLoader(context, new BaseImageLoader(context)))
                        .load(imageSource)
                        .asBitmap()
                        .preload(request.getWidth(), request.getHeight())
                        .getSize(new SizeReadyCallback() {
                            @Override
                            public void onSizeReady(final int width, final int height) {
                                Logger.debug("ImageLoadHandler", "preloadImageForName - onSizeReady: " + width + ", " + height);
                                // Fires once the target size is known, which happens before the
                                // image itself has loaded.
                                if (request.getCallback() != null) {
                                    request.getCallback().onReady();
                                }
                            }
                        });
            }
        });
    }

    /**
     * @return the expected measured width for the given {@link ImageView}. This is the actual view
     * measured width if available, otherwise the declared width value, or 0.
     */
    public static int getMeasuredWidth(final ImageView imageView) {
        if (imageView.getLayoutParams() != null) {
            // Example: a width of 0 with a layout width of 120 gives 120; MATCH_PARENT, which is
            // negative, gives 0.
            return resolveSize(imageView.getWidth(), imageView.getLayoutParams().width);
        } else {
            return clampSize(imageView.getWidth());
        }
    }

    /**
     * @return the expected measured height for the given {@link ImageView}. This is the actual view
     * measured height if available, otherwise the declared height value, or 0.
     */
    public static int getMeasuredHeight(final ImageView imageView) {
        if (imageView.getLayoutParams() != null) {
            return resolveSize(imageView.getHeight(), imageView.getLayoutParams().height);
        } else {
            return clampSize(imageView.getHeight());
        }
    }

    /**
     * @return The measured size if positive, otherwise the layout parameter's value if positive, otherwise 0.
     */
    private static int resolveSize(final int measuredSize, final int layoutParamsSize) {
        return measuredSize > 0 ? measuredSize : clampSize(layoutParamsSize);
    }

    /**
     * Negative values such as the MATCH_PARENT and WRAP_CONTENT constants become 0.
     */
    private static int clampSize(final int size) {
        return size > 0 ? size : 0;
    }

    /**
     * Decodes a drawable resource at no more than the screen's size, halving it as often as that
     * allows, so full-screen backgrounds do not run out of memory.
     */
    public static Bitmap loadBitmap(Context context, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(resources, resId, options);
    }
}
