package com.quarinia.audio.content;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quarinia.audio.content.a.DatabaseHelper;
import com.quarinia.audio.model.PresetBand;

import java.sql.SQLException;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * A manager that can look up {@link com.quarinia.audio.model.PresetBand}.
 *
 */
public final class SharedPresetBandContentManager extends PresetBandContentManager {


    private static SharedPresetBandContentManager instance;
    private DatabaseHelper dbHelper;
    private Context context;

    private SharedPresetBandContentManager(Context context) {
        this.context = context;
    }

    /**
     * @param context The context to use when creating this manager. Cannot be null
     * @return The shared preset band manager
     */
    public static SharedPresetBandContentManager getInstance(Context context) {
        // Lazy creation without synchronization; concurrent first calls may build two instances.
        if (instance == null) {
            // The notifier is cleared during construction and restored afterwards so other view
            // wiring is not affected.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SharedPresetBandContentManager(context.getApplicationContext());
            instance.initDao();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    /**
     * Initialize the DAO instances
     */
    private void initDao() {
        // The helper from OpenHelperManager is shared and reference counted; no release is made
        // here.
        dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

        try {
            bandDao = dbHelper.getDao(PresetBand.class);
        } catch (SQLException e) {
            // If the DAO cannot be created, bandDao stays null and later lookups will fail.
            Log.e("PresetBandContentManage", "Could not create DAO mPresetBandDao", e);
        }
    }
}
