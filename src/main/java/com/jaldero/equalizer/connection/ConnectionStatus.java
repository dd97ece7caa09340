/*
 * Groups phases under four statuses: WAITING and SCANNING list their member phases, while
 * CONNECTED and CONNECTION_FAILED list none, matching the null phase their states carry.
 */
package com.jaldero.equalizer.connection;

enum ConnectionStatus {
    WAITING(
            Phase.START,
            Phase.NO_BLUETOOTH,
            Phase.BLUETOOTH_DISABLED,
            Phase.IDLE,
            Phase.PAIRED
    ),

    SCANNING(
            Phase.RECONNECTING_ACTIVE,
            Phase.RECONNECTING_COMPATIBLE,
            Phase.CONNECTING_PAIRED,
            Phase.CONNECTING_COMPATIBLE_PAIRED,
            Phase.DISCOVERING
    ),

    CONNECTED(),

    CONNECTION_FAILED();

    final Phase[] phases;

    ConnectionStatus(Phase... phases) {
        this.phases = phases;
    }
}
