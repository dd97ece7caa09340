package com.quarinia.audio.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

/**
 * Small helpers around the Android framework: device facts, resources looked up by name, the
 * keyboard, web links and HTML text.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * The screen size class and its pixel size, e.g. "normal 1080x1920".
     */
    public static String getScreenSize(Context context) {
        // The mask keeps the size bits. Values 0 to 4 are undefined, small, normal, large and
        // xlarge, in the same order as names.
        int sizeClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String[] names = {"undefined", "small", "normal", "large", "xlarge"};
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return names[sizeClass] + " " + metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * The screen density in dpi and as a scale factor, e.g. "480dpi (3.0)".
     */
    public static String getDeviceDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi + "dpi (" + metrics.density + ")";
    }

    /**
     * The most memory the app's heap may grow to, in megabytes.
     */
    public static String getHeapSize() {
        // Whole megabytes, truncated: a maxMemory of 268435456 bytes gives "256MB".
        return (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB";
    }

    /**
     * Returns a random number from min to max, both inclusive.
     */
    public static int randomInt(int min, int max) {
        return RandomUtils.randomInt(min, max);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists. Check for 0 before
     * using the id.
     */
    public static int getArrayId(Context context, String name) {
        return context.getResources().getIdentifier(name, "array", context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Opens the web address held in a string resource in the browser.
     */
    public static void openWebUrlFromResource(Context context, int urlResId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(urlResId)));
        // Needed when the context is not an activity, such as the application context. Otherwise
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Flips the image view horizontally.
     */
    public static void mirrorImageView(ImageView imageView) {
        // Negates the current scale, so a second call restores the image: 1 becomes -1, then 1
        // again.
        imageView.setScaleX(-imageView.getScaleX());
    }
}
