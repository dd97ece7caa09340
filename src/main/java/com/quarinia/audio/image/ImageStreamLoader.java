/*
 * Glide stream loader that picks how to fetch an ImageSource from the scheme of its Uri. The file,
 * content and android.resource schemes are opened through a local Uri fetcher. Uris with http,
 * https or no scheme are handed to the wrapped URL loader, which asks the model for a
 * size-specific URL.
 */
package com.quarinia.audio.image;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.model.ModelLoader;
import com.quarinia.audio.util.Logger;

import java.io.InputStream;

public class ImageStreamLoader implements StreamModelLoader<ImageSource>, ModelLoader<ImageSource, InputStream> {

    private final Context context;
    private final com.bumptech.glide.load.model.stream.BaseGlideUrlLoader<ImageSource> urlLoader;

    public ImageStreamLoader(Context context, com.bumptech.glide.load.model.stream.BaseGlideUrlLoader<ImageSource> urlLoader) {
        this.context = context;
        this.urlLoader = urlLoader;
    }

    @Override
    public final DataFetcher<InputStream> getResourceFetcher(ImageSource model, int width, int height) {
        final String scheme = model.getUri().getScheme();
        DataFetcher<InputStream> result = null;
        if (scheme == null) {
            // If there is no scheme, assume this is an http or https Uri.
            result = urlLoader.getResourceFetcher(model, width, height);
        } else if (isLocalScheme(scheme)) {
            result = buildLocalUriFetcher(context, model.getUri());
        } else if (urlLoader != null && ("http".equals(scheme) || "https".equals(scheme))) {
            result = urlLoader.getResourceFetcher(model, width, height);
        }

        // Any other scheme, such as ftp, leaves the result null. The same happens for http or
        // https when no URL loader was supplied.
        return result;
    }

    protected DataFetcher<InputStream> buildLocalUriFetcher(Context context, Uri uri) {
        Logger.debug("MySoundUriLoader", "getLocalUriFetcher - " + uri);
        return new StreamLocalUriFetcher(context, uri);
    }

    /**
     * The match is case-sensitive, so a scheme of "FILE" is not treated as local.
     */
    private static boolean isLocalScheme(String scheme) {
        return "file".equals(scheme) || "content".equals(scheme) || "android.resource".equals(scheme);
    }
}
