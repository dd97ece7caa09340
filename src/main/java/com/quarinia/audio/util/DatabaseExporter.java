/*
 * Copies the app's database file into the app's external files directory. It then opens a share
 * chooser that offers this copy as a stream through a FileProvider content URI.
 */
package com.quarinia.audio.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies the app's database to external storage and offers it to be sent, for debugging.
 */
public final class DatabaseExporter {

    private static final String TAG = "DatabaseExporter";
    private static final String DATABASE_NAME = "UECustomAudio.db";

    private DatabaseExporter() {
    }

    public static void exportDatabase(Activity activity) {
        File database = activity.getDatabasePath(DATABASE_NAME);
        File copy = new File(activity.getExternalFilesDir(null), DATABASE_NAME);
        try {
            FileUtils.copyFile(database, copy);
        } catch (IOException e) {
            Logger.error(TAG, "exportDatabase - could not copy the database", e);
            // If the copy fails, the error is logged and nothing is shared.
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/octet-stream");
        // Gives the receiving app read access to the content URI; without it the chosen app could
        // not open the file.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.putExtra(Intent.EXTRA_SUBJECT, DATABASE_NAME);
        // The authority is the package name plus ".fileprovider". It must match the declared
        // provider, and that provider must expose the copy's directory, or getUriForFile throws.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy));
        activity.startActivity(Intent.createChooser(send, DATABASE_NAME));
    }
}
