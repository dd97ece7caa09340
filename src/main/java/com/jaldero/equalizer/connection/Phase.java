package com.jaldero.equalizer.connection;

/**
 * Phases for controlling Bluetooth communication.
 */
public enum Phase {
 /*
  * WAITING
  */
    NO_BLUETOOTH, START, BLUETOOTH_DISABLED, IDLE, PAIRED,
 /*
  * SCANNING
  */
 RECONNECTING_ACTIVE, RECONNECTING_COMPATIBLE, CONNECTING_PAIRED, CONNECTING_COMPATIBLE_PAIRED, DISCOVERING
}
