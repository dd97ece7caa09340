/*
 * Records snapshots of five equalizer bands for stepping back and forth, and survives parcelling.
 * addBands appends copies, getBands hands out fresh copies of a stored snapshot, and clearFrom
 * cuts off the tail. pointer is only stored here, and callers move it through setPointer.
 */
package com.quarinia.audio.ui.graph;

import android.os.Parcel;
import android.os.Parcelable;

import com.quarinia.audio.model.PresetBand;
import com.quarinia.audio.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphHistory implements Parcelable {
    private final ArrayList<List<PresetBand>> history;
    private int pointer;

    public GraphHistory() {
        history = new ArrayList<>();
        // Starts before the first entry, at -1.
        pointer = -1;
    }

    protected GraphHistory(Parcel parcel) {
        history = new ArrayList<>();
        // Reads the fields in the same order writeToParcel writes them: pointer first, then the
        // list.
        pointer = parcel.readInt();
        history.addAll(parcel.readArrayList(PresetBand.class.getClassLoader()));
    }

    public void addBands(PresetBand band1, PresetBand band2, PresetBand band3, PresetBand band4, PresetBand band5) {
        // Store copies of the bands
        history.add(Arrays.asList(band1.copy(), band2.copy(), band3.copy(), band4.copy(), band5.copy()));
    }

    public List<PresetBand> getBands(int pointer) {
        // Only an index at or past the end yields null. The copies go into a new ArrayList, so the
        // caller may edit and resize it freely.
        if (pointer >= history.size()) {
            return null;
        } else {
            List<PresetBand> bands = history.get(pointer);
            return new ArrayList<>(Arrays.asList(bands.get(0).copy(), bands.get(1).copy(), bands.get(2).copy(), bands.get(3).copy(), bands.get(4).copy()));
        }
    }

    public int getPointer() {
        return pointer;
    }

    public int getHistoryLength() {
        return history.size();
    }

    public void setPointer(int pointer) {
        this.pointer = pointer;
    }

    public void clearFrom(int fromPosition) {
        Logger.debug("GraphHistory", "clearFrom - fromPosition: " + fromPosition);
        int listSize = history.size();
        // Out-of-range positions are ignored. Removal runs from the end so that earlier indices
        // stay valid, and pointer is left unchanged. For example, size 5 with fromPosition 3
        // removes index 4 and then index 3, leaving 3 entries.
        if (fromPosition < 0 || fromPosition >= listSize) {
            return;
        }
        for (int i = listSize - 1; i >= fromPosition; i--) {
            Logger.info("GraphHistory", "clearFrom - removing position: " + i);
            history.remove(i);
        }
    }

    public String toString() {
        return "GraphHistory - historyLength: " + getHistoryLength() + ", pointer: " + getPointer();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(pointer);
        parcel.writeList(history);
    }

    public static final Creator<GraphHistory> CREATOR = new Creator<GraphHistory>() {
        @Override
        public GraphHistory createFromParcel(Parcel parcel) {
            return new GraphHistory(parcel);
        }

        @Override
        public GraphHistory[] newArray(int size) {
            return new GraphHistory[size];
        }
    };
}
