/*
 * Glide module that sets global options when Glide is built. Bitmaps are decoded as ARGB_8888, and
 * the in-memory resource cache is sized from the device heap limit, which is also logged to
 * Crashlytics. No extra components are registered.
 */
package com.quarinia.audio.image;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.crashlytics.android.Crashlytics;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // apply options to the builder here.
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes. The cache below converts 10%
        // of it to bytes, so 256 MB gives round(25.6 × 1048576) = 26843546 bytes.
        int memoryClass = activityManager.getMemoryClass();

        Crashlytics.log(Log.INFO, "GlideConfiguration", "device heap size: " + Integer.toString(memoryClass));
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
        // 10% of the heap
        builder.setMemoryCache(new LruResourceCache(Math.round(memoryClass * 0.1f * 1024 * 1024)));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
