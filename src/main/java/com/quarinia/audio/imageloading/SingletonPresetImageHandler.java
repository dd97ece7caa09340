/*
 * Application-wide PresetImageHandler, built lazily from the application context, that routes work
 * to fixed threads. Calls that touch views (loading when attached, setting bitmaps, loading
 * images) are posted to the UI thread, and saving runs on a background executor. loadImage's chain
 * reaches setBitmap and saveImageWithCallback through these overrides. As a result, a downloaded
 * bitmap is shown on the UI thread and written to storage in the background.
 */
package com.quarinia.audio.imageloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.quarinia.audio.content.SharedUserPresetContentManager;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.UiThreadExecutor;

public final class SingletonPresetImageHandler extends PresetImageHandler {

    private Context rootContext;

    private SingletonPresetImageHandler(Context context) {
        rootContext = context;
    }

    private static SingletonPresetImageHandler instance;

    public static SingletonPresetImageHandler getInstance(Context context) {
        if (instance == null) {
            // Clear the current notifier while the singleton is built, then restore it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holding the application context keeps the singleton from retaining an Activity.
            instance = new SingletonPresetImageHandler(context.getApplicationContext());
            instance.initialize();

            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    /**
     * Both the content manager and the inherited context must be set here before any loading
     * method runs.
     */
    private void initialize() {
        contentManager = SharedUserPresetContentManager.getInstance(rootContext);
        context = rootContext;
    }

    @Override
    public void loadImageWhenAttached(final ImageView view, final String contentUri) {
        // The parent method is posted to the UI thread with an empty id and no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SingletonPresetImageHandler.super.loadImageWhenAttached(view, contentUri);
            }
        }, 0);
    }

    @Override
    void setBitmap(final ImageView view, final Bitmap bitmap) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SingletonPresetImageHandler.super.setBitmap(view, bitmap);
            }
        }, 0);
    }

    @Override
    public void loadImage(final ImageView view,
                          final Uri uri,
                          final String imagePath) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SingletonPresetImageHandler.super.loadImage(view, uri, imagePath);
            }
        }, 0);
    }

    @Override
    void saveImageWithCallback(final Bitmap bitmap,
                               final String fileName,
                               final SaveCallback callback) {
        // The parent save runs on a background thread, and any Throwable from it is passed to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    SingletonPresetImageHandler.super.saveImageWithCallback(bitmap, fileName, callback);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }
}
