/*
 * Compact player widget that switches between a connected view and a status message, and between
 * playing (visualizer running, hint hidden) and idle (visualizer stopped, hint shown unless
 * compact). Playback state arrives by polling AudioManager.isMusicActive in updatePlayback, from
 * setPlaybackActive, or from onPlaybackStarted/onPlaybackStopped, and every path ends in
 * setPlaying. Connection state comes from updateConnectionState and showScanning, which share
 * showDisconnected for the message. The child view fields are never assigned in this class, so
 * they must be bound before any of these methods run.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.audio.util.Logger;
import com.quarinia.audio.R;

/**
 * Mini music player
 */
public class MiniMusicPlayerViewGroup extends AudioAwareRelativeLayout {

    // Class instance attributes
    View connectedContent;
    /**
     * Shown only while disconnected or scanning; it carries the text passed to showDisconnected.
     */
    TextView statusText;
    TextView hintText;
    MusicPlayerVisualizerView visualizer;

    /**
     * When true, the hint stays hidden in every playback state.
     */
    private boolean compactEdition;
    private String disconnectedText;
    private String scanningText;

    public MiniMusicPlayerViewGroup(Context context) {
        this(context, null, 0);
    }

    public MiniMusicPlayerViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiniMusicPlayerViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAudioManager();
        disconnectedText = context.getString(R.string.disconnected_text);
        scanningText = context.getString(R.string.scanning_for_connection_text);
    }

    /**
     * A null manager, as in edit mode, counts as not playing.
     */
    private void syncWithAudioManager() {
        AudioManager audioManager = getAudioManager();
        boolean isPlaying = audioManager != null && audioManager.isMusicActive();
        setPlaying(isPlaying);
    }

    private void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            // The hint is shown only while nothing plays, and never in the compact edition.
            hintText.setVisibility(GONE);
            visualizer.start();
        } else {
            // Idle in compact mode still hides the hint.
            hintText.setVisibility(compactEdition ? GONE : VISIBLE);
            visualizer.stop();
        }
    }

    /**
     * Turning compact on only hides the hint and leaves the visualizer untouched. Turning it off
     * re-reads the AudioManager, so the hint comes back if nothing is playing.
     */
    public void setCompactEdition(boolean isCompactEdition) {
        compactEdition = isCompactEdition;
        if (compactEdition) {
            hintText.setVisibility(GONE);
        } else {
            syncWithAudioManager();
        }
    }

    @Override
    public void updatePlayback() {
        AudioManager audioManager = getAudioManager();
        boolean isPlaying = audioManager != null && audioManager.isMusicActive();
        setPlaying(isPlaying);
    }

    /**
     * Sets the state as reported by the caller, without consulting the AudioManager.
     */
    public void setPlaybackActive(boolean isPlaying) {
        setPlaying(isPlaying);
    }

    public void showScanning() {
        Logger.debug("MiniMusicPlayerViewGroup", "updateDeviceScanning");
        showDisconnected(scanningText);
    }

    /**
     * Connecting shows the content and hides the status text, but leaves the hint and visualizer
     * as they were.
     */
    public void updateConnectionState(boolean isConnected) {
        Logger.debug("MiniMusicPlayerViewGroup", "updateDeviceConnected - isConnected: " + isConnected);
        if (isConnected) {
            connectedContent.setVisibility(VISIBLE);
            statusText.setVisibility(GONE);
        } else {
            showDisconnected(disconnectedText);
        }
    }

    /**
     * Hides the connected content and reuses statusText for either the disconnected or the
     * scanning message.
     */
    private void showDisconnected(String statusString) {
        Logger.debug("MiniMusicPlayerViewGroup", "updateDeviceDisconnected: " + statusString);
        connectedContent.setVisibility(GONE);
        statusText.setText(statusString);
        statusText.setVisibility(VISIBLE);
    }

    @Override
    public void onPlaybackStopped() {
        setPlaying(false);
    }

    @Override
    public void onPlaybackStarted() {
        setPlaying(true);
    }
}
