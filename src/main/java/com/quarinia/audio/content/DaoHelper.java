package com.quarinia.audio.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quarinia.audio.util.Logger;

import java.sql.SQLException;

/**
 * A Helper for D.A.O objects.
 *
 */
public class DaoHelper {

    /**
     * Saves or updates an object in a given {@link com.j256.ormlite.dao.Dao}.
     *
     * <p>
     * If a record exists for the given ID, it is updated.
     * </p>
     *
     * @param dao The {@link com.j256.ormlite.dao.Dao} in which to save or update a record
     * @param object The object to save or update
     * @param <T> The type of object to save or update
     * @param <ID> The type of ID to save or update
     *
     * @return The number of rows that were changed, 0 on failure.
     */
    static protected <T, ID> int saveOrUpdate(Dao<T, ID> dao, T object) {
        // Holds 0 unless createOrUpdate succeeds.
        int num = 0;
        try {
            CreateOrUpdateStatus status = dao.createOrUpdate(object);
            num = status.getNumLinesChanged();
        } catch (SQLException e) {
            Logger.error("DaoHelper", "saveOrUpdate SQLException: "
                    + e.getMessage(), e);
        }
        return num;
    }

    static protected <T, ID> int deleteForColumn(Dao<T, ID> dao, String columnName, Object value) {
        int numDeleted = 0;

        try {
            DeleteBuilder<T, ID> deleteBuilder = dao.deleteBuilder();
            // A null value matches rows where the column is NULL, since "= NULL" matches nothing
            // in SQL.
            if (value == null) {
                deleteBuilder.where().isNull(columnName);
            } else {
                deleteBuilder.where().eq(columnName, value);
            }

            Logger.debug("DaoHelper", "deleteForColumn(" + columnName + "): "
                    + "delete statement: " + deleteBuilder.prepareStatementString());

            numDeleted = deleteBuilder.delete();

            Logger.debug("DaoHelper", "deleteForColumn(" + columnName + "): "
                    + "number deleted = " + numDeleted);
        } catch (SQLException e) {
            // Failure is logged without the stack trace and reported as zero rows deleted.
            Logger.error("DaoHelper", "deleteForColumn(" + columnName +
                    ", value: " + value + ") SQLException: " + e.getMessage());
        }

        return numDeleted;
    }
}
