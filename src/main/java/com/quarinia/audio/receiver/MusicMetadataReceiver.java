/*
 * Receives the local track events sent by BaseMusicReceiver and passes them to at most one
 * ContentListener. Events that carry an artist replace the cached track and are reported as
 * selected. Events without an artist but with a playing flag are reported as toggles, and they
 * update the cached track only when its id matches.
 */
package com.quarinia.audio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarinia.audio.content.track.MusicTrack;
import com.quarinia.audio.connection.ContentListener;
import com.quarinia.audio.util.Logger;

public class MusicMetadataReceiver extends BroadcastReceiver {

    /**
     * Holds the newest track that had an artist name; a listener registered later receives it
     * immediately.
     */
    private MusicTrack lastTrack;
    private ContentListener listener;

    public void registerListener(final ContentListener listener) {
        Logger.info("MusicMetadataReceiver", "registerMusicTrackDataListener");

        // Registering replaces any earlier listener, because only one is kept.
        this.listener = listener;

        // The cached track is replayed at once, so a listener that registers after playback began
        // still gets the current track.
        if (lastTrack != null) {
            this.listener.onContentSelected(lastTrack);
        }

    }

    public void unregisterListener() {
        Logger.info("MusicMetadataReceiver", "unregisterMusicTrackDataListener");

        this.listener = null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String action = intent.getAction();

        if (action != null && "com.quarinia.audio.receiver.musicreceiver.track.event".equals(action)) {

            MusicTrack musicTrack = intent.getParcelableExtra("track.event.extra.musictrack");

            if (musicTrack != null) {

                // We received a complete music track info intent, so handle info
                if (musicTrack.getArtistName() != null) {

                    // A track with an artist is cached even when no listener is registered, so a
                    // later registerListener can replay it.
                    lastTrack = musicTrack;

                    // If we have a listener, then send them an event
                    if (this.listener != null) {
                        this.listener.onContentSelected(lastTrack);
                    }
                }
                // We received an intent that may contain track play/pause state
                else if (musicTrack.getPlaying() != null) {

                    if (lastTrack != null) {
                        // A play-state change for a different id is dropped entirely and the
                        // listener is not notified. For example, cached id 7 with an incoming id 9
                        // returns here.
                        if (lastTrack.getId() != musicTrack.getId()) {
                            Logger.info("MusicMetadataReceiver", "onReceive - mLastIdentifiedMusicTrack ID: "
                                    + lastTrack.getId() + " differs to current ID: " + musicTrack.getId());
                            return;
                        }

                        Logger.info("MusicMetadataReceiver", "onReceive - Track: "
                                + lastTrack.getArtistName() + " is playing: " + musicTrack.getPlaying());

                        // Only the playing flag is copied; the cached track's other fields stay as
                        // they are.
                        lastTrack.setPlaying(musicTrack.getPlaying());
                    }

                    // If we have a listener, then send them an event
                    if (this.listener != null) {
                        this.listener.onContentToggled(musicTrack.getPlaying());
                    }
                }
            }
        }
    }
}
