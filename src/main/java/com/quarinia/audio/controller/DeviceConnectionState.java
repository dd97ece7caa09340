/*
 * The three connection phases that decide which headset view is shown.
 */
package com.quarinia.audio.controller;

public enum DeviceConnectionState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
