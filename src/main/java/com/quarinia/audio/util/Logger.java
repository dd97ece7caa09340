package com.quarinia.audio.util;

import com.quarinia.audio.UECustomApplication_;
import com.quarinia.audio.logging.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * This is a helper class that uses the {@link UECustomApplication_} singleton instance to send
 * logs to Loggly
 *
 *
 */
public class Logger {

	/**
	 * Sends a debug message to Loggly debug log
	 *
	 * @param tag
	 *            The tag used to identify message related to a specific class
	 * @param message
	 *            The message to log
	 * @param e
	 *            The exception
	 */
	public static void debug(final String tag, final String message,
			final Throwable e) {
        // Every overload funnels into the application singleton, so logging works only after that
        // instance exists.
        UECustomApplication_.getInstance().logEvent(LogLevel.DEBUG, tag, message, e);
	}

	/**
	 * Sends a debug message to Loggly debug log
	 *
	 * @param tag
	 *            The tag used to identify message related to a specific class
	 * @param message
	 *            The message to log
	 */
	public static void debug(final String tag, final String message) {
		debug(tag, message, null);
	}

    public static void debug(final Object callerObject, final String message) {
        // The tag is the caller's simple class name. A null callerObject throws.
        debug(callerObject.getClass().getSimpleName(), message, null);
    }

	/**
	 * Sends a error message to Loggly error log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 * @param e
	 *            The throwable to log
	 */
	public static void error(final String tag, final String message,
			final Throwable e) {
        UECustomApplication_.getInstance().logEvent(LogLevel.ERROR, tag, message, e);
	}

	/**
	 * Sends a error message to Loggly error log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 */
	public static void error(final String tag, final String message) {
        error(tag, message, null);
	}

	/**
	 * Sends a warning message to Loggly warning log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 * @param metaFieldsMap
	 *            optional map of additional fields to send to Loggly
	 * @param throwable
	 *            optional throwable exception, null if not relevant
	 */
	public static void warn(final String tag, final String message,
			final HashMap metaFieldsMap, final Throwable throwable) {
        UECustomApplication_.getInstance().logEvent(LogLevel.WARN, tag, message, metaFieldsMap, throwable);
	}

    /**
     * Sends a warning message to the logs
     *
     * @param tag
     *            The tag used to identify the class
     * @param message
     *            The message to log
     */
    public static void warn(final String tag, final String message, final Throwable throwable) {
        UECustomApplication_.getInstance().logEvent(LogLevel.WARN, tag, message, throwable);
    }

	/**
	 * Sends a warning message to Loggly warning log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 */
	public static void warn(final String tag, final String message) {
		warn(tag, message, null, null);
	}

    /**
     * Sends a warning message to Loggly warning log
     *
     * @param tag
     *            The tag used to identify the class
     * @param throwable
     *            The throwable to log
     */
    public static void warn(final String tag, final Throwable throwable) {
        // The message is logged as null; only the throwable is sent.
        warn(tag, null, throwable);
    }

	/**
	 * Sends a warning message to Loggly warning log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 * @param metaFieldsMap
	 *            optional map of additional fields to send to Loggly
	 */
	public static void warn(final String tag, final String message, final HashMap metaFieldsMap) {
        UECustomApplication_.getInstance().logEvent(LogLevel.WARN, tag, message, metaFieldsMap, null);
	}

	public static void info(String tag, String message, Throwable throwable) {
        UECustomApplication_.getInstance().logEvent(LogLevel.INFO, tag, message, throwable);
	}

    /**
     * Sends an info message to Loggly info log
     *
     * @param tag
     *            The tag used to identify the class
     * @param message
     *            The message to log
     * @param metaFieldsMap
     *            optional map of additional fields to send to Loggly
     * @param throwable
     *            optional throwable exception, null if not relevant
     */
    public static void info(final String tag, final String message, final HashMap metaFieldsMap,
                            final Throwable throwable) {
        UECustomApplication_.getInstance().logEvent(LogLevel.INFO, tag, message, metaFieldsMap, throwable);
    }

	/**
	 * Sends an info message to Loggly info log
	 *
	 * @param tag
	 *            The tag used to identify the class
	 * @param message
	 *            The message to log
	 */
	public static void info(final String tag, final String message) {
		info(tag, message, null, null);
	}

    /**
     * Sends an info message to Loggly info log using tag from provide callerObject
     *
     * @param classParticipant      Object of class that this message pertains to
     * @param message               The message to log
     */
    public static void info(final Object classParticipant, final String message) {
        // Same as info(tag, message), with the tag taken from the object's simple class name.
        info(classParticipant.getClass().getSimpleName(), message);
    }

    public static void setUserId(long userId) {
        UECustomApplication_.getInstance().setLogUserId(userId);
    }

    /**
     * Dumps the logcat buffer on a background thread and uploads it to Loggly
     */
    public static void sendLogcatToLoggly()
    {
        // A fresh thread is started on every call. Reading logcat blocks until the whole buffer
        // has been dumped.
        new Thread(new Runnable() {
            @Override
			public void run() {
                try {
                    // "-d" makes logcat dump the current buffer and exit, so the read loop ends.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    // The reader and the process are released however the read ends.
                    try {
                        StringBuilder log = new StringBuilder();
                        String line;

                        while ((line = bufferedReader.readLine()) != null) {
                            // Percent signs are removed before upload, for example "50%" becomes "50".
                            final String safeLine = line.replace("%", ""); // strip % characters
                            log.append(safeLine);
                            log.append("\n");
                        }

                        com.c.a.RemoteLog.log("Logcat Capture", log.toString());
                        com.c.a.RemoteLog.flush();
                    } finally {
                        bufferedReader.close();
                        process.destroy();
                    }

                } catch (IOException e) {
                    Logger.error("Logger", "sendLogcatToLoggly: exception while uploading log " +
							e.getMessage());
				}
			}
		}).start();
	}
}
