// Stand-in for the Fabric SDK's Kit (not served by any Maven registry here); written for this app.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * A feature that Fabric switches on for the app, such as crash reporting.
 */
public abstract class Kit {

    /**
     * Called once by {@link Fabric#with} with the application context.
     */
    protected abstract void onInstall(Context context);
}
