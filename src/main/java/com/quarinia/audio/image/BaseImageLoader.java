package com.quarinia.audio.image;

import android.content.Context;

/**
 * Turns an ImageSource into the URL string that Glide fetches for the requested size.
 */
public class BaseImageLoader extends com.bumptech.glide.load.c.b.a_2<ImageSource> {

    @Override
    protected String b(ImageSource model, int width, int height) {
        return getUrl(model, width, height);
    }

    public BaseImageLoader(Context context) {
        super(context);
    }

    protected String getUrl(ImageSource model, int width, int height){
        return model.getUrl(width, height);
    }
}
