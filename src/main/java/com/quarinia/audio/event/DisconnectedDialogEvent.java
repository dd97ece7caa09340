package com.quarinia.audio.event;

import com.quarinia.audio.controller.event.DisplayState;

/**
 * Event carrying the display state of the disconnected dialog.
 */
public class DisconnectedDialogEvent {
    public final DisplayState displayState;

    /**
     * The display state is not checked and may be null.
     */
    public DisconnectedDialogEvent(DisplayState displayState) {
        this.displayState = displayState;
    }

    @Override
    public String toString() {
        return "DisconnectedDialogEvent{displayState=" + displayState + '}';
    }
}
