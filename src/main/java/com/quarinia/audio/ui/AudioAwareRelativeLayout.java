/*
 * Abstract RelativeLayout base that fetches the system AudioManager when constructed and hands it
 * to subclasses through getAudioManager; subclasses must implement updatePlayback. In the layout
 * editor (edit mode) no manager is fetched, so getAudioManager returns null there and callers have
 * to check for it.
 */
package com.quarinia.audio.ui;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quarinia.audio.connection.ServiceLifecycle;

/**
 * Audio aware relative layout implementation
 */
public abstract class AudioAwareRelativeLayout extends RelativeLayout implements ServiceLifecycle {

    // Class instance attributes
    private AudioManager audioManager;

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public AudioAwareRelativeLayout(Context context) {
        this(context, null, 0);
    }

    public AudioAwareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here; initAudioManager runs after super so that
     * getContext is already available.
     */
    public AudioAwareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAudioManager();
    }

    /**
     * Protected so that a subclass can call it again; each call looks up the service anew and
     * overwrites the field.
     */
    protected void initAudioManager() {
        if (!isInEditMode()) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Subclasses refresh their playing state here, for example from getAudioManager.
     */
    public abstract void updatePlayback();
}
