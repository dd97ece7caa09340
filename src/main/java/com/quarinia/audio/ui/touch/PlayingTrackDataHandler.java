/*
 * Follows playback through content selection events, keeping the last playing state and the
 * current artist and album names. A selection that flips the playing state passes the new state to
 * HeadphonesAnalytics.trackAudio. A selection that flips the state or changes the artist or album
 * notifies every registered listener of start or stop. Listeners are held in a HashSet, so adding
 * the same one twice has no extra effect.
 */
package com.quarinia.audio.ui.touch;

import android.content.Context;
import android.media.AudioManager;

import com.quarinia.audio.content.track.MusicTrack;
import com.quarinia.audio.connection.ContentListener;
import com.quarinia.audio.connection.ServiceLifecycle;
import com.quarinia.audio.util.Logger;
import com.quarinia.audio.analytics.HeadphonesAnalytics;

import java.util.HashSet;
import java.util.Set;

public class PlayingTrackDataHandler implements ContentListener
{
    private Set<ServiceLifecycle> trackPlayListeners = new HashSet<>();
    private AudioManager audioManager;
    private String currentArtistName;
    private String currentAlbumName;

    /**
     * Last known state, compared with each new selection and updated after it is handled.
     */
    private boolean playing = false;

    public PlayingTrackDataHandler(Context context) {

        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addTrackPlayListener(ServiceLifecycle trackPlayListener) {

        // A listener added while music plays is told at once.
        if(trackPlayListener != null
                && playing
                && audioManager.isMusicActive()) {

            Logger.debug("PlayingTrackDataHandler", "registerTrackPlayListener - Notify newly " +
                    "registered listener of currently playing track.");

            trackPlayListener.onPlaybackStarted();
        }

        trackPlayListeners.add(trackPlayListener);
    }

    public void removeTrackPlayListener(ServiceLifecycle trackPlayListener) {

        trackPlayListeners.remove(trackPlayListener);
    }

    @Override
    public void onContentSelected(MusicTrack track) {

        // Example: playing is false and the track reports true for the same artist and album, so
        // the analytics call gets true, listeners hear start and playing becomes true. The same
        // selection again changes nothing; a new album while playing notifies start again.
        boolean currentlyPlaying = isMusicPlaying(track);
        // The track is identified by artist and album name, stored in the fields below.
        boolean hasTrackChanged = hasTrackChanged(track.getArtistName(), track.getAlbumName());

        if(hasPlayingStateChanged(currentlyPlaying)) {

            HeadphonesAnalytics.trackAudio(currentlyPlaying);
        }

        // hasTrackChanged was computed before the names are replaced, so the comparison is against
        // the previous track.
        if(hasPlayingStateChanged(currentlyPlaying) || hasTrackChanged) {

            if(hasTrackChanged) {

                currentArtistName = track.getArtistName();
                currentAlbumName = track.getAlbumName();
            }

            onContentToggled(currentlyPlaying);
        }

        playing = currentlyPlaying;
    }

    // Falls back to the audio manager when the track does not report its playing state
    private boolean isMusicPlaying(MusicTrack track) {

        // getPlaying is a Boolean: true or false decides, and null defers to whether the audio
        // manager reports music.
        return (track.getPlaying() != null && track.getPlaying())
                || (track.getPlaying() == null && audioManager.isMusicActive());
    }

    @Override
    public void onContentToggled(boolean isPlaying) {

        Logger.debug("PlayingTrackDataHandler", " >>>>>>>>>>> onPlayingStateChanged - isPlaying: "
                + isPlaying);
        if(isPlaying) {

            notifyPlaybackStarted();
        } else {

            notifyPlaybackStopped();
        }
    }

    private void notifyPlaybackStopped() {

        for(ServiceLifecycle trackPlayListener : trackPlayListeners) {

            trackPlayListener.onPlaybackStopped();
        }
    }

    private void notifyPlaybackStarted() {

        for(ServiceLifecycle trackPlayListener : trackPlayListeners) {

            trackPlayListener.onPlaybackStarted();
        }
    }

    private boolean hasPlayingStateChanged(boolean isTrackPlaying) {

        return playing != isTrackPlaying;
    }

    private boolean hasTrackChanged(String artistName, String albumName) {

        return isDifferent(currentArtistName, artistName)
                || isDifferent(currentAlbumName, albumName);
    }

    private boolean isDifferent(String valueOne, String valueTwo) {


        // Null-aware comparison: two nulls count as equal, while null and non-null differ.
        return (valueOne == null && valueTwo != null)
                || (valueOne != null && valueTwo == null)
                || (valueOne != null && valueTwo != null && !valueOne.equals(valueTwo));
    }
}
