/*
 * Looks up equalizer preset bands through an ORMLite DAO, driven by a Bundle keyed by IntentExtra
 * values. findByPresetId puts a single preset ID into that Bundle for findBands, which builds one
 * query: either the bands of that preset, or the bands of all presets, narrowed by per-band
 * frequency and gain clauses when EQ_MATCH is set. In the all-presets case the rows are then
 * grouped by preset and checked in memory for a full five-band Q match. Lookup failures and
 * malformed arrays both return an empty list rather than throwing.
 */
package com.quarinia.audio.content;

import android.os.Bundle;

import com.a.equalizer.DeviceConnectionCommunicator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quarinia.audio.controller.IntentExtra;
import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A manager of PresetBands
 *
 */
public class PresetBandContentManager {

    /**
     * Assigned by subclasses such as SharedPresetBandContentManager; this class never sets it, so
     * findBands needs it set before the first call.
     */
    Dao<PresetBand, Long> bandDao;

    /**
     * Finds the bands for the given preset ID.
     * @param presetId The preset ID for which to find the bands.
     * @return The found bands, or an empty list if none could be found.
     */
    public List<PresetBand> findByPresetId(long presetId) {
        Bundle data = new Bundle(1);
        data.putLong(IntentExtra.USER_PRESET_DB_ID.getValue(), presetId);

        return findBands(data);
    }

    /**
     * Looks up the preset bands
     * @param data The lookup arguments
     * @return The found bands, or an empty list on failure
     */
    public List<PresetBand> findBands(Bundle data) {

        boolean userPresets = false;
        List<PresetBand> foundBands;
        // -99 is the sentinel for no preset ID in the bundle, and it selects the all-presets path.
        long streamPresetDbId = data.getLong(IntentExtra.USER_PRESET_DB_ID.getValue(),
                -99L);

        try {
            QueryBuilder<PresetBand, Long> builder = bandDao.queryBuilder();
            if (streamPresetDbId != -99L) {
                Logger.debug("PresetBandContentManager", "findData() for user preset with id " +
                        streamPresetDbId);
                // Fixed-preset path: only this preset's bands are read, and no in-memory Q
                // matching follows.
                Where<PresetBand, Long> where = builder.where().eq("user_preset_id", streamPresetDbId);
                userPresets = false;
                addEqMatchClauses(data, where);
            } else {
                // All-presets path: any band linked to a preset is a candidate, and findFullMatch
                // must then pick a single preset from the rows.
                Where<PresetBand, Long> where = builder.where().isNotNull("user_preset_id");
                userPresets = true;
                addEqMatchClauses(data, where);
            }

            // Ascending band number keeps each preset's bands in order 1 to 5, so after grouping,
            // position i lines up with qArray[i] in matchesGains.
            builder.orderBy("band_number", true);

            PreparedQuery<PresetBand> query = builder.prepare();
            Logger.debug("PresetBandContentManager", "findData: query statement: "
                    + query.getStatement());

            foundBands = bandDao.query(query);

            if (userPresets) {
                // Needs a five-element Q_ARRAY; without one an IllegalStateException is thrown and
                // caught below, so an all-presets call without Q values returns an empty list.
                foundBands = findFullMatch(data, foundBands);
            }

        } catch (SQLException e) {
            if (streamPresetDbId != -99L) {
                Logger.error("PresetBandContentManager",
                        "findData - SQLException when looking up preset bands for user preset " +
                                "with id " + streamPresetDbId, e);
            } else {
                Logger.error("PresetBandContentManager",
                        "findData - SQLException when looking up ALL USER preset bands", e);
            }
            // Collections.emptyList() is immutable, so callers must not add to the returned list.
            foundBands = Collections.emptyList();
        } catch (IllegalStateException ex) {
            Logger.error("PresetBandContentManager", "The argument data passed is invalid.", ex);
            foundBands = Collections.emptyList();
        }
        return foundBands;
    }

    private List<PresetBand> findFullMatch(Bundle data, List<PresetBand> bands) {
        List<PresetBand> matchingBands = Collections.emptyList();
        // Read before grouping, so a missing or short Q array fails even when no bands were found.
        float[] qArray = getFloatArray(data, IntentExtra.Q_ARRAY);
        Map<Long, List<PresetBand>> groupedBands = groupByPresetId(bands);

        // Find the first preset with 5 bands that all match
        for (Map.Entry<Long, List<PresetBand>> entry : groupedBands.entrySet()) {
            // Only presets with exactly five returned bands qualify; with EQ_MATCH each returned
            // row already matched its band's hz and db, so five rows mean every band matched.
            if (entry.getValue().size() == 5) {

                // The first qualifying group in HashMap iteration order wins, which is not tied to
                // preset order.
                if (matchesGains(qArray, entry.getValue())) {
                    matchingBands = entry.getValue();
                    Logger.debug("PresetBandContentManager", "Match for 5 preset bands has been made!");
                    break;
                }
            }
        }

        return matchingBands;
    }

    private Map<Long, List<PresetBand>> groupByPresetId(List<PresetBand> bands) {
        Map<Long, List<PresetBand>> groupedBands = new HashMap<>();

        for (PresetBand presetBand : bands) {
            List<PresetBand> presets = groupedBands.get(presetBand.getUserPresetId());
            if (presets == null) {
                // Sized for the five bands a preset is expected to have; each group keeps the
                // query's band order.
                presets = new ArrayList<>(5);
                groupedBands.put(presetBand.getUserPresetId(), presets);
            }

            presets.add(presetBand);
        }
        return groupedBands;
    }

    private boolean matchesGains(float[] qArray, List<PresetBand> bands) {
        for (int i = 0; i < bands.size(); i++) {
            PresetBand presetBand = bands.get(i);
            // Q values are compared after toSettingValue, so two floats count as equal whenever
            // they convert to the same setting value.
            if (DeviceConnectionCommunicator.toSettingValue(presetBand.getQ()) !=
                    DeviceConnectionCommunicator.toSettingValue(qArray[i])) {
                return false;
            }
        }

        return true;
    }

    private void addEqMatchClauses(Bundle data, Where<PresetBand, Long> where) throws SQLException {
        boolean hasEqMatchClause = data.getBoolean(IntentExtra.EQ_MATCH.getValue());
        if (hasEqMatchClause) {
            Logger.debug("PresetBandContentManager", "addEqMatchClauses from " + data);
            // Without candidate IDs no band clauses are added and the plain user-preset filter
            // stands; with them, the band clauses are ANDed to it.
            long[] userPresetIdsArray = data.getLongArray(IntentExtra.USER_PRESET_IDS.getValue());
            if (userPresetIdsArray != null) {
                List<Long> userPresetIds = toLongList(userPresetIdsArray);


                int[] hzArray = getIntArray(data, IntentExtra.HZ_ARRAY);
                int[] dbArray = getIntArray(data, IntentExtra.DB_ARRAY);

                // addBandClauses ORs its per-band clauses, and the and(2) below ANDs that OR group
                // with the preset filter already on the where stack: for five bands, [filter,
                // b1..b5] becomes [filter, b1 OR … OR b5], then one AND clause.
                addBandClauses(userPresetIds, hzArray, dbArray, where);
                where.and(2);
            }
        }
    }

    private List<Long> toLongList(long[] primitiveArray) {
        List<Long> longList = new ArrayList<>(primitiveArray.length);
        for (long l : primitiveArray) {
            longList.add(l);
        }
        return longList;
    }

    private void addBandClauses(List<Long> userPresetIds, int[] hzArray, int[] dbArray,
                                Where<PresetBand, Long> where) throws SQLException {
        //Build the OR query.
        int n = 0;
        // Each band clause ANDs the candidate preset IDs, the 1-based band number and the rounded
        // hz and db; for example hzArray[2] = 1000 gives band_number = 3 AND CAST(ROUND(hz) AS
        // INT) == 1000.
        for (int bandNumber = 0; bandNumber < hzArray.length; bandNumber++) {
            n += 1;
            where.in("user_preset_id", userPresetIds)
                    .and().eq("band_number", bandNumber + 1)
                    .and().raw("CAST(ROUND(hz) AS INT) == " +
                            hzArray[bandNumber])
                    .and().raw("CAST(ROUND(db) AS INT) == " +
                            dbArray[bandNumber]);
        }

        where.or(n);
    }

    private int[] getIntArray(Bundle data, IntentExtra intentExtra) {
        int[] intArray = data.getIntArray(intentExtra.getValue());
        // Exactly five values, one per band, are required; anything else throws
        // IllegalStateException, which findBands catches and turns into an empty list.
        if (intArray == null || intArray.length != 5) {
            throw new IllegalStateException("Array did not have the expected number of items.");
        }
        return intArray;
    }

    private float[] getFloatArray(Bundle data, IntentExtra intentExtra) {
        float[] floatArray = data.getFloatArray(intentExtra.getValue());
        if (floatArray == null || floatArray.length != 5) {
            throw new IllegalStateException("Array did not have the expected number of items.");
        }
        return floatArray;
    }
}
