package com.quarinia.audio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An extension of the {@link ImageView} class that reports changes in image i.e.
 * setting bitmap, drawable or resource id.
 */
public class EnhancedImageView extends ImageView {

    /** Listener for image-changed event. */
    private OnImageChangedListener listener;

    /**
     * An interface with callback methods invoked
     * when the image source is changed.
     */
    public interface OnImageChangedListener {

        /**
         * Invokes the callback when this image view's
         * content is changed.
         *
         * @param image
         *     The callee.
         */
        void onImageChanged(ImageView image);
    }

    /**
     * Instantiates a new EnhancedImageView.
     *
     * @param context
     *     The Context the view is running in, through which it can
     *     access the current theme, resources, etc.
     */
    public EnhancedImageView(Context context) {
        super(context);
    }

    /**
     * Instantiates a new EnhancedImageView.
     *
     * @param context
     *    The Context the view is running in, through which it can
     *    access the current theme, resources, etc.
     * @param attrs
     *    The attributes of the XML tag that is inflating the view.
     */
    public EnhancedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets image listener.
     *
     * @param listener
     *      a listener that is invoked when image source changes.
     */
    public void setOnImageChangedListener(OnImageChangedListener listener) {
        // A single listener is kept; setting another replaces it, and null stops notifications.
        this.listener = listener;
    }

    /**
     * Invokes {@link ImageView#setImageBitmap(Bitmap)} from the super class and
     * notifies the image-changed listener.
     *
     * @param bitmap
     *      set the content to this bitmap.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The listener is called after the superclass has applied the image, so it sees the new
        // content.
        super.setImageBitmap(bitmap);
        notifyImageChanged();
    }

    /**
     * {@inheritDoc}.
     *
     * @param drawable
     *      set the content to this drawable.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // ImageView's constructor may call setImageDrawable from XML attributes before any
        // listener is set; the null check in notifyImageChanged covers that.
        super.setImageDrawable(drawable);
        notifyImageChanged();
    }

    /**
     * {@inheritDoc}.
     *
     * @param resId
     *      set the content to the drawable pointed to by this resource ID.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        notifyImageChanged();
    }

    /**
     * Notifies the image-changed listener that
     * this view's content is changed.
     */
    private void notifyImageChanged() {
        // No listener set means changes are silently ignored.
        if(this.listener != null) {
            listener.onImageChanged(this);
        }
    }
}
