package com.quarinia.audio.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.a.equalizer.EqSettings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quarinia.audio.content.preset.PresetIdGenerator;
import com.quarinia.audio.controller.IntentExtra;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.model.UserPreset;
import com.quarinia.audio.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A {@link android.content.ContentProvider} that manages a list of {@link UserPreset}s.
 *
 */
public class UserPresetContentManager extends ContentProvider implements PresetSource<UserPreset> {

    /**
     * A tag used for logging
     */
    private static final String LOG_TAG = "UserPresetContentManager";

    /**
     * Observers of the whole list register on this URI; notifyPresetsChanged fires on it.
     */
    public static final Uri listUri =
            Uri.parse("content://com.quarinia.audio.content.contentprovider/userPresetList");

    PresetIdGenerator presetIdGenerator;
    Dao<UserPreset, Long> presetDao;
    Dao<PresetBand, Long> bandDao;
    PresetBandContentManager bandManager;
    Context context;

    @Override
    public boolean onCreate() {
        // Returning false reports that provider start-up did not complete; the DAOs, context and
        // band manager are set by the shared subclass, not here.
        return false;
    }

    @Override
    public Uri getUri() {
        return listUri;
    }

    /**
     * Per-preset URI built by appending the database ID, for example id 7 gives
     * ".../userPreset/7".
     */
    public Uri getPresetUri(long id) {
        return Uri.parse("content://com.quarinia.audio.content.contentprovider/userPreset/"+id);
    }

    /**
     * Returns all user presets that are not marked for deletion, sorted by their order.
     * @return The user presets, or an empty list if the lookup failed.
     */
    @Override
    public List<UserPreset> getPresets(Bundle data) {
        // Starts as an empty list so a SQLException returns empty instead of null.
        List<UserPreset> result = new ArrayList<>();
        try {
            PreparedQuery<UserPreset> query = buildPresetQuery(data);
            Logger.debug(LOG_TAG, "getPresets: query statement: "
                    + query.getStatement());

            result = presetDao.query(query);
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "getPresets: SQLException when looking up user presets: ", e);
        }
        return result;
    }

    /**
     * The bundle is not read; every call yields the same non-deleted, order-ascending query.
     */
    private PreparedQuery<UserPreset> buildPresetQuery(Bundle data) throws SQLException {
        QueryBuilder<UserPreset, Long> builder = presetDao.queryBuilder();
        excludeDeleted(builder.where());
        builder.orderBy("order", true);
        return builder.prepare();
    }

    private Where<UserPreset, Long> excludeDeleted(Where<UserPreset, Long> where) throws SQLException {
        return where.eq("to_be_deleted", false);
    }

    /**
     * Defaults to 1 when there are no live presets (MAX yields SQL NULL) or the query fails, so a
     * caller never gets 0 from an empty table.
     */
    public int getMaxPresetOrder() {
        int result = 1;
        try {
            GenericRawResults<String[]> rawResults = presetDao.queryRaw(
              "SELECT MAX(`order`) FROM user_preset WHERE (to_be_deleted = 0)");

            String[] preset = rawResults.getFirstResult();
            // MAX over zero rows still returns one row whose value is null, hence the null check
            // on the first column.
            if (preset != null && preset.length > 0 && preset[0] != null)
                result = Integer.parseInt(preset[0]);

        } catch (SQLException e) {
            Logger.error(LOG_TAG, "getMaxPresetOrder - SQLException when looking for the max order", e);
        }
        return result;
    }

    public boolean updatePresetOrder(UserPreset preset, int newOrder) {
        preset.setOrder(newOrder);
        int numDBChanges = DaoHelper.saveOrUpdate(presetDao, preset);
        Logger.debug(LOG_TAG, "updatePresetOrder - preset: " + preset);
        // True only when exactly one row was created or updated.
        return numDBChanges == 1;
    }

    /**
     * Saves a preset and notifies observers of the preset list on success.
     * @param preset The preset to save.
     */
    public boolean savePreset(final UserPreset preset, final boolean checkPresetOrderMatches) {
        // The second argument is passed as saveBands, so checkPresetOrderMatches decides whether
        // the bands are saved too; the soft-delete path is always taken here.
        boolean success = saveInTransaction(preset, checkPresetOrderMatches, true);
        if (success) {
            notifyPresetsChanged();
        }
        return success;
    }

    /**
     * Saves a preset within a transaction.
     *
     * @param preset The UserPreset to save
     * @param saveBands True to also save the bands of the preset, otherwise false.
     * @param softDelete If true the preset is marked as updated and not to be deleted before it is saved,
     * otherwise it is saved as is.
     */
    private boolean saveInTransaction(final UserPreset preset, final boolean saveBands,
                                      final boolean softDelete) {
        return runInTransaction(new Callable() {

            @Override
            public Object call() {
                return runSave();
            }

            public Boolean runSave() {
                // With softDelete the preset is flagged updated and un-deleted before saving,
                // which also revives a preset earlier marked for deletion.
                int result = softDelete ? markUpdated(preset): DaoHelper.saveOrUpdate(presetDao, preset);
                Logger.debug(LOG_TAG, "Saved preset: " + preset);
                // Bands are saved only after the preset row succeeds, so each band gets the
                // preset's ID.
                if (result == 1) {
                    if (saveBands) {
                        // and save all of the bands now
                        savePresetBands(preset);
                    }
                    // Per-preset notification is sent inside the transaction, before a commit; the
                    // list notification comes later from savePreset.
                    notifyPresetChanged(preset.getId());
                    return true;
                } else {
                    return false;
                }

            }
        });
    }

    public void notifyPresetsChanged() {
        context.getContentResolver().notifyChange(listUri, null);
    }

    public void notifyPresetChanged(long presetDbId) {
        context.getContentResolver().notifyChange(getPresetUri(presetDbId), null);
    }

    /**
     * Make sure to run this only in the context of a transaction.
     * @param preset The preset whose bands are saved
     */
    private void savePresetBands(UserPreset preset) {

        List<PresetBand> presetBands = preset.getPresetBands();
        if (presetBands != null) {
            // A count other than five is only logged; all bands are still saved.
            if (presetBands.size() != 5) {
                Logger.error(LOG_TAG, "savePresetBands - Number of preset Bands: "
                        + preset.getPresetBands().size() + ", " + preset);
            }

            for (PresetBand presetBand : presetBands) {
                // Links each band to its owning preset before saving.
                presetBand.setUserPresetId(preset.getId());
                DaoHelper.saveOrUpdate(bandDao, presetBand);
            }
        }
    }

    /**
     * Deletes a preset, physically with all of its bands or by marking it for deletion.
     * @param preset The preset to delete.
     */
    public void deletePreset(UserPreset preset, boolean physicalyDelete, boolean notifyDataChange) {
        if (preset != null) {

            removePreset(preset, physicalyDelete);

            // A physical delete sends no list notification even when notifyDataChange is true.
            if (notifyDataChange && !physicalyDelete/** Only soft delete requires a data change notification **/) {
                Logger.debug(LOG_TAG, "deletePreset - notifyPresetsChange");
                notifyPresetsChanged();
                Logger.debug(LOG_TAG, "deletePreset - Not a physical delete");
            }
        }
    }

    /**
     * Action to remove the preset and all the band rows, or to simply mark the preset for deletion.
     *
     * @param preset The preset to remove
     * @param physicalyDelete True to remove the preset and bands, otherwise false.
     */
    private void removePreset(final UserPreset preset, final boolean physicalyDelete) {
        if (physicalyDelete) {
            runInTransaction(new Callable() {
                @Override
                public Object call() {
                    return runDelete();
                }

                public Boolean runDelete() {
                    // delete all of the bands associated with the preset id first
                    DaoHelper.deleteForColumn(bandDao,
                            "user_preset_id", preset.getId());

                    // then we can delete the preset
                    DaoHelper.deleteForColumn(presetDao,
                            "_id", preset.getId());

                    Logger.debug(LOG_TAG, "Deleted preset: " + preset);
                    // Always true; the counts from deleteForColumn are not checked, so a failed
                    // delete still reports success.
                    return true;
                }
            });
        } else {
            markForDeletion(preset);
            Logger.debug(LOG_TAG, "Deleted preset (soft): " + preset);
        }
    }

    /**
     * Clears the deletion flag and marks the preset as updated.
     */
    private int markUpdated(UserPreset preset) {
        preset.setUpdated(true);
        preset.setToBeDeleted(false);
        return DaoHelper.saveOrUpdate(presetDao, preset);
    }

    /**
     * Soft delete: the row stays but every lookup here filters it out through to_be_deleted.
     */
    private int markForDeletion(UserPreset preset) {
        preset.setUpdated(false);
        preset.setToBeDeleted(true);
        return DaoHelper.saveOrUpdate(presetDao, preset);
    }

    /**
     * Finds a {@link UserPreset} for the given ID if any, or returns null.
     * @param id The ID of the {@link UserPreset} to find.
     * @return The {@link UserPreset} for the given ID, or null if there is none or it is marked for deletion.
     */
    public UserPreset findForId(long id) {
        UserPreset preset = null;
        try {
            preset = presetDao.queryForId(id);
            // Rows marked for deletion are treated as missing.
            if (preset != null && preset.isToBeDeleted()) {
                preset = null;
            }
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "findForId - SQLException when looking up preset for id " + id, e);
        }

        return preset;
    }

    public UserPreset findInstalledPreset() {
        UserPreset result = null;
        try {
            QueryBuilder<UserPreset, Long> builder = presetDao.queryBuilder();
            Where<UserPreset, Long> where = builder.where();
            excludeDeleted(where);
            where.and().eq("installed", true);
            result = presetDao.queryForFirst(builder.prepare());
            // When nothing is installed, the default preset is returned, or null if there is none.
            if (result == null) {
                // if there is no installed preset fall back to the default one
                result = findDefaultPreset();
            } else {
                attachBands(result);
            }
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "findInstalledPreset - SQLException when looking up installed preset",
                    e);
        }
        return result;
    }

    public UserPreset findDefaultPreset() {
        UserPreset result = null;
        try {
            QueryBuilder<UserPreset, Long> builder = presetDao.queryBuilder();
            Where<UserPreset, Long> where = builder.where();
            excludeDeleted(where);
            where.and().eq("default_preset", true);
            result = presetDao.queryForFirst(builder.prepare());
            if (result != null) {
                attachBands(result);
            }
        } catch (SQLException e) {
            Logger.error(LOG_TAG, "findDefaultPreset - SQLException when looking up default preset", e);
        }
        return result;
    }

    private void attachBands(UserPreset preset) {
        Bundle args = new Bundle();
        // Looking up by preset ID makes findBands return that preset's bands ordered by band
        // number.
        args.putLong(IntentExtra.USER_PRESET_DB_ID.getValue(), preset.getId());
        List<PresetBand> presetBandList = bandManager.findBands(args);

        preset.setPresetBands(presetBandList);
    }
    /**
     * Searches the user presets with the same boost and loudness enhancer flags as the given settings
     * for one whose five bands all match them.
     * @param settings The {@link com.a.equalizer.EqSettings} instance with which to find a match.
     * @return The ID of the {@link UserPreset} that matches, or null.
     */
    public Long findMatchingPresetId(EqSettings settings) {
        Bundle args = new Bundle();
        // Bit 2 feeds the boost filter and bit 1 the loudness enhancer filter.
        args.putBoolean(IntentExtra.BOOST.getValue(), settings.getBit2Flag());
        args.putBoolean(IntentExtra.LOUDNESS_ENHANCER.getValue(), settings.getBit1Flag());

        List<UserPreset> presets = findEqMatchedPresets(args);
        Logger.debug(LOG_TAG, "findMatchingPresetId - Preset found POSSIBLY matching criteria: "
                + presets.size());
        // Band matching runs only against presets already filtered by the two flags; with no
        // candidates the result is null.
        if (!presets.isEmpty()) {
            fillEqMatchArgs(args, settings, presets);

            List<PresetBand> presetBands = bandManager.findBands(args);
            Logger.debug(LOG_TAG, "findMatchingPresetId - Preset Bands found matching criteria: "
                    + presetBands.size());

            // Bands come back filtered, so the preset that has five of them matches on every band.
            return findFullMatchId(presetBands);
        }

        return null;
    }

    private List<UserPreset> findEqMatchedPresets(Bundle args) {
        Logger.debug(LOG_TAG, "findEQMatchedPresets()");
        List<UserPreset> result = Collections.emptyList();
        try {
            QueryBuilder<UserPreset, Long> builder = presetDao.queryBuilder();
            Where<UserPreset, Long> where = builder.where();
            excludeDeleted(where);
            where.and();

            addEqCriteria(args, where);

            builder.orderBy("order", true);

            PreparedQuery<UserPreset> query = builder.prepare();
            Logger.debug(LOG_TAG, "findEQMatchedPresets: query statement: "
                    + query.getStatement());

            result = presetDao.query(query);

        } catch (SQLException e) {
            Logger.error(LOG_TAG, "findEQMatchedPresets - SQLException when looking up presets", e);
        }
        return result;
    }

    private void addEqCriteria(Bundle args, Where<UserPreset, Long> where) throws SQLException {
        boolean boost = args.getBoolean(IntentExtra.BOOST.getValue());
        boolean loudnessEnhancer = args.getBoolean(IntentExtra.LOUDNESS_ENHANCER.getValue());
        where.eq("base_boost", boost);
        where.and().eq("loudness_enhancer", loudnessEnhancer);
    }

    private Long findFullMatchId(List<PresetBand> presetBands) {
        // Counts matching bands per preset ID; for example three bands of preset 4 give 4 -> 3.
        Map<Long, Integer> countsById = new HashMap<>();

        for (PresetBand presetBand : presetBands) {
            Integer count = countsById.get(presetBand.getUserPresetId());
            if (count == null) {
                count = 1;
            } else {
                count = count + 1;
            }
            countsById.put(presetBand.getUserPresetId(), count);
        }

        // Find the preset that has exactly 5 matching bands
        for (Map.Entry<Long, Integer> entry : countsById.entrySet()) {
            Logger.debug(LOG_TAG, "Preset " + entry.getKey() + " has " + entry.getValue()
                    + " matching bands.");
            // HashMap order is unspecified, so if several presets fully match, which ID is
            // returned is not defined.
            if (entry.getValue() == 5) {
                return entry.getKey();
            }
        }

        return null;
    }

    private void fillEqMatchArgs(Bundle args, EqSettings eq, List<UserPreset> presets ) {
        // Set the args
        int[] hzArray = new int[5];
        hzArray[0] = eq.getFrequency((byte) 0);
        hzArray[1] = eq.getFrequency((byte) 1);
        hzArray[2] = eq.getFrequency((byte) 2);
        hzArray[3] = eq.getFrequency((byte) 3);
        hzArray[4] = eq.getFrequency((byte) 4);

        float[] qArray = new float[5];
        qArray[0] = eq.getQ((byte) 0);
        qArray[1] = eq.getQ((byte) 1);
        qArray[2] = eq.getQ((byte) 2);
        qArray[3] = eq.getQ((byte) 3);
        qArray[4] = eq.getQ((byte) 4);

        int[] dbArray = new int[5];
        dbArray[0] = eq.getGain((byte) 0);
        dbArray[1] = eq.getGain((byte) 1);
        dbArray[2] = eq.getGain((byte) 2);
        dbArray[3] = eq.getGain((byte) 3);
        dbArray[4] = eq.getGain((byte) 4);

        args.putIntArray(IntentExtra.HZ_ARRAY.getValue(), hzArray);
        args.putFloatArray(IntentExtra.Q_ARRAY.getValue(), qArray);
        args.putIntArray(IntentExtra.DB_ARRAY.getValue(), dbArray);

        long[] presetIds = new long[presets.size()];

        for (int i = 0; i < presets.size(); i++) {
            UserPreset userPreset = presets.get(i);
            presetIds[i] = userPreset.getId();
        }

        args.putLongArray(IntentExtra.USER_PRESET_IDS.getValue(), presetIds);
        // Without this flag findBands ignores all the other match arguments.
        args.putBoolean(IntentExtra.EQ_MATCH.getValue(), true);
    }

    public Boolean runInTransaction(Callable<Boolean> callable) {
        // Returns false when the transaction throws SQLException; the transaction is rolled back.
        Boolean result = false;

        try {
            result = TransactionManager.callInTransaction(
                    presetDao.getConnectionSource(), callable);

        } catch (SQLException e) {
            Logger.error(LOG_TAG, "Failed to execute callable.", e);
        }
        return result;
    }


    /**
     * This content provider does not support query; it only logs the call and returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.warn(LOG_TAG, "uri: " + uri + ", strings: " + projection + ", s: " + selection);
        return null;
    }

    /**
     * This content provider does not support this usage; it only logs the call and returns null.
     */
    @Override
    public String getType(Uri uri) {
        Logger.warn(LOG_TAG, "getType - " + uri);
        return null;
    }

    /**
     * This content provider does not support insert; it only logs the call and returns null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Logger.warn(LOG_TAG, "insert - " + uri);
        return null;
    }

    /**
     * This content provider does not support delete; it only logs the call and returns 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.warn(LOG_TAG, "delete - " + uri);
        return 0;
    }

    /**
     * This content provider does not support update; it only logs the call and returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Logger.warn(LOG_TAG, "update - " + uri);
        return 0;
    }
}
