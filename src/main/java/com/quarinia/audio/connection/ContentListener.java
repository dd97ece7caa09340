/*
 * Callback for a selected music track and for play or pause being toggled.
 */
package com.quarinia.audio.connection;

import com.quarinia.audio.content.track.MusicTrack;

public interface ContentListener {
    public void onContentSelected(MusicTrack track);

    public void onContentToggled(boolean isPlaying);
}
