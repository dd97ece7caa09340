/*
 * One band of a preset, stored in the preset_band table with its band number, hz, db and q values,
 * and optionally linked to a user preset by id. Instances travel as Parcels, written and read in
 * the same field order, and they sort by band number only.
 */
package com.quarinia.audio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "preset_band")
public class PresetBand implements Comparable, Parcelable {

    public static final Parcelable.Creator<PresetBand> CREATOR = new Parcelable.Creator<PresetBand>() {
        @Override
        public PresetBand createFromParcel(Parcel source) {
            return new PresetBand(source);
        }

        @Override
        public PresetBand[] newArray(int size) {
            return new PresetBand[size];
        }
    };

    /**
     * Assigned by the database on insert and 0 before that. It takes part in equals and hashCode.
     */
    @DatabaseField(columnName = "_id", dataType = DataType.LONG, generatedId = true)
    long _id;

    /**
     * Null while the band is not tied to a user preset.
     */
    @DatabaseField(columnName = "user_preset_id", dataType = DataType.LONG_OBJ, canBeNull = true)
    protected Long mUserPresetId;

    @DatabaseField(columnName = "band_number", dataType = DataType.INTEGER, canBeNull = false)
    protected int mBandNumber;

    @DatabaseField(columnName = "hz", dataType = DataType.FLOAT, canBeNull = false)
    protected float mHz;

    @DatabaseField(columnName = "db", dataType = DataType.FLOAT, canBeNull = false)
    protected float mDb;

    @DatabaseField(columnName = "q", dataType = DataType.FLOAT, canBeNull = false)
    protected float mQ;

    /**
     * No-argument constructor used by ORMLite to build rows.
     */
    PresetBand() {
    }

    public PresetBand(int bandNumber, float hz, float db, float q) {
        mBandNumber = bandNumber;
        mHz = hz;
        mDb = db;
        mQ = q;
    }

    public void setUserPresetId(Long userPresetId) {
        mUserPresetId = userPresetId;
    }

    public Long getUserPresetId() {
        return mUserPresetId;
    }

    public int getBandNumber() {
        return mBandNumber;
    }

    public float getHz() {
        return mHz;
    }

    public float getDb() {
        return mDb;
    }

    public float getQ() {
        return mQ;
    }

    public void setHz(float hz) {
        mHz = hz;
    }

    public void setDb(float db) {
        mDb = db;
    }

    public void setQ(float q) {
        mQ = q;
    }

    /**
     * The copy keeps the preset id but not _id, so a stored band with _id 7 is not equal to its
     * copy, whose _id is 0.
     */
    public PresetBand copy() {
        PresetBand presetBand = new PresetBand(mBandNumber, mHz, mDb, mQ);
        presetBand.setUserPresetId(mUserPresetId);
        return presetBand;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PresetBand that = (PresetBand) o;

        if (_id != that._id) return false;
        if (mBandNumber != that.mBandNumber) return false;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (Float.compare(that.mHz, mHz) != 0) return false;
        if (Float.compare(that.mDb, mDb) != 0) return false;
        if (Float.compare(that.mQ, mQ) != 0) return false;
        return mUserPresetId != null ? mUserPresetId.equals(that.mUserPresetId) : that.mUserPresetId == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mUserPresetId != null ? mUserPresetId.hashCode() : 0);
        result = 31 * result + mBandNumber;
        // The test against +0.0f is false for -0.0 too, so both zeros hash to 0 even though equals
        // separates them. Equal bands still hash alike.
        result = 31 * result + (mHz != +0.0f ? Float.floatToIntBits(mHz) : 0);
        result = 31 * result + (mDb != +0.0f ? Float.floatToIntBits(mDb) : 0);
        result = 31 * result + (mQ != +0.0f ? Float.floatToIntBits(mQ) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PresetBand{" +
                "mUserPresetId=" + mUserPresetId +
                ", mBandNumber=" + mBandNumber +
                ", mHz=" + mHz +
                ", mDb=" + mDb +
                ", mQ=" + mQ +
                '}';
    }

    /**
     * Compares band numbers only, so two bands with the same number compare as 0 even when equals
     * is false.
     */
    public int compareByBandNumber(PresetBand presetBand) {
        return Integer.compare(mBandNumber, presetBand.mBandNumber);
    }

    @Override
    public int compareTo(Object another) {
        // Raw Comparable: an argument that is not a PresetBand throws ClassCastException, and null
        // throws NullPointerException.
        return compareByBandNumber((PresetBand) another);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this._id);
        // writeValue stores a type tag, so a null id is read back as null by readValue.
        dest.writeValue(this.mUserPresetId);
        dest.writeInt(this.mBandNumber);
        dest.writeFloat(this.mHz);
        dest.writeFloat(this.mDb);
        dest.writeFloat(this.mQ);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Changing one order without the
     * other shifts every later value.
     */
    protected PresetBand(Parcel in) {
        this._id = in.readLong();
        this.mUserPresetId = (Long) in.readValue(Long.class.getClassLoader());
        this.mBandNumber = in.readInt();
        this.mHz = in.readFloat();
        this.mDb = in.readFloat();
        this.mQ = in.readFloat();
    }
}
