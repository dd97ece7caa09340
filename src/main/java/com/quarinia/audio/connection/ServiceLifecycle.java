package com.quarinia.audio.connection;

/**
 * Told when music playback stops and when it starts.
 */
public interface ServiceLifecycle {

    public void onPlaybackStopped();

    public void onPlaybackStarted();
}
