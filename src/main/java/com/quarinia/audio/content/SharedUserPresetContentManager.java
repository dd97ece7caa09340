package com.quarinia.audio.content;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.content.preset.SecurePresetIdGenerator;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;

import java.sql.SQLException;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A manager that can look up {@link com.quarinia.audio.model.UserPreset}.
 *
 */
public final class SharedUserPresetContentManager extends UserPresetContentManager {

    /**
     * The shared instance
     */
    private static SharedUserPresetContentManager instance;

    /**
     * A DatabaseHelper initialized when needed
     */
    private DatabaseHelper dbHelper;

    /**
     * The application context
     */
    private Context appContext;

    /**
     * Creates the shared UserPresetManager with a context.
     *
     * @param context The context in which this content manager will run. Cannot be null
     */
    private SharedUserPresetContentManager(Context context) {
        this.appContext = context;
    }

    /**
     * Gets the SharedUserPresetContentManager and initializes it with the application context of the given context if needed.
     *
     * @param context The context in which to create this manager. Cannot be null
     * @return The shared user preset manager. Cannot be null
     */
    public static SharedUserPresetContentManager getInstance(Context context) {
        // Lazy, unsynchronized creation; only the first caller's application context is kept.
        if (instance == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SharedUserPresetContentManager(context.getApplicationContext());
            instance.initDaos();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);

        }
        return instance;
    }

    /**
     * Initialize the DAO instances and SharedPresetBandContentManager instances.
     */
    private void initDaos() {
        // The band manager and context must be set before use, because the provider's onCreate
        // sets nothing.
        bandManager = SharedPresetBandContentManager.getInstance(appContext);
        presetIdGenerator = SecurePresetIdGenerator.getInstance(appContext);

        // The inherited context is what notifications use; without it notifyChange would fail.
        context = appContext;
        dbHelper = OpenHelperManager.getHelper(appContext, DatabaseHelper.class);

        try {
            // A failed DAO creation is only logged, leaving presetDao null for every later call.
            presetDao = dbHelper.getDao(UserPreset.class);
        } catch (SQLException e) {
            Log.e("UserPresetContentManage", "Could not create DAO mUserPresetDao", e);
        }

        try {
            bandDao = dbHelper.getDao(PresetBand.class);
        } catch (SQLException e) {
            Log.e("UserPresetContentManage", "Could not create DAO mPresetBandDao", e);
        }
    }
}
