/*
 * Describes an image that yields a URL for a given size and a Uri.
 */
package com.quarinia.audio.image;

import android.net.Uri;

public interface ImageSource {
    String getUrl(int deviceWidth, int deviceHeight);
    Uri getUri();
}
