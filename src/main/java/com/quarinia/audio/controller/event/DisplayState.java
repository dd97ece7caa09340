/*
 * Action carried by a DisconnectedDialogEvent: SHOW offers the dialog, HIDE dismisses it.
 */
package com.quarinia.audio.controller.event;

public enum DisplayState {
    SHOW,
    HIDE
}
