package com.quarinia.audio.connection;

/**
 * Start and stop hooks for a service-bound component.
 */
public interface ServiceLifecycle {

    public void onStart();

    public void onStop();
}
