// Stand-in for an unidentified remote log upload SDK (obfuscated as com.c.a.a_2, not served by any
// Maven registry here); written for this app. It uploads nothing: entries go to the Android log.
package com.c.a;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remote log shipper. Set up once with {@code a(context, key)...a()}; after that each entry is
 * written as one Android log line (under the configured tag) holding the global fields and the
 * entry under its key, and kept in a pending queue of at most maxBytes until the next flush.
 * Until it is set up, or when it is disabled, entries are dropped.
 */
public final class a_2 {
    private static final String DEFAULT_TAG = "RemoteLog";
    private static final Object LOCK = new Object();

    private static Builder settings;
    private static final Deque<String> pending = new ArrayDeque<>();
    private static long pendingBytes;

    private a_2() {
    }

    /** Starts the setup with the application context and the account key. */
    public static Builder a(Context context, String key) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        return new Builder(key);
    }

    /** Queues an entry under the given key. */
    public static void a(String key, JSONObject entry) {
        record(false, key, entry);
    }

    /** Queues an entry under the given key, marked high priority. */
    public static void b(String key, JSONObject entry) {
        record(true, key, entry);
    }

    /** Queues a plain-text value under the given key. */
    public static void a(String key, String value) {
        record(false, key, value);
    }

    /** Flushes (here: drops, after writing a summary line) the pending entries. */
    public static void a() {
        synchronized (LOCK) {
            if (settings == null || !settings.enabled) {
                return;
            }
            Log.i(settings.tag, "flush: " + pending.size() + " entries, " + pendingBytes + " bytes");
            pending.clear();
            pendingBytes = 0;
        }
    }

    private static void record(boolean highPriority, String key, Object entry) {
        synchronized (LOCK) {
            if (settings == null || !settings.enabled) {
                return;
            }
            String line;
            try {
                JSONObject json = new JSONObject(settings.globalFields);
                json.put(key, entry == null ? JSONObject.NULL : entry);
                line = json.toString();
            } catch (JSONException e) {
                Log.w(settings.tag, "Could not build an entry for key " + key, e);
                return;
            }
            Log.println(highPriority ? Log.ERROR : Log.INFO, settings.tag, (highPriority ? "[high] " : "") + line);
            enqueue(line);
        }
    }

    private static void enqueue(String line) {
        pending.addLast(line);
        pendingBytes += byteCount(line);
        // The oldest entries are dropped once the queue is over its size limit.
        while (settings.maxBytes > 0 && pendingBytes > settings.maxBytes && !pending.isEmpty()) {
            pendingBytes -= byteCount(pending.removeFirst());
        }
    }

    private static int byteCount(String line) {
        return line.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Setup of the shipper; {@link #a()} makes it the active one.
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
        public Builder a(String tag) {
            this.tag = tag != null && !tag.isEmpty() ? tag : DEFAULT_TAG;
            return this;
        }

        /** Turns the shipper on or off. */
        public Builder a(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /** Sets how often, in seconds, queued entries should be uploaded. */
        public Builder a(int uploadIntervalSeconds) {
            this.uploadIntervalSeconds = uploadIntervalSeconds;
            return this;
        }

        /** Sets the most bytes kept waiting for upload; 0 or less means no limit. */
        public Builder b(int maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        /** Adds a field sent with every entry. */
        public Builder a(String name, String value) {
            globalFields.put(name, value);
            return this;
        }

        /** Makes this setup the active one; entries queued under an earlier setup are dropped. */
        public void a() {
            synchronized (LOCK) {
                settings = this;
                pending.clear();
                pendingBytes = 0;
            }
            Log.i(tag, "started" + (key == null || key.isEmpty() ? " without a key" : "")
                    + (enabled ? "" : " (disabled)")
                    + ", upload every " + uploadIntervalSeconds + "s, at most " + maxBytes + " bytes"
                    + ", fields " + globalFields);
        }
    }
}
