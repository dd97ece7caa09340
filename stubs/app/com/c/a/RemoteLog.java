// Stand-in for an unidentified remote log upload SDK (not served by any Maven registry here);
// written for this app. It uploads nothing: entries go to the Android log.
package com.c.a;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote log shipper. Set up once with {@code init(context, key)...start()}; after that each entry is
 * written as one Android log line (under the configured tag) holding the global fields and the
 * entry under its key. Until it is set up, or when it is disabled, entries are dropped.
 */
public final class RemoteLog {
    private static final String DEFAULT_TAG = "RemoteLog";

    private static volatile Builder settings;

    private RemoteLog() {
    }

    /** Starts the setup with the application context and the account key. */
    public static Builder init(Context context, String key) {
        return new Builder(key);
    }

    /** Logs an entry under the given key. */
    public static void log(String key, JSONObject entry) {
        record(false, key, entry);
    }

    /** Logs an entry under the given key, marked high priority. */
    public static void logHighPriority(String key, JSONObject entry) {
        record(true, key, entry);
    }

    /** Logs a plain-text value under the given key. */
    public static void log(String key, String value) {
        record(false, key, value);
    }

    /** Flushes: nothing waits for upload here, so this only notes the flush. */
    public static void flush() {
        Builder current = settings;
        if (current != null && current.enabled) {
            Log.i(current.tag, "flush");
        }
    }

    private static void record(boolean highPriority, String key, Object entry) {
        Builder current = settings;
        if (current == null || !current.enabled) {
            return;
        }
        try {
            JSONObject json = new JSONObject(current.globalFields);
            json.put(key, entry == null ? JSONObject.NULL : entry);
            Log.println(highPriority ? Log.ERROR : Log.INFO, current.tag, (highPriority ? "[high] " : "") + json);
        } catch (JSONException e) {
            Log.w(current.tag, "Could not build an entry for key " + key, e);
        }
    }

    /**
     * Setup of the shipper; {@link #start()} makes it the active one.
     */
    public static final class Builder {
        private final String key;
        private String tag = DEFAULT_TAG;
        private boolean enabled = true;
        private int uploadIntervalSeconds;
        private int maxBytes;
        private final Map<String, String> globalFields = new LinkedHashMap<>();

        private Builder(String key) {
            this.key = key;
        }

        /** Sets the tag (app name) the entries are logged under. */
        public Builder appName(String tag) {
            this.tag = tag;
            return this;
        }

        /** Turns the shipper on or off. */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Sets how often, in seconds, entries would be uploaded. */
        public Builder uploadIntervalSeconds(int uploadIntervalSeconds) {
            this.uploadIntervalSeconds = uploadIntervalSeconds;
            return this;
        }

        /** Sets the most bytes that would wait for upload. */
        public Builder maxBytes(int maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        /** Adds a field logged with every entry. */
        public Builder field(String name, String value) {
            globalFields.put(name, value);
            return this;
        }

        /** Makes this setup the active one. */
        public void start() {
            settings = this;
            Log.i(tag, "started" + (key == null || key.isEmpty() ? " without a key" : "")
                    + (enabled ? "" : " (disabled)")
                    + ", upload every " + uploadIntervalSeconds + "s, at most " + maxBytes + " bytes"
                    + ", fields " + globalFields);
        }
    }
}
