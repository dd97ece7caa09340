/*
 * Opens the ORMLite-backed SQLite database for presets and their bands. On first creation it
 * builds both tables and seeds them from a JSON asset. When the stored version is older, it asks
 * UpgradeSteps for a step per newer version and hands them to an UpgradeQueueExecutor. The context
 * is kept for the asset read during seeding and for building the upgrade steps, and it is dropped
 * on close.
 */
package com.quarinia.audio.content.a;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

import java.sql.SQLException;
import java.util.Set;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "a";

    /**
     * Schema version passed to the superclass; the upgrade loop also counts up to it, so raising
     * it needs getUpgradeStep to return a step for each new number.
     */
    private static int databaseVersion = 1;

    private Context context;

    private UpgradeQueueExecutor upgrader;

    public DatabaseHelper(final Context context) {
        super(context, "UECustomAudio.db", null, getDatabaseVersion(), R.raw.ormlite_config);
        Logger.debug(TAG, "DatabaseHelper constructor ran: DATABASE_VERSION " + databaseVersion);
        this.context = context;
    }

    private static int getDatabaseVersion() {
        return databaseVersion;
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            Logger.info(TAG, "onCreate");
            TableUtils.createTable(connectionSource, UserPreset.class);
            TableUtils.createTable(connectionSource, PresetBand.class);
            seedPresets();
            Logger.info(TAG, "finished - onCreate");
        } catch (SQLException e) {
            // Any SQLException from table creation or seeding is rethrown unchecked, so opening
            // fails instead of going on with a partly built database.
            Logger.error(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each preset is inserted before its bands so the bands can take its id; if the asset cannot
     * be read, the loader returns an empty set and only zero counts are logged.
     */
    private void seedPresets() throws SQLException {
        final Set<UserPreset> seeds = DefaultPresetCreator.loadPresetsFromJson(this.context,
                "preset-seeds.json");
        final Dao<UserPreset, Long> userPresetDao;
        final Dao<PresetBand, Long> presetBandDao;

        userPresetDao = getDao(UserPreset.class);
        presetBandDao = getDao(PresetBand.class);

        for (final UserPreset userPreset : seeds) {
            Logger.debug(TAG, "About to Create: " + userPreset);
            userPresetDao.create(userPreset);
            Logger.debug(TAG, "Created: " + userPreset);
            createBands(presetBandDao, userPreset);
        }

        // countOf queries the tables, so these logs reflect the rows actually stored.
        Logger.debug(TAG, "Number of presets created: " + userPresetDao.countOf());
        Logger.debug(TAG, "Number of preset bands created: " + presetBandDao.countOf());
    }

    private void createBands(final Dao<PresetBand, Long> presetBandDao, final UserPreset userPreset) throws
            SQLException {
        for (final PresetBand presetBand : userPreset.getPresetBands()) {
            // Links the band to its parent using the preset's id as it stands after the preset
            // insert above.
            presetBand.setUserPresetId(userPreset.getId());
            presetBandDao.create(presetBand);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource,
                          final int oldVersion, final int newVersion) {
        try {
            Logger.info(TAG, "executeUpgrade: oldVersion " + oldVersion + ", newVersion " + newVersion);
            // UpgradeSteps fetches a DAO in its constructor, so a failure there arrives as an
            // SQLException and is caught below.
            UpgradeSteps upgradeSteps = new UpgradeSteps(this.context, this, connectionSource);
            this.upgrader = new UpgradeQueueExecutor(oldVersion);

            // With databaseVersion at 1 this loop starts above its bound and enqueues nothing; if
            // the version were 3 it would request steps 2 and then 3.
            for (int i = 2; i <= databaseVersion; i++) {
                this.upgrader.enqueue(upgradeSteps.getUpgradeStep(i));
            }

            upgrader.executeAll();
        } catch (SQLException e) {
            Logger.error(TAG, "Can't upgrade database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        super.close();
        // Releases the context reference once the helper is closed.
        this.context = null;
    }
}
