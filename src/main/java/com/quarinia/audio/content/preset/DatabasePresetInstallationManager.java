/*
 * Supplies a PresetInstallationManager backed by the ORMLite database helper. Construction fills
 * in the content manager and the UserPreset DAO that the inherited transactional methods use;
 * install and resetToDefault then hand those inherited methods to a task instead of running them
 * on the calling thread.
 */
package com.quarinia.audio.content.preset;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quarinia.audio.content.SharedUserPresetContentManager;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.model.UserPreset;

import java.sql.SQLException;

/* Runs preset installation changes on a background executor. */
public final class DatabasePresetInstallationManager extends PresetInstallationManager {

    private Context context;
    private DatabaseHelper databaseHelper;

    private DatabasePresetInstallationManager(Context context) {
        this.context = context;
        initialize();
    }

    public static DatabasePresetInstallationManager getInstance(Context context) {
        // Each call builds a new instance with its own helper lookup; no instance is cached.
        return new DatabasePresetInstallationManager(context);
    }

    private void initialize() {
        contentManager = SharedUserPresetContentManager.getInstance(context);
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            // If the DAO cannot be created the error is only logged and presetDao stays unset.
            presetDao = databaseHelper.getDao(UserPreset.class);
        } catch (SQLException e) {
            Log.e("PresetInstallationManag", "Could not create DAO mUserPresetDao", e);
        }
    }

    @Override
    public void install(final UserPreset preset) {
        // The call returns at once and the database work runs later, so callers must not expect
        // the installed flag to be saved when install returns.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DatabasePresetInstallationManager.super.install(preset);
                } catch (Throwable e) {
                    // There is no caller left to receive a failure, so it is handed to the
                    // process-wide default uncaught-exception handler along with the worker
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void resetToDefault() {
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DatabasePresetInstallationManager.super.resetToDefault();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
