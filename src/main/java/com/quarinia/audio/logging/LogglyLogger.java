/*
 * Keeps a local text log in the app's files directory and ships it inside remote log entries.
 * Levels below INFO are dropped. INFO, WARN and ERROR lines are appended to the file, and a JSON
 * entry holding the whole file under "logcat" is sent for every ERROR and for other levels when
 * params are given, after which the file is emptied. FATAL does not append: it sends its entry at
 * high priority, empties the file and flushes on a new thread. A file grown past maxLogSize bytes
 * is sent on its own and emptied.
 */
package com.quarinia.audio.logging;

import android.content.Context;
import android.util.Log;

import com.quarinia.audio.UECustomApplication_;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogglyLogger implements  LogSink {
    /**
     * Threshold in bytes, checked against the file length after each non-FATAL write; a file of
     * 50001 bytes or more is sent and emptied.
     */
    private static int maxLogSize = 50000;
    /**
     * Leading bytes dropped when rotateLogFile keeps the tail instead of clearing: a 60000-byte
     * log becomes its last 35000 bytes.
     */
    private static int truncateOffset = 25000;
    /**
     * Added to each entry; a negative id set through setUserId is left out of entries.
     */
    private long userId = 0;

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * synchronized, so concurrent calls on this instance cannot interleave appends, reads and
     * truncation of the shared file.
     */
    @Override
    public synchronized void log(LogLevel level, String tag, String message, HashMap params, Throwable exception) {
        // get application
        final Context context = UECustomApplication_.getInstance().getApplicationContext();

        // avoid potential null-pointer exception
        if(params == null) {
            // A missing map becomes an empty one, which for non-ERROR levels means nothing is
            // sent; a caller's map is used as is and gains a logcat entry whenever one is sent.
            params = new HashMap();
        }

        // log specific logging level to the console
        switch(level) {
            case FATAL:
                uploadEntry(context, tag, message, params, exception);
                break;
            default:
                // VERBOSE (2) and DEBUG (3) fall below INFO (4) and are ignored entirely.
                if(level.getValue() >= LogLevel.INFO.getValue()) {
                    logWithLevel(context, level, tag, message, params, exception);
                }
                break;
        }
    }

    /**
     * The file is read before it is cleared so the entry carries its contents; the flush then runs
     * on its own thread so the caller is not blocked by it.
     */
    private void uploadEntry(final Context context, final String tag, final String message, HashMap params, Throwable exception) {
        // upload entry immediately
        params.put("logcat", readLogFile(context));
        rotateLogFile(context, true);
        com.c.a.RemoteLog.logHighPriority("data", buildEntry(tag, message, params, exception));
        uploadInBackground();
    }

    /**
     * Each call starts a new thread that runs a single RemoteLog.flush.
     */
    private void uploadInBackground() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                com.c.a.RemoteLog.flush();
            }
        });
        thread.start();
    }

    private void logWithLevel(final Context context, final LogLevel level, final String tag, final String message, HashMap params, Throwable exception) {
        // always append to the local log
        appendToFile(context, message);

        // Appending comes first, so the file read for any entry below already holds this message.
        switch(level) {
            case ERROR:
                // upload entry immediately
                params.put("logcat", readLogFile(context));
                com.c.a.RemoteLog.logHighPriority("data", buildEntry(tag, message, params, exception));
                rotateLogFile(context, true);
                break;
            default:
                // upload non base params only if they exist
                if (!params.isEmpty()) {
                    // Example: INFO with an empty map is only written locally; INFO with
                    // {screen=home} is appended, sent with the file under logcat through
                    // RemoteLog.log, and the file is emptied.
                    params.put("logcat", readLogFile(context));
                    com.c.a.RemoteLog.log("data", buildEntry(tag, message, params, exception));
                    rotateLogFile(context, true);
                }
                break;
        }

        // Runs after any clearing, so it only fires when nothing was sent and the file kept
        // growing.
        trimIfNeeded(context);
    }

    /**
     * Keys go in as tag, description, stackTrace, userId, then params, so a param with one of
     * those names replaces the earlier value. Param keys must be Strings or the cast throws; a
     * JSONException is printed and the partly filled object returned.
     */
    private JSONObject buildEntry(String tag, String message, HashMap params, Throwable exception) {
        // package as a JSON object
        JSONObject entry = new JSONObject();

        try {
            entry.put("tag", tag);
            entry.put("description", message);

            if(exception != null) {
                entry.put("stackTrace", Log.getStackTraceString(exception));
            }

            if(userId >= 0) {
                entry.put("userId", userId);
            }

            if(params != null && params.size() > 0) {
                for (Object entryObj : params.entrySet()) {
                    Map.Entry mapElement = (Map.Entry) entryObj;
                    String key = (String) mapElement.getKey();
                    Object value = mapElement.getValue();
                    entry.put(key, value);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entry;
    }

    /**
     * Each line reads "<timestamp> : <message>" in java.sql.Timestamp text form, ending with a
     * newline.
     */
    private void appendToFile(Context context, String message) {
        // append the value to be written to the file
        String textToLog = new Timestamp(org.joda.time.DateTime.now().getMillis()).toString() + " : " + message + "\n";

        try {
            // Opened in append mode for each call and closed at once; any failure is printed and
            // the line is lost.
            FileOutputStream outputStreamWriter = context.openFileOutput("UECustomLog.txt", Context.MODE_APPEND);
            outputStreamWriter.write(textToLog.getBytes());
            outputStreamWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trimIfNeeded(Context context) {
        // trim the log file if needed
        File logFile = new File(context.getFilesDir() + "/" + "UECustomLog.txt");

        // Same path that openFileOutput writes to, the app's private files directory; a missing
        // file has length 0 and is never sent here.
        if(logFile.length() > maxLogSize) {
            // upload and flush log
            flushLogFile(context);
        }
    }

    private void flushLogFile(Context context) {
        // upload and flush log
        HashMap params = new HashMap();
        // Entry with tag LogglyDestination and an empty description whose only payload is the file
        // contents.
        params.put("logcat", readLogFile(context));
        com.c.a.RemoteLog.log("data", buildEntry("LogglyDestination", "", params, null));
        rotateLogFile(context, true);
    }

    /**
     * Every line is wrapped as newline, space, line, newline, so a file holding "a" and "b" yields
     * "\n a\n\n b\n". A missing or unreadable file gives an empty string, since the IOException is
     * caught.
     */
    private String readLogFile(Context context) {
        StringBuffer logData = new StringBuffer();
        String line;

        try {
            // use a stream to read the log data
            InputStream inputStream = new FileInputStream(context.getFilesDir() + "/" + "UECustomLog.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            do {
                line = bufferedReader.readLine();

                // append the line to the retrieved data, but not the end of the file
                if (line != null) {
                    logData.append("\n");
                    logData.append(" ");
                    logData.append(line);
                    logData.append("\n");
                }

                //append next line till end of file is reached
            } while(line != null);

            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // serialize and return the retrieved data
        return logData.toString();
    }

    /**
     * Deletes any backup file first, then either empties the log (clear true) or keeps only its
     * tail.
     */
    private void rotateLogFile(Context context, boolean clear) {
        // delete the log back up file
        org.apache.commons.io.FileUtils.deleteQuietly(new File(context.getFilesDir() + "/" + "UECustomLog_bak.txt"));

        // Keep-tail mode: the log is copied to the backup, then the backup from byte
        // truncateOffset onward is written into a freshly emptied log; a log shorter than the
        // offset ends up empty.
        if(!clear) {
            // setup new backup file
            try {
                Log.d("LogglyDestination", "Log shrunk");
                org.apache.commons.io.FileUtils.copyFile(new File(context.getFilesDir() + "/" + "UECustomLog.txt"), new File(context.getFilesDir() + "/" + "UECustomLog_bak.txt"));

                //get channels
                FileChannel src = new RandomAccessFile(context.getFilesDir() + "/" + "UECustomLog_bak.txt", "rw").getChannel();
                FileChannel dest = new FileOutputStream(new File(context.getFilesDir() + "/" + "UECustomLog.txt")).getChannel();

                // do transfer
                src.transferTo(truncateOffset, src.size(), dest);
                src.close();
                dest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // clear the log file
            try {
                // Clear mode: opening a FileOutputStream on the log already empties it, and
                // truncate(0) then sets its length to zero explicitly.
                Log.d("LogglyDestination", "Log truncated");
                //get channels
                FileChannel dest = new FileOutputStream(new File(context.getFilesDir() + "/" + "UECustomLog.txt")).getChannel();

                // do truncation
                dest.truncate(0);
                dest.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
