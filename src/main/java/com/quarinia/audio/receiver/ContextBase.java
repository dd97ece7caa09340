package com.quarinia.audio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.quarinia.audio.util.Logger;

/**
 * Registers the receivers of the music players' broadcasts on the application context, so the
 * app sees what plays while the Dashboard lives.
 */
public class ContextBase {

    private static final String TAG = "ContextBase";

    /** Track changes, which may also carry the play state ("playing"/"playstate"). */
    private static final String[] METADATA_ACTIONS = {
            "com.android.music.metachanged"
    };

    /** Play state changes ("isPlaying"). */
    private static final String[] PLAY_STATE_ACTIONS = {
            "com.android.music.playstatechanged"
    };

    /**
     * Must be set before registering. The same context must unregister, because receivers belong
     * to the context they were registered on.
     */
    Context context;

    private BroadcastReceiver metadataReceiver;
    private BroadcastReceiver playStateReceiver;

    public void registerMusicReceivers() {
        // Both receivers are registered and cleared together, so this one field marks the pair. A
        // second call does nothing.
        if (metadataReceiver != null) {
            Logger.debug(TAG, "registerMusicReceivers - already registered");
            return;
        }
        metadataReceiver = new BaseMusicReceiver();
        playStateReceiver = new PlayStateMusicReceiver();
        context.registerReceiver(metadataReceiver, filterOf(METADATA_ACTIONS));
        context.registerReceiver(playStateReceiver, filterOf(PLAY_STATE_ACTIONS));
    }

    public void unregisterMusicReceivers() {
        // unregisterReceiver throws IllegalArgumentException for an unregistered receiver, so
        // calling this before registering returns early.
        if (metadataReceiver == null) {
            return;
        }
        context.unregisterReceiver(metadataReceiver);
        context.unregisterReceiver(playStateReceiver);
        metadataReceiver = null;
        playStateReceiver = null;
    }

    /**
     * An empty action list gives a filter that matches no broadcast.
     */
    private static IntentFilter filterOf(String[] actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
