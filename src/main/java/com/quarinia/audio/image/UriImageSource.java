package com.quarinia.audio.image;

import android.net.Uri;

import com.quarinia.audio.imageloading.ImageLoader;

/**
 * An ImageSource backed by a fixed string. The requested size is ignored, and scaleMode is stored
 * but not used.
 */
public class UriImageSource implements ImageSource {

    public UriImageSource(String url, ImageLoader.ScaleMode scaleMode) {
        this.url = url;
        this.scaleMode = scaleMode;
    }

    String url;
    ImageLoader.ScaleMode scaleMode;

    @Override
    public String getUrl(int deviceWidth, int deviceHeight) {
        return url;
    }

    @Override
    public Uri getUri() {
        // The same string is used as the URL and as the Uri, so its scheme decides which fetcher
        // ImageStreamLoader uses.
        return Uri.parse(url);
    }
}
