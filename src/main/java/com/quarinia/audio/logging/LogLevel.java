/*
 * VERBOSE to ERROR use android.util.Log's priority numbers; FATAL's 99 ranks above all.
 */
package com.quarinia.audio.logging;

public enum LogLevel {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    FATAL(99);

    private int value;

    private LogLevel(int value) {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
