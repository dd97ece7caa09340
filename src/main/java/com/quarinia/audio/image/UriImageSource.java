package com.quarinia.audio.image;

import android.net.Uri;

import com.quarinia.audio.imageloading.ImageLoader;

/**
 * An ImageSource backed by a fixed string. The requested size is ignored, and callback is stored
 * but not used.
 */
public class UriImageSource implements ImageSource {

    public UriImageSource(String url, ImageLoader.ScaleMode callback) {
        this.url = url;
        this.callback = callback;
    }

    String url;
    ImageLoader.ScaleMode callback;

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
