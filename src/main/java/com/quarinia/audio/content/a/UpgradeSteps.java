/*
 * Supplies upgrade steps by target version, holding the context, the connection source and a
 * UserPreset DAO obtained at construction.
 */
package com.quarinia.audio.content.a;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.quarinia.audio.model.UserPreset;

import java.sql.SQLException;

public class UpgradeSteps {

    private final Context context;
    private final ConnectionSource connectionSource;

    private Dao<UserPreset, Long> presetDao;

    public UpgradeSteps(Context context, OrmLiteSqliteOpenHelper dbHelper, ConnectionSource connectionSource) throws
            SQLException {
        this.context = context;
        this.connectionSource = connectionSource;
        // The DAO is fetched eagerly, so a failure surfaces as an SQLException from the
        // constructor.
        initDaos(dbHelper);
    }

    private void initDaos(OrmLiteSqliteOpenHelper dbHelper) throws SQLException {
        this.presetDao = dbHelper.getDao(UserPreset.class);
    }

    public UpgradeStep getUpgradeStep(final int upgradeVersion) {
        // Every version currently throws, so onUpgrade can only succeed while its loop asks for no
        // steps.
        throw new IllegalArgumentException("Version " + upgradeVersion + " is not currently " +
                "supported.");
    }
}
