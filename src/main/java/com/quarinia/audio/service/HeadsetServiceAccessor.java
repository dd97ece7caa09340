/*
 * Wraps binding to and starting HeadsetService for one context and one ServiceConnection,
 * remembering whether a bind succeeded so that unbinding is attempted only after one did.
 */
package com.quarinia.audio.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.quarinia.audio.util.Logger;

public class HeadsetServiceAccessor {
    private final Context context;
    private ServiceConnection connection;
    /**
     * Holds the result of bindService; when the system could not bind it stays false, so
     * unbindService skips a call that would throw for an unregistered connection.
     */
    private boolean bound = false;

    public HeadsetServiceAccessor(Context context, ServiceConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    public void bindService() {
        if (connection == null){
            throw new IllegalStateException("ServiceConnection is null. Can't bind without it!");
        }
        Logger.debug("HeadsetServiceAccessor", "bindService()");
        // BIND_AUTO_CREATE creates the service when needed, so its onCreate runs and builds the
        // communicator before the connection callback arrives.
        bound = context.bindService(new Intent(context, HeadsetService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        if (bound) {
            Logger.debug("HeadsetServiceAccessor", "unbindService()");
            context.unbindService(connection);
            bound = false;
        }
    }

    /**
     * A started service stays alive after every client unbinds until it is stopped; HeadsetService
     * returns START_NOT_STICKY, so it is not restarted after its process is killed.
     */
    public void startService() {
        Logger.debug("HeadsetServiceAccessor", "startService()");
        Intent intent = new Intent(context, HeadsetService.class);
        context.startService(intent);
    }
}
