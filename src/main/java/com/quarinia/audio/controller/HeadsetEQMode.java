package com.quarinia.audio.controller;

/**
 * Mode in which a preset is sent to the headset.
 */
public enum HeadsetEQMode {

    EDIT,

    INSTALLED,

    PREVIEW
}
