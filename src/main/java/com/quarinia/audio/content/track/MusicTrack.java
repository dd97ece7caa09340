/*
 * Holds one track's id, album, artist and title plus an optional playing flag, and lets it be
 * passed between Android components as a Parcelable. CREATOR rebuilds an instance through the
 * Parcel constructor and sizes arrays for bulk unparceling.
 */
package com.quarinia.audio.content.track;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicTrack implements Parcelable {
    // Parcelable classes need a static CREATOR field implementing Parcelable.Creator.
    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel parcel) {
            return new MusicTrack(parcel);
        }

        @Override
        public MusicTrack[] newArray(int i) {
            return new MusicTrack[i];
        }

    };
    private long id;
    private String albumName;
    private String artistName;
    private String trackName;
    /**
     * Null means the playing state is unknown; writeValue and readValue carry the null through a
     * parcel.
     */
    private Boolean playing = null;

    /**
     * The arguments take the track name before the artist name, unlike the field order, so callers
     * must pass them in this order.
     */
    public MusicTrack(long id, String albumName, String trackName, String artistName) {
        this.id = id;
        this.albumName = albumName;
        this.artistName = artistName;
        this.trackName = trackName;
    }

    protected MusicTrack(Parcel in) {
        id = in.readLong();
        albumName = in.readString();
        artistName = in.readString();
        trackName = in.readString();
        // readValue needs a class loader to rebuild the boxed Boolean, and returns null when null
        // was written.
        playing = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public long getId() {
        return id;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public Boolean getPlaying() {
        return playing;
    }

    public void setPlaying(Boolean playing) {
        this.playing = playing;
    }

    @Override
    public String toString() {
        return "MusicTrack{" +
                "Id='" + id + '\'' +
                ", AlbumName='" + albumName + '\'' +
                ", ArtistName='" + artistName + '\'' +
                ", TrackName='" + trackName + '\'' +
                ", Playing='" + playing + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Needs to be written in Parcel in the same order it gets read
        parcel.writeLong(id);
        parcel.writeString(albumName);
        parcel.writeString(artistName);
        parcel.writeString(trackName);
        parcel.writeValue(playing);
    }
}
