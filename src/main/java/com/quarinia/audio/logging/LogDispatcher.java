/*
 * Fans each log call and user id out to every added sink, in the order they were added; with no
 * sinks both calls do nothing.
 */
package com.quarinia.audio.logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LogDispatcher {
    List<LogSink> sinks = new ArrayList<>();

    public LogDispatcher() {

    }

    public void setUserId(long userId) {
        for (LogSink sink: sinks) {
            sink.setUserId(userId);
        }
    }

    public void addSink(LogSink sink) {
        sinks.add(sink);
    }

    public void log(final LogLevel level,
                           final String tag,
                           final String message,
                           final HashMap data,
                           final Throwable exception) {
        // An exception thrown by one sink propagates and skips the sinks after it.
        for (LogSink sink: sinks) {
            sink.log(level, tag, message, data, exception);
        }
    }
}
