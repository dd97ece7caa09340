// Stand-in for the Fabric SDK's entry point (not served by any Maven registry here); written for this app.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Switches on the kits the app asks for. The first call to {@link #with} installs them;
 * later calls return that same instance and install nothing new.
 */
public final class Fabric {
    private static final String TAG = "Fabric";

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (instance != null) {
            Log.d(TAG, "Fabric is already set up; ignoring the new kits.");
            return instance;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        instance = new Fabric();
        int count = 0;
        if (kits != null) {
            for (Kit kit : kits) {
                if (kit != null) {
                    kit.onInstall(appContext);
                    count++;
                }
            }
        }
        Log.d(TAG, "Fabric set up with " + count + " kit(s).");
        return instance;
    }
}
