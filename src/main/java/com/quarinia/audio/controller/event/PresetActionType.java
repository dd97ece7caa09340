package com.quarinia.audio.controller.event;

/**
 * PresetActionType
 * Contract to define what types of Preset Event Types can take place.
 */
public enum PresetActionType {

    /**
     * Delivered non-sticky, so only current handlers see it.
     */
    INSTALLED,
    /**
     * Delivered sticky until some handler consumes it.
     */
    SCROLL_REQUESTED
}
