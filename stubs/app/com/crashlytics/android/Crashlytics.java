// Stand-in for the Crashlytics kit (not served by any Maven registry here); written for this app.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Crash-report kit that keeps the custom keys and the recent log lines it is given and writes
 * each of them to the Android log. Nothing is sent anywhere.
 *
 * The static calls go to the kit installed by {@code Fabric.with}; before that (or when its
 * core is disabled) they are dropped.
 */
public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    /** Oldest log lines are dropped past this many. */
    private static final int MAX_LOG_LINES = 200;

    private static volatile Crashlytics installed;

    private final CrashlyticsCore core;
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Deque<String> logLines = new ArrayDeque<>();

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    @Override
    protected void onInstall(Context context) {
        installed = this;
        Log.d(TAG, core.isDisabled() ? "Crashlytics installed, disabled." : "Crashlytics installed.");
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, Integer.toString(value));
    }

    public static void setLong(String key, long value) {
        setKey(key, Long.toString(value));
    }

    public static void log(String msg) {
        Crashlytics kit = activeKit();
        if (kit != null) {
            kit.addLogLine(msg);
            // Unlike the library's kit, whose log(msg) keeps the line only for crash reports, this
            // stub also prints it to the Android log.
            Log.d(TAG, msg);
        }
    }

    public static void log(int priority, String tag, String msg) {
        Crashlytics kit = activeKit();
        if (kit != null) {
            kit.addLogLine(tag + "/" + msg);
            Log.println(priority, tag, msg);
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = activeKit();
        if (kit == null || throwable == null) {
            return;
        }
        StringBuilder report = new StringBuilder("Non-fatal exception recorded");
        synchronized (kit) {
            report.append("; keys: ").append(kit.keys);
            report.append("; last ").append(kit.logLines.size()).append(" log line(s)");
        }
        Log.e(TAG, report.toString(), throwable);
    }

    private static void setKey(String key, String value) {
        Crashlytics kit = activeKit();
        if (kit == null || key == null) {
            return;
        }
        synchronized (kit) {
            kit.keys.put(key, value);
        }
        Log.d(TAG, "key " + key + " = " + value);
    }

    private static Crashlytics activeKit() {
        Crashlytics kit = installed;
        if (kit == null || kit.core.isDisabled()) {
            return null;
        }
        return kit;
    }

    private synchronized void addLogLine(String line) {
        if (logLines.size() >= MAX_LOG_LINES) {
            logLines.removeFirst();
        }
        logLines.addLast(line);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
