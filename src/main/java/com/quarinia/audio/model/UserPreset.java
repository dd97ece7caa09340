/*
 * A user preset that ORMLite stores as rows of the user_preset table and that Android passes
 * between components as a Parcelable. Only the annotated fields are columns, so presetBands and
 * modified exist only in memory, in parcels and in equality checks. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and CREATOR sends unparceling through
 * that constructor. equals and hashCode both cover every field, including the band list and the
 * modified flag.
 */
package com.quarinia.audio.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "user_preset")
public class UserPreset implements Parcelable {

    private static final String TAG = "UserPreset";

    /**
     * The database generates this id on insert, while allowGeneratedIdInsert lets an id already
     * set through setId be inserted instead.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true, columnName = "_id", dataType = DataType.LONG)
    long _id;

    /**
     * Boxed Long so the column can hold null, and the parcel code keeps that null through
     * writeValue and readValue.
     */
    @DatabaseField(columnName = "preset_id", dataType = DataType.LONG_OBJ, canBeNull = true)
    protected Long mPresetId;

    /**
     * The column rejects null, yet the no-arg constructor leaves this null until ORMLite fills it
     * from a row.
     */
    @DatabaseField(columnName = "name", dataType = DataType.STRING, canBeNull = false)
    protected String mName;

    @DatabaseField(columnName = "description", dataType = DataType.STRING)
    protected String mDescription;

    @DatabaseField(columnName = "icon", dataType = DataType.STRING)
    protected String mIcon;

    /**
     * Each boolean column is declared non-null, and a new object starts with every flag false.
     */
    @DatabaseField(columnName = "removable", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mRemovable = false;

    @DatabaseField(columnName = "base_boost", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mBaseBoost = false;

    @DatabaseField(columnName = "loudness_enhancer", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mLoudnessEnhancer = false;

    @DatabaseField(columnName = "order", dataType = DataType.INTEGER)
    protected int mOrder;

    @DatabaseField(columnName = "installed", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mInstalled = false;

    @DatabaseField(columnName = "version", dataType = DataType.INTEGER)
    protected int mVersion = 0;

    /**
     * Has no column, so loading from the table leaves it null, and every reader must accept a null
     * list.
     */
    protected List<PresetBand> presetBands;

    /**
     * Not a column either, so it is lost when the preset is stored and reloaded, but it survives
     * parceling.
     */
    protected boolean modified = false;

    @DatabaseField(columnName = "custom", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mCustomEq = false;

    @DatabaseField(columnName = "predefined_preset", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mPredefinedPreset = false;

    @DatabaseField(columnName = "default_preset", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mDefaultPreset = false;

    @DatabaseField(columnName = "updated", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mUpdated = false;

    @DatabaseField(columnName = "to_be_deleted", dataType = DataType.BOOLEAN, canBeNull = false)
    protected boolean mToBeDeleted = false;

    /**
     * Package-private and empty, so every field keeps its default, and mName stays null until
     * ORMLite sets it.
     */
    UserPreset() {
        // needed by ORMLite
    }

    /**
     * _id stays 0 and the other flags stay false until set, and the database assigns the id when
     * the object is inserted.
     */
    public UserPreset(String name, boolean customEq) {
        mCustomEq = customEq;
        mName = name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because adding or moving a
     * field on one side only would make every later read take the wrong bytes. Each boolean
     * arrives as one byte, and any nonzero value counts as true.
     */
    protected UserPreset(Parcel in) {
        _id = in.readLong();
        mPresetId = (Long) in.readValue(Long.class.getClassLoader());
        mName = in.readString();
        mDescription = in.readString();
        mIcon = in.readString();
        mRemovable = in.readByte() != 0;
        mBaseBoost = in.readByte() != 0;
        mLoudnessEnhancer = in.readByte() != 0;
        mOrder = in.readInt();
        mInstalled = in.readByte() != 0;
        mVersion = in.readInt();
        mCustomEq = in.readByte() != 0;
        mPredefinedPreset = in.readByte() != 0;
        mDefaultPreset = in.readByte() != 0;
        mUpdated = in.readByte() != 0;
        mToBeDeleted = in.readByte() != 0;
        modified = in.readByte() != 0;
        // Builds each band through PresetBand.CREATOR, and a list written as null comes back as
        // null.
        presetBands = in.createTypedArrayList(PresetBand.CREATOR);
    }

    public boolean isCustomEq() {
        return mCustomEq;
    }

    public void setCustomEq(boolean customEq) {
        mCustomEq = customEq;
    }

    public boolean isPredefinedPreset() {
        return mPredefinedPreset;
    }

    public void setPredefinedPreset(boolean predefinedPreset) {
        mPredefinedPreset = predefinedPreset;
    }

    public boolean isDefaultPreset() {
        return mDefaultPreset;
    }

    public void setDefaultPreset(boolean defaultPreset) {
        mDefaultPreset = defaultPreset;
    }

    public void setUpdated(boolean updated) {
        mUpdated = updated;
    }

    public boolean isToBeDeleted() {
        return mToBeDeleted;
    }

    public void setToBeDeleted(boolean delete) {
        mToBeDeleted = delete;
    }

    public void setId(long id) {
        this._id = id;
    }

    public long getId() {
        return _id;
    }

    public void setPresetId(Long id) {
        mPresetId = id;
    }

    public void setOrder(int order) {
        mOrder = order;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public boolean isBaseBoost() {
        return mBaseBoost;
    }

    public void setBaseBoost(boolean baseBoost) {
        mBaseBoost = baseBoost;
    }

    public boolean isLoudnessEnhancer() {
        return mLoudnessEnhancer;
    }

    public void setLoudnessEnhancer(boolean loudnessEnhancer) {
        mLoudnessEnhancer = loudnessEnhancer;
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    public void setRemovable(boolean removable) {
        mRemovable = removable;
    }

    /**
     * Unlike the other flags, this one is never stored in the table.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean isInstalled() {
        return mInstalled;
    }

    public void setInstalled(boolean installed) {
        mInstalled = installed;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Returns the held list itself rather than a copy, so changes made by a caller show up in this
     * preset, equals and hashCode.
     */
    public List<PresetBand> getPresetBands() {
        return presetBands;
    }

    /**
     * Keeps the caller's list rather than a copy, and null is accepted.
     */
    public void setPresetBands(List<PresetBand> presetBands) {
        this.presetBands = presetBands;
    }

    @Override
    public String toString() {
        // The bands are copied into an ArrayList so that they print through ArrayList's element
        // listing whatever list type is held.
        return "UserPreset{" +
                "_id=" + _id +
                ", mPresetId='" + mPresetId + '\'' +
                ", mName='" + mName + '\'' +
                ", mInstalled='" + mInstalled + '\'' +
                ", mVersion=" + mVersion +
                ", mDescription='" + mDescription + '\'' +
                ", mIcon='" + mIcon + '\'' +
                ", mBaseBoost=" + mBaseBoost +
                ", mLoudnessEnhancer=" + mLoudnessEnhancer +
                ", mOrder=" + mOrder +
                ", mPresetBands=" + (presetBands != null ? new ArrayList<>(presetBands) : null) +
                ", mIsModified=" + modified +
                ", mCustomEq=" + mCustomEq +
                ", mPredefinedPreset=" + mPredefinedPreset +
                ", mDefaultPreset=" + mDefaultPreset +
                ", mUpdated=" + mUpdated +
                ", mToBeDeleted=" + mToBeDeleted +
                '}';
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain UserPreset. Since
     * modified and the bands are compared too, two objects loaded from the same row differ once
     * only one of them is marked modified.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserPreset that = (UserPreset) o;

        if (_id != that._id) return false;
        if (mRemovable != that.mRemovable) return false;
        if (mBaseBoost != that.mBaseBoost) return false;
        if (mLoudnessEnhancer != that.mLoudnessEnhancer) return false;
        if (mOrder != that.mOrder) return false;
        if (mInstalled != that.mInstalled) return false;
        if (mVersion != that.mVersion) return false;
        if (mCustomEq != that.mCustomEq) return false;
        if (mPredefinedPreset != that.mPredefinedPreset) return false;
        if (mDefaultPreset != that.mDefaultPreset) return false;
        if (mUpdated != that.mUpdated) return false;
        if (mToBeDeleted != that.mToBeDeleted) return false;
        if (modified != that.modified) return false;
        // Each object field is compared null-safely: two nulls match, and one null never matches a
        // value.
        if (mPresetId != null ? !mPresetId.equals(that.mPresetId) : that.mPresetId != null)
            return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mDescription != null ? !mDescription.equals(that.mDescription) : that.mDescription != null)
            return false;
        if (mIcon != null ? !mIcon.equals(that.mIcon) : that.mIcon != null) return false;
        return presetBands != null ? presetBands.equals(that.presetBands) : that.presetBands == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing the high half into the low half. For example,
        // _id 0x100000005 XOR 1 gives 0x100000004, which casts to 4.
        int result = (int) (_id ^ (_id >>> 32));
        // Each step multiplies by 31 and adds the next field. This covers the same fields as
        // equals, so equal presets hash equally, and each boolean adds 1 or 0.
        result = 31 * result + (mPresetId != null ? mPresetId.hashCode() : 0);
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mIcon != null ? mIcon.hashCode() : 0);
        result = 31 * result + (mRemovable ? 1 : 0);
        result = 31 * result + (mBaseBoost ? 1 : 0);
        result = 31 * result + (mLoudnessEnhancer ? 1 : 0);
        result = 31 * result + mOrder;
        result = 31 * result + (mInstalled ? 1 : 0);
        result = 31 * result + mVersion;
        result = 31 * result + (mCustomEq ? 1 : 0);
        result = 31 * result + (mPredefinedPreset ? 1 : 0);
        result = 31 * result + (mDefaultPreset ? 1 : 0);
        result = 31 * result + (mUpdated ? 1 : 0);
        result = 31 * result + (mToBeDeleted ? 1 : 0);
        result = 31 * result + (modified ? 1 : 0);
        result = 31 * result + (presetBands != null ? presetBands.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no written field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format that the Parcel constructor reads back, so the two must
        // change together.
        dest.writeLong(_id);
        // writeValue stores a type tag before the value, which is what lets a null id be written
        // and read back.
        dest.writeValue(mPresetId);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mIcon);
        dest.writeByte((byte) (mRemovable ? 1 : 0));
        dest.writeByte((byte) (mBaseBoost ? 1 : 0));
        dest.writeByte((byte) (mLoudnessEnhancer ? 1 : 0));
        dest.writeInt(mOrder);
        dest.writeByte((byte) (mInstalled ? 1 : 0));
        dest.writeInt(mVersion);
        dest.writeByte((byte) (mCustomEq ? 1 : 0));
        dest.writeByte((byte) (mPredefinedPreset ? 1 : 0));
        dest.writeByte((byte) (mDefaultPreset ? 1 : 0));
        dest.writeByte((byte) (mUpdated ? 1 : 0));
        dest.writeByte((byte) (mToBeDeleted ? 1 : 0));
        dest.writeByte((byte) (modified ? 1 : 0));
        // Writes the size and then each band through its own writeToParcel, and a null list is
        // written as a marker that reads back as null.
        dest.writeTypedList(presetBands);
    }

    /**
     * Android looks up this static field by name to rebuild presets and preset arrays from a
     * parcel, and both overrides delegate to the helpers below.
     */
    public static final Creator<UserPreset> CREATOR = new Creator<UserPreset>() {
        @Override
        public UserPreset createFromParcel(Parcel in) {
            return readPreset(in);
        }

        @Override
        public UserPreset[] newArray(int size) {
            return newPresetArray(size);
        }

        // Can call the protected Parcel constructor because this anonymous class is nested inside
        // UserPreset.
        public UserPreset readPreset(Parcel in) {
            return new UserPreset(in);
        }

        public UserPreset[] newPresetArray(int size) {
            // Every element starts null, for the caller to fill.
            return new UserPreset[size];
        }
    };
}
