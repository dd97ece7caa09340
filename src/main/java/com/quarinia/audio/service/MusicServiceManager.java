/*
 * Binds MusicService through a MusicServiceAccessor and keeps a set of ServiceLifecycle listeners
 * registered with it as track-play listeners while it is bound. initialize creates the accessor on
 * the application context, optionally starts the service, and binds; onServiceConnected then
 * registers every stored listener, and addListener registers at once only if already bound.
 * destroy unregisters and clears the listeners, stops the service when stopOnFinish is set and the
 * activity is finishing, and unbinds. onServiceDisconnected only unregisters, so the stored set is
 * kept.
 */
package com.quarinia.audio.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarinia.audio.connection.ServiceLifecycle;
import com.quarinia.audio.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Handles the connectivity/setup/binding of the MusicService.
 *
 */
public class MusicServiceManager {

    // ================================= CONSTANTS ==
    private static final String TAG = "MusicServiceManager";

    // ================================= MEMORY ==
    private MusicService service;
    private MusicServiceAccessor accessor;
    /**
     * A set, so adding a listener twice stores it once.
     */
    private Set<ServiceLifecycle> listeners = new HashSet<>();
    private boolean stopOnFinish = false;
    private boolean started = false;

    // ================================= METHODS ==
    /**
     * Binds to the MusicService, starting it first if that was requested.
     */
    public void initialize(Context context) {
        // Keeps the current started value, which is false on a fresh manager, so this only binds.
        initMusicService(context);
    }

    /**
     * Initialise Music Service, starting the service if param is true, marking
     * to stop it on destroy when the Activity is finishing.
     */
    public void initialize(Context context, boolean isStartAndStopMusicActivity) {
        started = isStartAndStopMusicActivity;
        stopOnFinish = isStartAndStopMusicActivity;
        initialize(context);
    }

    /**
     * If the service never connected, listeners are not cleared but the accessor is still unbound.
     */
    public void destroy(boolean activityIsFinishing) {
        if (service != null) {
            Logger.info(TAG, "onDestroy");

            unregisterListeners();
            listeners.clear();

            // Stopping needs both the flag from initialize and a finishing activity.
            if (stopOnFinish && activityIsFinishing) {
                Logger.info(TAG, "onDestroy - stopping MusicService as Activity is finishing.");
                service.onDestroy();
                service.stopSelf();
            }

            service = null;
        }

        if (accessor != null) {
            accessor.unbind();
            accessor = null;
        }
    }

    public void addListener(ServiceLifecycle pListener) {
        if (pListener != null) {
            if (service != null) {
                service.registerTrackPlayListener(pListener);
            }
            // Stored even while unbound so onServiceConnected registers it later.
            listeners.add(pListener);
        }
    }

    public void removeListener(ServiceLifecycle pListener) {
        if (pListener != null) {
            if (service != null) {
                service.unregisterTrackPlayListener(pListener);
            }
            listeners.remove(pListener);
        }
    }

    // ================================================== HELPER METHODS ==
    /**
     * Binds to the MusicService, starting it first if requested.
     */
    private void initMusicService(Context context) {
        Logger.debug(TAG, "initMusicService");
        accessor = new MusicServiceAccessor(context.getApplicationContext(), serviceConnection);

        if (started) {
            Logger.info(TAG, "initMusicService - start Music Service");
            accessor.startService();
        }

        accessor.bind();
    }

    /**
     * Defines callbacks for MusicService binding, passed to bindService
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {

            Logger.info(TAG, "MusicService connected");
            service = ((MusicService.MusicBinder)binder).getService();
            registerListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.info(TAG, "MusicService disconnected");
            unregisterListeners();
            service = null;
        }
    };

    /**
     * Requires service to be set; it is only called right after service is assigned.
     */
    private void registerListeners() {
        for (ServiceLifecycle l : listeners) {
            service.registerTrackPlayListener(l);
        }
    }

    /**
     * Leaves the set intact; destroy clears it separately.
     */
    private void unregisterListeners() {
        for (ServiceLifecycle l : listeners) {
            service.unregisterTrackPlayListener(l);
        }
    }
}
