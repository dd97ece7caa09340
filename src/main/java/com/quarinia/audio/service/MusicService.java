/*
 * Service that, for its whole lifetime, holds a PlayingTrackDataHandler registered as the listener
 * of a MusicMetadataReceiver, which is subscribed through LocalBroadcastManager to one track-event
 * action. onCreate wires the handler, receiver and subscription together, and onDestroy detaches
 * the listener and unregisters the receiver. Bound clients reach the service through MusicBinder
 * and add or remove track-play listeners on the handler.
 */
package com.quarinia.audio.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.quarinia.audio.connection.ServiceLifecycle;
import com.quarinia.audio.receiver.MusicMetadataReceiver;
import com.quarinia.audio.ui.touch.PlayingTrackDataHandler;
import com.quarinia.audio.util.Logger;

public class MusicService extends Service {
    private final IBinder binder = new MusicBinder();
    private PlayingTrackDataHandler musicMetadataHandler;
    private MusicMetadataReceiver localMusicReceiver;

    @Override
    public void onCreate() {
        Logger.info("MusicService", "onCreate()");
        super.onCreate();
        registerLocalMusicMetadataReceiver();
    }

    /**
     * Unregisters the receiver, then removes the foreground notification if the service was
     * running in the foreground.
     */
    @Override
    public void onDestroy() {
        Logger.info("MusicService", "onDestroy()");
        super.onDestroy();
        unregisterLocalMusicMetadataReceiver();
        stopForeground(true);
    }

    /**
     * Relies on onCreate having created the handler; Android runs onCreate before any client can
     * reach the service through the binder.
     */
    public void registerTrackPlayListener(ServiceLifecycle serviceLifecycle) {
        Logger.info("MusicService", "registerTrackPlayListener");
        musicMetadataHandler.addTrackPlayListener(serviceLifecycle);
    }

    public void unregisterTrackPlayListener(ServiceLifecycle serviceLifecycle) {
        Logger.info("MusicService", "unregisterTrackPlayListener");
        musicMetadataHandler.removeTrackPlayListener(serviceLifecycle);
    }

    private void registerLocalMusicMetadataReceiver() {
        Logger.info("MusicService", "registerLocalMusicMetatdataReceiver");
        // Built on the application context so the handler does not hold on to this service.
        musicMetadataHandler = new PlayingTrackDataHandler(getApplicationContext());
        localMusicReceiver = new MusicMetadataReceiver();
        localMusicReceiver.registerListener(musicMetadataHandler);
        // LocalBroadcastManager delivers only broadcasts sent through it in this process, and the
        // filter limits them to this one action.
        LocalBroadcastManager.getInstance(this).registerReceiver(localMusicReceiver, new IntentFilter("com.quarinia.audio.receiver.musicreceiver.track.event"));
    }

    private void unregisterLocalMusicMetadataReceiver() {
        Logger.info("MusicService", "unregisterLocalMusicMetatdataReceiver");
        // The handler is detached from the receiver before the receiver is unregistered.
        localMusicReceiver.unregisterListener();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localMusicReceiver);
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After killing the process, Android recreates the service and calls this again with a
        // null intent, which this method ignores.
        return START_STICKY;
    }
}
