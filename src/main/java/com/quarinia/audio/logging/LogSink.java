package com.quarinia.audio.logging;

import java.util.HashMap;

/**
 * Destination for log entries; LogDispatcher fans each call out to every sink.
 */
public interface LogSink {
    public void setUserId(long userId);

    /**
     * Log message to destination
     * @param level the logging level
     * @param tag tag string
     * @param message message string
     * @param map map containing some entries of standard details
     * @param exception exception
     */
    public void log(LogLevel level, String tag, String message, HashMap map, Throwable exception);
}
