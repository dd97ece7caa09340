/*
 * Changes which user preset is flagged installed in the database. install and resetToDefault each
 * run in one ORMLite transaction that first clears the installed flag on every row, then sets it
 * on the chosen rows; after a successful update the content manager is told the preset changed and
 * an installed broadcast is sent. The content manager and DAO are package fields that must be set
 * before any method runs.
 */
package com.quarinia.audio.content.preset;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.quarinia.audio.content.UserPresetContentManager;
import com.quarinia.audio.controller.event.PresetActionBroadcastHandler;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class PresetInstallationManager {
    UserPresetContentManager contentManager;
    Dao<UserPreset, Long> presetDao;

    /**
     * Marks a given preset installed.
     *
     * @param userPreset
     */
    public void install(final UserPreset userPreset) {
        try {
            // callInTransaction commits when the callable returns and rolls back when it throws,
            // so the clear-all and set-one updates are applied together or not at all.
            TransactionManager.callInTransaction(presetDao.getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    return doInstall();
                }

                public Void doInstall() throws SQLException {
                    markInstalled(userPreset.getId());
                    return null;
                }
            });
        } catch (SQLException e) {
            // Database failures are logged and swallowed; the caller gets no signal that the
            // preset was not installed.
            Logger.error("PresetInstallationManager", "Failed to install preset: " + userPreset.getName(), e);
        }
    }

    /**
     * Uninstalls all presets and marks the default preset as installed.
     */
    public void resetToDefault() {
        Logger.info("PresetInstallationManager", "uninstallPresetsRevertingToDefault");
        try {
            TransactionManager.callInTransaction(presetDao.getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws SQLException {
                    return doReset();
                }

                public Void doReset() throws SQLException {
                    markDefaultInstalled();
                    return null;
                }
            });
        } catch (SQLException e) {
            Logger.error("PresetInstallationManager", "Failed to install default user preset when uninstalling current preset.", e);
        }
    }

    /**
     * Fetches the installed preset from storage and notifies about it.
     */
    private UserPreset loadCurrentPreset() {
        // Reads the row now flagged installed and notifies both the single-preset and list
        // observers with its id.
        UserPreset userPreset = contentManager.findInstalledPreset();
        notifyInstalledPresetChanged(userPreset.getId());

        return userPreset;
    }

    private void notifyInstalledPresetChanged(long userPresetId) {
        Logger.info("PresetInstallationManager", "notifyInstalledPresetChanged");
        contentManager.notifyPresetChanged(userPresetId);
        contentManager.notifyPresetsChanged();
    }

    /**
     * Marks preset as installed, uninstalling all others.
     */
    private void markInstalled(long userPresetId) throws SQLException {

        // Clearing every row first means only rows matching this id are left installed.
        markAllUninstalled();

        UpdateBuilder<UserPreset, Long> userPresetUpdateBuilder = presetDao.updateBuilder();
        userPresetUpdateBuilder.updateColumnValue("installed", true);
        userPresetUpdateBuilder.where().eq("_id", userPresetId);

        int updatedInstalled = userPresetUpdateBuilder.update();

        Logger.info("PresetInstallationManager", "Updated " + updatedInstalled + " UserPreset as installed. Id: " + userPresetId);
        // Zero rows updated, for example an id with no row, skips notification and the broadcast,
        // yet the earlier clear still commits, leaving no preset installed.
        if (updatedInstalled > 0) {
            notifyInstalledPresetChanged(userPresetId);
            PresetActionBroadcastHandler.broadcastPresetInstalled(userPresetId);
        }
    }

    /**
     * Marks all presets within the database as uninstalled.
     */
    private void markAllUninstalled() throws SQLException {
        UpdateBuilder<UserPreset, Long> userPresetUpdateBuilder = presetDao.updateBuilder();
        userPresetUpdateBuilder.updateColumnValue("installed", false);

        int updated = userPresetUpdateBuilder.update();

        Logger.info("PresetInstallationManager", "Updated " + updated + " UserPreset/s as uninstalled");
    }

    /**
     * Marks the default preset as installed and uninstalls the rest.
     */
    private void markDefaultInstalled() throws SQLException {

        markAllUninstalled();

        UpdateBuilder<UserPreset, Long> userPresetUpdateBuilder = presetDao.updateBuilder();
        userPresetUpdateBuilder.updateColumnValue("installed", true);
        // Every row with default_preset set is flagged; the count logged below shows how many
        // matched.
        userPresetUpdateBuilder.where().eq("default_preset", true);

        int updated = userPresetUpdateBuilder.update();

        Logger.info("PresetInstallationManager", "Updated " + updated + " UserPreset (database marker) as installed (DEFAULT).");
        if (updated > 0) {
            // The id broadcast comes from re-reading the installed preset, which also sends the
            // change notifications.
            PresetActionBroadcastHandler.broadcastPresetInstalled(loadCurrentPreset().getId());
        }
    }
}
