/*
 * Adapts Glide's URL loader to ImageSource models by asking each model for the URL to fetch at the
 * requested width and height.
 */
package com.quarinia.audio.image;

import android.content.Context;

public class BaseImageLoader extends com.bumptech.glide.load.model.stream.BaseGlideUrlLoader<ImageSource> {

    public BaseImageLoader(Context context) {
        super(context);
    }

    protected String getUrl(ImageSource model, int width, int height){
        return model.getUrl(width, height);
    }
}
