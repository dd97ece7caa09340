/*
 * Turns player broadcasts into a MusicTrack and re-sends it as a local broadcast with a fixed
 * action and extra key. onReceive drops intents that have no action and substitutes an empty
 * bundle when there are no extras. interpretIntent, which subclasses may override, then runs
 * extractTrack and broadcastTrack in that order.
 */
package com.quarinia.audio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.quarinia.audio.content.track.MusicTrack;
import com.quarinia.audio.util.Logger;

public class BaseMusicReceiver extends BroadcastReceiver {

    /**
     * This uses the runtime class name, so log lines from a subclass carry the subclass's own
     * name.
     */
    protected final String tag = this.getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        Logger.info(tag, "Action received was: " + action);

        if (action == null) {
            Logger.warn(tag, "Got null action");
            return;
        }

        if (bundle == null) {
            // With an empty bundle, every later get returns null, so extractTrack yields id -1,
            // null text fields and a null playing state.
            bundle = Bundle.EMPTY;
        }

        interpretIntent(context, action, bundle);
    }

    protected void interpretIntent(final Context context, final String action, final Bundle bundle) {
        MusicTrack musicTrack = extractTrack(bundle);

        Logger.info(tag, "interpretIntent - musicTrack: " + musicTrack);

        broadcastTrack(context, musicTrack);
    }

    protected void broadcastTrack(final Context context, final MusicTrack musicTrack) {
        // MusicMetadataReceiver listens for this action and extra key, so the two strings must
        // stay identical in both classes.
        Intent trackBroadcastIntent = new Intent("com.quarinia.audio.receiver.musicreceiver.track.event");
        trackBroadcastIntent.putExtra("track.event.extra.musictrack", musicTrack);

        LocalBroadcastManager.getInstance(context).sendBroadcast(trackBroadcastIntent);
    }

    protected MusicTrack extractTrack(final Bundle bundle) {
        final long id = parseId(bundle);
        final String artist = bundle.getString("artist");
        final String album = bundle.getString("album");
        final String track = bundle.getString("track");

        MusicTrack musicTrack = new MusicTrack(id, album, track, artist);

        musicTrack.setPlaying(parsePlayingState(bundle));
        return musicTrack;
    }

    /**
     * Reads the "id" extra, which may be a Long, an Integer or a String.
     *
     * @param bundle The Bundle with "id" key
     * @return the id, or -1 when it is missing or cannot be parsed
     */
    private long parseId(final Bundle bundle) {

        // Returns -1 for any input that cannot be used. For example, Long 42 or String " 42 "
        // gives 42, while a blank string, "abc" (logged as an error) or a Double (logged as
        // unsupported) each leave -1.
        long id = -1L;
        Object idObject = bundle.get("id");

        if (idObject != null) {
            if (idObject instanceof Long) {
                id = (Long) idObject;
            } else if (idObject instanceof Integer) {
                id = (Integer) idObject;
            } else if (idObject instanceof String) {
                String idString = (String) idObject;
                if (!idString.trim().isEmpty()) {
                    try {
                        id = Long.valueOf(idString.trim());
                    } catch (NumberFormatException e) {
                        Logger.error(tag, e.getMessage());
                    }
                }
            } else {
                Logger.warn(tag, "Got unsupported id Bundle type: " + idObject.getClass());
            }
        }

        return id;
    }

    /**
     * Tristate result in which "playstate" overrides "playing" when both are Booleans. For
     * example, playing=true with playstate=false yields false, and null is returned when neither
     * key holds a Boolean.
     */
    private Boolean parsePlayingState(final Bundle bundle) {
        Boolean playing = null;

        Object playingObject = bundle.get("playing");
        if (playingObject != null && playingObject instanceof Boolean) {
            playing = (Boolean) playingObject;
        }

        Object playstateObject = bundle.get("playstate");
        if (playstateObject != null && playstateObject instanceof Boolean) {
            playing = (Boolean) playstateObject;
            Logger.info(tag, "isPlaying - will use playstate value instead: " + playing);
        }

        return playing;
    }
}
