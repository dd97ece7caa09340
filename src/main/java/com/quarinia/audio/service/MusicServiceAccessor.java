/*
 * Starts, binds and unbinds MusicService through the context it is given, remembering whether the
 * bind succeeded so unbind is only attempted after a successful bind.
 */
package com.quarinia.audio.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.quarinia.audio.util.Logger;

/**
 * Encapsulated accessor to the MusicService.  This is a helper util that will
 * call the bind/unbind methods on the MusicService.
 */
public class MusicServiceAccessor {

    // ================================================ CONSTANTS ==
    private static final String TAG = "MusicServiceAccessor";

    // ================================= CONSTANTS - MEMORY ==
    private final Context context;
    /**
     * Holds bindService's result; false means no binding exists to release.
     */
    private boolean bound = false;
    private ServiceConnection connection;

    // ================================= CONSTRUCTORS ==
    public MusicServiceAccessor(Context context, ServiceConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    // ================================= METHODS ==
    public void bind() {
        if (connection == null) {
            // Fails early instead of passing a null connection to bindService.
            throw new IllegalStateException("ServiceConnection is null. Can't bind without it!");
        }

        Logger.debug(TAG, "bindService()");
        bound = context.bindService(new Intent(context, MusicService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing when not bound, so repeated calls or calls after a failed bind make no unbind
     * call.
     */
    public void unbind() {
        if (bound) {
            Logger.debug(TAG, "unbindService()");
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * A started service keeps running after unbind until it is stopped.
     */
    public void startService() {
        Logger.debug(TAG, "startService()");
        context.startService(new Intent(context, MusicService.class));
    }
}
