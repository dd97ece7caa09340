/*
 * Adapts a PresetSource to the list loader: the source supplies both the URI watched for changes
 * and the presets returned by each background load, queried with the arguments fixed at
 * construction.
 */
package com.quarinia.audio.content.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.quarinia.audio.content.PresetSource;

import java.util.List;

public class ContentListLoader<C> extends BaseListLoader<C> {

    private final PresetSource<C> source;
    private final Bundle arguments;

    public ContentListLoader(Context context, PresetSource<C> source, Bundle arguments) {
        super(context);
        this.source = source;
        this.arguments = arguments;
    }

    @Override
    protected Uri getUri() {
        return source.getUri();
    }

    @Override
    protected List<C> queryItems() {
        return source.getPresets(arguments);
    }
}
