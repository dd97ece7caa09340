package com.quarinia.audio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quarinia.audio.PreferenceKey;

/**
 * The preference store behind SharedPreferenceAccessor: the app's default shared preferences,
 * keyed by the PreferenceKey constant's name.
 */
public final class SharedPrefs {

    private SharedPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context gives every caller the same store.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Returns false when the value was never stored. */
    public static boolean getBoolean(Context context, PreferenceKey key) {
        // Keys are enum constant names, so renaming a PreferenceKey constant loses the values
        // stored under the old name.
        return prefs(context).getBoolean(key.name(), false);
    }

    /** Returns true when the value was never stored. */
    public static boolean getBooleanOrTrue(Context context, PreferenceKey key) {
        return prefs(context).getBoolean(key.name(), true);
    }

    public static void putBoolean(Context context, PreferenceKey key, boolean value) {
        // commit writes to disk before returning, unlike apply in putStringAsync.
        prefs(context).edit().putBoolean(key.name(), value).commit();
    }

    /** Returns null when the value was never stored. */
    public static String getString(Context context, PreferenceKey key) {
        return prefs(context).getString(key.name(), null);
    }

    /** Writes synchronously. */
    public static void putString(Context context, PreferenceKey key, String value) {
        prefs(context).edit().putString(key.name(), value).commit();
    }

    /** Writes in the background: the in-memory value is visible at once, the file later. */
    public static void putStringAsync(Context context, PreferenceKey key, String value) {
        prefs(context).edit().putString(key.name(), value).apply();
    }

    /** Returns 0 when the value was never stored. */
    public static int getInt(Context context, PreferenceKey key) {
        return prefs(context).getInt(key.name(), 0);
    }

    public static void putInt(Context context, PreferenceKey key, int value) {
        prefs(context).edit().putInt(key.name(), value).commit();
    }

    /** Returns 0 when the value was never stored. */
    public static long getLong(Context context, PreferenceKey key) {
        return prefs(context).getLong(key.name(), 0L);
    }

    public static void putLong(Context context, PreferenceKey key, long value) {
        prefs(context).edit().putLong(key.name(), value).commit();
    }

    public static void remove(Context context, PreferenceKey key) {
        // Afterwards the getters return their defaults for this key.
        prefs(context).edit().remove(key.name()).commit();
    }
}
