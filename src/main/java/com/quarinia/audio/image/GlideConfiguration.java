package com.quarinia.audio.image;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.bumptech.glide.g_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.load.b.b.g;
import com.crashlytics.android.Crashlytics;

/**
 * Sets Glide's bitmap format and memory cache size from the heap size of this device.
 */
public class GlideConfiguration implements com.bumptech.glide.e.a_2 {

    @Override
    public void a(Context context, h_2 builder) {
        // apply options to the builder here.
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();

        Crashlytics.log(Log.INFO, "GlideConfiguration", "device heap size: " + Integer.toString(memoryClass));
        builder.a(com.bumptech.glide.load.a_2.PREFER_ARGB_8888);
        // 10% of the heap
        builder.a(new g(Math.round(memoryClass * 0.1f * 1024 * 1024)));
    }

    @Override
    public void a(Context context, g_2 glide) {
    }
}
