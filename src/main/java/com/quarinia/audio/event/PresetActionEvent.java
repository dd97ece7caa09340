/*
 * Immutable event pairing a preset action type with a long id; for example, id 5 shows as "id=5"
 * in toString.
 */
package com.quarinia.audio.event;

import com.quarinia.audio.controller.event.PresetActionType;

public class PresetActionEvent {
    public final PresetActionType action;
    public final long id;

    public PresetActionEvent(PresetActionType action, long id) {
        this.action = action;
        this.id = id;
    }

    @Override
    public String toString() {
        return "PresetActionEvent{" +
                "action=" + action +
                ", id=" + id +
                '}';
    }
}
