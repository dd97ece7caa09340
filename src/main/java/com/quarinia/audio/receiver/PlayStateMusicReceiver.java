/*
 * Replaces the playing state that extractTrack derived from "playing" or "playstate" with one read
 * only from an "isPlaying" Boolean. When that key is absent or not a Boolean, the state becomes
 * null even if the other keys were present.
 */
package com.quarinia.audio.receiver;

import android.content.Context;
import android.os.Bundle;

import com.quarinia.audio.content.track.MusicTrack;
import com.quarinia.audio.util.Logger;

public class PlayStateMusicReceiver extends BaseMusicReceiver {

    @Override
    protected void interpretIntent(final Context context, final String action, final Bundle bundle) {
        MusicTrack musicTrack = extractTrack(bundle);
        musicTrack.setPlaying(parseIsPlaying(bundle));

        Logger.info(tag, "interpretIntent - musicTrack: " + musicTrack);

        broadcastTrack(context, musicTrack);
    }

    private Boolean parseIsPlaying(final Bundle bundle) {
        Object playstateObject = bundle.get("isPlaying");
        if (playstateObject != null && playstateObject instanceof Boolean) {
            return (Boolean) playstateObject;
        }

        return null;
    }
}
